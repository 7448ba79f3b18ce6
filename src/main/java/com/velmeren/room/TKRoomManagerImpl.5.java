package com.velmeren.room;

import android.text.TextUtils;
import com.velmeren.media.TKMediaEngine;
import com.velmeren.signaling.RoomListener;
import com.velmeren.signaling.SignalConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import thirdpatry.elvishew.xlog.XLog;

/**
 * Every outbound operation first requires _status to be 6 and otherwise returns 2. Empty or
 * out-of-range arguments return 3.
 */
public class TKRoomManagerImpl implements TKMediaEngine.Observer, NetBroadcastReceiver.NetEvevt, RoomListener, TKNotificationCenter.NotificationCenterDelegate {
    private static String TAG = "TKRoomManagerImpl";
    /**
     * Static, so one RoomUser is shared by every instance of this class.
     */
    private static RoomUser myself = new RoomUser();
    Map<String, Object> params;
    private String roomId;
    private SignalConnection signal;
    private int _status;
    private HashMap<String, Stream> completedStream;
    private HashMap<String, Stream> streamidToConnectionid;
    private TKMediaEngine mediaEngine;
    private AppRTCAudioManager audioManager;
    private boolean enableDual;
    private HashSet<String> audioPlaySet;
    private ConcurrentHashMap<String, RoomUser> roomUsers;
    private HashMap<Integer, Request> _requests;
    private final Object _requestsLock;
    private int reqSeq;
    private int isAudioOnlyRoom;

    private int sendCount;

    /**
     * Entry stored in _requests under its sequence number by REQ.
     */
    private class Request {
        public int reqType;
        public int reqSeq;
        public String reqParam;
        public String reqOtherParam;

        public Request(int type, int seq, String param, String otherParam) {
            reqType = type;
            reqSeq = seq;
            reqParam = param;
            reqOtherParam = otherParam;
        }
    }

    /**
     * Returns 0 on success, 2 outside status 6, 3 for an empty peerId, and 7 for a remote peer
     * with no entry in streamidToConnectionid.
     */
    public int unPlayAudio(String peerId) {

        XLog.i("unPlayAudio peerId = " + peerId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (_status != 6) {
            return 2;
        }
        if (peerId == null || peerId.isEmpty()) {
            return 3;
        }
        // Removal happens before the remote-stream check, so a peer that ends with return 7 has
        // still been dropped from audioPlaySet.
        audioPlaySet.remove(peerId);
        if (peerId.equals(myself.peerId)) {
            // For our own peer, the local microphone is turned off, and the small stream is too
            // when enableDual is set.
            enableLocalAudio(false);
            mediaEngine.setFirstAudio(false);
        } else {
            if (!streamidToConnectionid.containsKey(peerId)) {
                return 7;
            }

            String str = peerId;

            String subStr = "";
            if (roomUsers.containsKey(peerId)) {
                subStr = (String) roomUsers.get(peerId).properties.get("tk_maincamera");
            }
            if (!TextUtils.isEmpty(subStr)) {
                str = str + ":" + subStr;
            }

            RoomUser user = getUser(peerId);
            if (user != null && user.isSmall(peerId)) {
                str = str + ":tksmall";
            }
            Stream st = completedStream.get(peerId);
            if (st != null) {
                st.setFirstAudio(false);
                XLog.i("unplayaudio==muteStream" , TAG, 0);
                // Keeps the stream's current video mute and forces audio muted, so only remote
                // audio playback stops.
                muteStream(st, st.isMuteVideo(),true);
            }
        }
        return 0;
    }

    /**
     * Requests state 1 in an audio-only room, because changeUserPublish rejects states above 1
     * there. Otherwise it requests 3.
     */
    int publishMyStream() {
        if (myself == null || TextUtils.isEmpty(myself.peerId)) return 3;
        if (isAudioOnlyRoom == 1) {
            return changeUserPublish(myself.peerId, 1);
        } else {
            return changeUserPublish(myself.peerId, 3);
        }
    }

    protected int unPublishMyStream() {
        if (myself == null || TextUtils.isEmpty(myself.peerId)) return 3;
        return changeUserPublish(myself.peerId, 0);
    }

    /**
     * States combine as 1 and 2 into 3. This adds 2 and keeps any 1 already set: 0 becomes 2, 1
     * becomes 3, 2 stays 2, 3 stays 3.
     */
    public int publishVideo() {
        XLog.i("publishVideo", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (myself == null || TextUtils.isEmpty(myself.peerId)) return 3;
        int pubState = 2;
        if (myself.publishState == 3 || myself.publishState == 1) {
            pubState = 3;
        }
        return changeUserPublish(myself.peerId, pubState);
    }

    /**
     * Adds 1 and keeps any 2 already set: 0 becomes 1, 2 becomes 3, 1 stays 1, 3 stays 3.
     */
    public int publishAudio() {
        XLog.i("publishAudio", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (myself == null || TextUtils.isEmpty(myself.peerId)) return 3;
        int pubState = 1;
        if (myself.publishState == 3 || myself.publishState == 2) {
            pubState = 3;
        }
        return changeUserPublish(myself.peerId, pubState);
    }

    /**
     * Removes 2 and keeps 1: 3 becomes 1, 1 stays 1, 2 becomes 0, 0 stays 0.
     */
    public int unPublishVideo() {
        XLog.i("unPublishVideo", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (myself == null || TextUtils.isEmpty(myself.peerId)) return 3;
        int pubState = 0;
        if (myself.publishState == 3 || myself.publishState == 1) {
            pubState = 1;
        }
        return changeUserPublish(myself.peerId, pubState);
    }

    /**
     * Removes 1 and keeps 2: 3 becomes 2, 2 stays 2, 1 becomes 0, 0 stays 0.
     */
    public int unPublishAudio() {
        XLog.i("unPublishAudio", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (myself == null || TextUtils.isEmpty(myself.peerId)) return 3;
        int pubState = 0;
        if (myself.publishState == 3 || myself.publishState == 2) {
            pubState = 2;
        }
        return changeUserPublish(myself.peerId, pubState);
    }

    /**
     * roles must be non-null. An empty array sends an empty "roles" list. A "publishstate" value
     * must be an Integer, or the cast throws.
     */
    public int changeUserPropertyByRole(int[] roles, String tellWhom, HashMap<String, Object> property) {
        int ret = 0;
        do {
            if (_status != 6) {
                ret = 2;
                break;
            }
            if (property == null || property.size() == 0) {
                ret = 3;
                break;
            }
            //如角色是自己角色，则修改对应主播讲台属性
            boolean isMyRole = false;
            for (int role : roles) {
                if (role == myself.role) {
                    isMyRole = true;
                    break;
                }
            }
            // If our own role is targeted, the local publish state is updated before the server
            // echo arrives.
            if (isMyRole && property.containsKey("publishstate")) {
                int publishstate = (Integer) property.get("publishstate");
                onChangeMyPublishStateOnly(publishstate);
            }

            HashMap<String, Object> params = new HashMap<>();
            JSONArray jsarr = new JSONArray();
            for (int i = 0; i < roles.length; i++) {
                jsarr.put(roles[i]);
            }
            HashMap<String, Object> mapRoles = new HashMap<>();
            mapRoles.put("roles", jsarr);
            JSONObject jsroles = new JSONObject(mapRoles);
            params.put("id", jsroles);
            params.put("toID", tellWhom);
            params.put("properties", property);
            JSONObject js = new JSONObject(params);
            XLog.i("changeUserPropertyByRole=" + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            signal.sendMessage("setProperty", null, js);
        } while (false);
        return ret;
    }

    /**
     * peerIds must be non-null, because Arrays.asList would throw on null. A "publishstate" value
     * must be an Integer.
     */
    public int batchChangeUserProperty(final String[] peerIds, final String tellWhom, final HashMap<String, Object> property) {
        int ret = 0;
        do {
            if (_status != 6) {
                ret = 2;
                break;
            }
            if (property == null || property.size() == 0) {
                ret = 3;
                break;
            }

            //如果需要修改自己的讲台属性，则先做本地响应
            if (Arrays.asList(peerIds).contains(myself.peerId) && property.containsKey("publishstate")) {
                int publishstate = (Integer) property.get("publishstate");
                onChangeMyPublishStateOnly(publishstate);
            }

            HashMap<String, Object> params = new HashMap<>();
            JSONArray jsarr = new JSONArray();
            for (int i = 0; i < peerIds.length; i++) {
                jsarr.put(peerIds[i]);
            }
            HashMap<String, Object> mapids = new HashMap<>();
            mapids.put("ids", jsarr);
            JSONObject jsids = new JSONObject(mapids);

            params.put("id", jsids);
            params.put("toID", tellWhom);
            params.put("properties", property);
            JSONObject js = new JSONObject(params);
            XLog.i("batchChangeUserProperty=" + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            signal.sendMessage("setProperty", null, js);
        } while (false);
        return ret;
    }

    /**
     * peerId must be non-null, because it is dereferenced after the argument checks. For key
     * "publishstate" the value must be an Integer.
     */
    public int changeUserProperty(String peerId, String tellWhom, String key, Object value) {
        int ret = 0;
        do {
            if (_status != 6) {
                ret = 2;
                break;
            }
            if (key == null || key.isEmpty() || value == null) {
                ret = 3;
                break;
            }

            //如果需要修改自己的讲台属性，则先做本地响应
            if (peerId.equals(myself.peerId) && key.equals("publishstate")) {
                int publishstate = (Integer) value;
                onChangeMyPublishStateOnly(publishstate);
            }

            HashMap<String, Object> property = new HashMap<>();
            property.put(key, value);
            HashMap<String, Object> params = new HashMap<>();
            params.put("id", peerId);
            params.put("toID", tellWhom);
            params.put("properties", property);
            JSONObject js = new JSONObject(params);
            XLog.i("changeUserProperty=" + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            signal.sendMessage("setProperty", null, js);
        } while (false);
        return ret;
    }

    /**
     * peerId must be non-null. A "publishstate" entry must be an Integer. The map is sent as-is
     * under "properties".
     */
    public int changeUserProperty(String peerId, String tellWhom, HashMap<String, Object> property) {
        int ret = 0;
        do {
            if (_status != 6) {
                ret = 2;
                break;
            }
            if (property == null || property.size() == 0) {
                ret = 3;
                break;
            }

            //如果需要修改自己的讲台属性，则先做本地响应
            if (peerId.equals(myself.peerId) && property.containsKey("publishstate")) {
                int publishstate = (Integer) property.get("publishstate");
                onChangeMyPublishStateOnly(publishstate);
            }

            HashMap<String, Object> params = new HashMap<>();
            params.put("id", peerId);
            params.put("toID", tellWhom);
            params.put("properties", property);
            JSONObject js = new JSONObject(params);
            XLog.i("changeUserProperty=" + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            signal.sendMessage("setProperty", null, js);
        } while (false);
        return ret;
    }

    /**
     * The room must be in status 6 and peerID non-empty. In an audio-only room only states 0 and 1
     * are accepted, so anything above 1 returns 3. For our own peer the local state is always
     * applied first. The setProperty broadcast to "__all" is skipped when the requested state
     * already equals the current one, so repeating a call sends nothing. The nested
     * changeUserProperty result is not passed back.
     */
    private int changeUserPublish(String peerID, int publishstate) {
        int ret = 0;
        boolean isChanged = false;
        do {
            if (_status != 6) {
                ret = 2;
                break;
            }
            if (peerID == null || peerID.isEmpty() || (isAudioOnlyRoom == 1 && publishstate > 1)) {
                ret = 3;
                break;
            }

            if (peerID.equals(myself.peerId)) { //如果修改的是我的视音频
                // isChanged becomes true only when the state is unchanged. In that case the
                // broadcast below is suppressed, while onChangeMyPublishStateOnly above still
                // runs.
                if (myself.publishState == publishstate) isChanged = true;
                onChangeMyPublishStateOnly(publishstate);
            }

            if (!isChanged) {
                changeUserProperty(peerID, "__all", "publishstate", new Integer(publishstate));
            }

        } while (false);
        return ret;
    }

    public int disableLocalVideo(boolean isDisabled) {
        XLog.i("disableLocalVideo isDisable = " + isDisabled, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (_status != 6) {
            return 2;
        }
        // Acts only on a real change, so repeated calls send nothing. The flag is set first so
        // that checkDevice and sendDeviceDisable read the new value.
        if (myself.disablevideo != isDisabled) {
            myself.disablevideo = isDisabled;
            checkDevice(myself.publishState);
            changeUserProperty(myself.peerId, "__all", "disablevideo", new Boolean(isDisabled));
            sendDeviceDisable();
        }
        return 0;
    }

    public int disableLocalAudio(boolean isDisabled) {
        XLog.i("disableLocalAudio isDisable = " + isDisabled, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (_status != 6) {
            return 2;
        }
        // Same ordering as disableLocalVideo: the flag is updated before checkDevice and
        // sendDeviceDisable use it.
        if (myself.disableaudio != isDisabled) {
            myself.disableaudio = isDisabled;
            checkDevice(myself.publishState);
            changeUserProperty(myself.peerId, "__all", "disableaudio", new Boolean(isDisabled));
            sendDeviceDisable();
        }
        return 0;
    }

    /**
     * Does nothing until our own stream is in completedStream. It sends {streamId,
     * msg:{type:"updatestream", config:{muteStream:{video, audio}}}} and mirrors both flags onto
     * the local Stream. The message is sent even if building it threw.
     */
    private void sendDeviceDisable() {
        if (completedStream.containsKey(myself.peerId)) {

            JSONObject jsmsg = new JSONObject();
            JSONObject js = new JSONObject();
            JSONObject jsconfig = new JSONObject();
            JSONObject jsmute = new JSONObject();
            try {
                js.put("streamId", completedStream.get(myself.peerId).getStreamId());
                jsmsg.put("type", "updatestream");
                jsmute.put("video", myself.disablevideo);
                jsmute.put("audio", myself.disableaudio);
                jsconfig.put("muteStream", jsmute);
                jsmsg.put("config", jsconfig);
                js.put("msg", jsmsg);
                completedStream.get(myself.peerId).setMuteVideo(myself.disablevideo);
                completedStream.get(myself.peerId).setMuteAudio(myself.disableaudio);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            XLog.i("sendDeviceDisable=" + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            signal.sendMessage("signaling_message", null, js);
        }
    }

    /**
     * The inner object is sent as a JSON string under "message", not as a nested object. sendCount
     * increases even when a JSONException was caught.
     */
    public int sendMessage(String message, int toAll) {
        int ret = 0;
        do {
            if (_status != 6) {
                ret = 2;
                break;
            }
            JSONObject js = new JSONObject();
            JSONObject jsmsg = new JSONObject();
            try {
                jsmsg.put("type", toAll);
                jsmsg.put("msg", message);
                js.put("message", jsmsg.toString());
                js.put("userMessage", myself.peerId);
                js.put("roomMessage", roomId);
                XLog.i("sendMessage=" + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                signal.sendMessage("sendMessage", null, js);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendCount++;
        } while (false);
        return ret;
    }

    public int sendMessage(String message, String toId, Map<String, Object> attrs) {
        XLog.i("sendMessage toId = " + toId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        int ret = 0;
        do {
            if (_status != 6) {
                ret = 2;
                break;
            }
            JSONObject js = new JSONObject();
            JSONObject jsmsg = new JSONObject();
            try {
                if (null != attrs) {
                    // attrs are copied before "msg", so an attrs key named "msg" is overwritten by
                    // message.
                    for (String key : attrs.keySet()) {
                        jsmsg.put(key, attrs.get(key));
                    }
                }
                jsmsg.put("msg", message);

                js.put("message", jsmsg.toString());
                // A null or empty toId is sent to "__all".
                js.put("toID", TextUtils.isEmpty(toId) ? "__all" : toId);
                if (attrs != null && attrs.containsKey("isToSender")) {
                    js.put("isToSender", attrs.get("isToSender"));
                }
                js.put("userMessage", myself.peerId);
                js.put("roomMessage", roomId);
                signal.sendMessage("sendMessage", null, js);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendCount++;
        } while (false);
        return ret;
    }

    public int pubMsg(final String name, final String id, final String toId, final Object data, final boolean save,
                      final String associatedMsgID, final String associatedUserID) {
        int ret = 0;
        do {
            if (_status != 6) {
                ret = 2;
                break;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("name", name);
            params.put("id", id);
            params.put("toID", toId);
            params.put("data", data);
            params.put("version", 1);
            // Only the presence of the "do_not_save" key is set here, when save is false.
            if (!save) {
                params.put("do_not_save", "");
            }
            if (associatedMsgID != null && !associatedMsgID.isEmpty())
                params.put("associatedMsgID", associatedMsgID);
            if (associatedUserID != null && !associatedUserID.isEmpty())
                params.put("associatedUserID", associatedUserID);
            JSONObject js = new JSONObject(params);
            XLog.i("pubMsg" + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            signal.sendMessage("pubMsg", null, js);
        } while (false);
        return ret;
    }

    public int pubMsg(String name, String id, String toId, Object data, boolean save,
                      String associatedMsgID, String associatedUserID, HashMap<String, Object> extensionData) {
        int ret = 0;
        do {
            if (_status != 6) {
                ret = 2;
                break;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("name", name);
            params.put("id", id);
            params.put("toID", toId);
            params.put("data", data);
            params.put("version", 1);
            // Extension entries are put after the fixed keys and can replace name, id, toID, data
            // or version. "do_not_save" and the associated IDs are put afterwards and win over
            // them.
            if (extensionData != null) {
                for (String key : extensionData.keySet()) {
                    params.put(key, extensionData.get(key));
                }
            }
            if (!save) {
                params.put("do_not_save", "");
            }
            if (associatedMsgID != null && !associatedMsgID.isEmpty())
                params.put("associatedMsgID", associatedMsgID);
            if (associatedUserID != null && !associatedUserID.isEmpty())
                params.put("associatedUserID", associatedUserID);
            JSONObject js = new JSONObject(params);
            XLog.i("pubMsg" + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            signal.sendMessage("pubMsg", null, js);
        } while (false);
        return ret;
    }

    public int pubMsg(final String name, final String id, final String toId, final Object data, final boolean save,
                      final long expiresabs) {
        int ret = 0;
        do {
            if (_status != 6) {
                ret = 2;
                break;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("name", name);
            params.put("id", id);
            params.put("toID", toId);
            params.put("data", data);
            // expiresabs is sent only when positive. This overload sends no "version".
            if (expiresabs > 0) params.put("expiresabs", expiresabs);
            if (!save) {
                params.put("do_not_save", "");
            }
            JSONObject js = new JSONObject(params);
            XLog.i("pubMsg" + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            signal.sendMessage("pubMsg", null, js);
        } while (false);
        return ret;
    }

    public int pubMsg(final String name, final String id, final String toId, final Object data, final boolean save,
                      final long expiresabs, final long expires) {
        int ret = 0;
        do {
            if (_status != 6) {
                ret = 2;
                break;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("name", name);
            params.put("id", id);
            params.put("toID", toId);
            params.put("data", data);
            if (expiresabs > 0L) params.put("expiresabs", expiresabs);
            // "expires" is always sent, even when 0. expiresabs is still sent only when positive.
            params.put("expires", expires);
            if (!save) {
                params.put("do_not_save", "");
            }
            JSONObject js = new JSONObject(params);
            XLog.i("pubMsg" + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            signal.sendMessage("pubMsg", null, js);
        } while (false);
        return ret;
    }

    public int delMsg(final String name, final String id, final String toId, final Object data) {
        int ret = 0;
        do {
            if (_status != 6) {
                ret = 2;
                break;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("name", name);
            params.put("id", id);
            params.put("toID", toId);
            params.put("data", data);
            JSONObject js = new JSONObject(params);
            XLog.i("delMsg=" + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            signal.sendMessage("delMsg", null, js);
        } while (false);
        return ret;
    }

    public int evictUser(String peerId) {
        int ret = 0;
        do {
            if (_status != 6) {
                ret = 2;
                break;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("id", peerId);
            JSONObject js = new JSONObject(params);
            XLog.i("emit_evictParticipant" + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            signal.sendMessage("evictParticipant", null, js);
        } while (false);
        return ret;
    }

    /**
     * Same as evictUser(String), with "reason" added to the payload.
     */
    public int evictUser(String peerId, int reason) {
        int ret = 0;
        do {
            if (_status != 6) {
                ret = 2;
                break;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("id", peerId);
            params.put("reason", reason);
            JSONObject js = new JSONObject(params);
            XLog.i("evictUser" + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            signal.sendMessage("evictParticipant", null, js);
        } while (false);
        return ret;
    }

    public int selectCameraPosition(boolean isFront) {
        XLog.i("selectCameraPosition front = " + isFront, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        do {
            if (_status != 6 || mediaEngine == null) {
                return 2;
            }
            mediaEngine.selectCameraPosition(isFront);
        } while (false);
        return 0;
    }

    /**
     * Outside status 6 this returns false, the same as a disabled camera.
     */
    public boolean isLocalVideoEnabled() {
        if (_status != 6) {
            return false;
        }
        return mediaEngine.localVideoEnabled();
    }

    /**
     * Checks only mediaEngine, not _status. With enableDual the small video stream follows the
     * same setting.
     */
    public int enableLocalVideo(boolean enable) {
        if (mediaEngine == null) {
            return 2;
        }

        mediaEngine.enableLocalVideo(enable);
        if (enableDual) mediaEngine.enableLocalSmallVideo(enable);
        return 0;
    }

    public boolean isLocalAudioEnabled() {
        if (_status != 6) {
            return false;
        }
        return mediaEngine.localAudioEnabled();
    }

    /**
     * Checks only mediaEngine, not _status. With enableDual the small audio stream follows the
     * same setting.
     */
    public int enableLocalAudio(boolean enable) {
        if (mediaEngine == null) {
            return 2;
        }

        mediaEngine.enableLocalAudio(enable);
        if (enableDual) mediaEngine.enableLocalSmallAudio(enable);
        return 0;
    }

    /**
     * shareType selects the completedStream key: 1 is peerId, 2 is peerId+":media", 3 is
     * peerId+":screen", 4 is peerId+":file". For example, "p1" with 3 looks up "p1:screen". A
     * missing stream still returns 0.
     */
    public int setRemoteAudioVolume(double volume, String peerId, int shareType) {
        XLog.i("setRemoteAudioVolume peerId = " + peerId + " volume = " + volume + " type = " + shareType, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        do {
            if (_status != 6) {
                return 2;
            }
            if (TextUtils.isEmpty(peerId) || shareType < 1 || shareType > 4) {
                return 3;
            }

            Stream stream = null;
            switch (shareType) {
                case 1:
                    stream = completedStream.get(peerId);
                    break;
                case 2:
                    stream = completedStream.get(peerId + ":media");
                    break;
                case 3:
                    stream = completedStream.get(peerId + ":screen");
                    break;
                case 4:
                    stream = completedStream.get(peerId + ":file");
                    break;
                default:
                    break;
            }
            if (stream != null) mediaEngine.setRemoteAudioVolume(stream.getExtensionId(), volume);
        } while (false);
        return 0;
    }

    public int useLoudSpeaker(boolean enable) {
        XLog.i("useLoudSpeaker use = " + enable, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        do {
            if (_status != 6) {
                return 2;
            }
            // true selects the speakerphone, false the earpiece.
            audioManager.setDefaultAudioDevice(enable == true ? AppRTCAudioManager.AudioDevice.SPEAKER_PHONE
                    : AppRTCAudioManager.AudioDevice.EARPIECE);
        } while (false);
        return 0;
    }

    private int REQ(int type) {
        return REQ(type, null, null);
    }

    private int REQ(int type, String param) {
        return REQ(type, param, null);
    }

    /**
     * Allocation and insertion happen under one lock, so concurrent callers never share a sequence
     * number and the map always holds the number returned. After Integer.MAX_VALUE, reqSeq wraps
     * to negative values.
     */
    private int REQ(int type, String param, String otherParam) {
        int seq;
        synchronized (_requestsLock) {
            seq = reqSeq;
            reqSeq++;
            _requests.put(seq, new Request(type, seq, param, otherParam));
        }
        return seq;
    }
}
