package com.velmeren.room;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.velmeren.media.TKMediaConfiguration;
import com.velmeren.media.TKMediaEngine;
import com.velmeren.room.entity.TK_VIDEO_STREAM_TYPE;
import com.velmeren.signaling.RoomListener;
import com.velmeren.signaling.SignalConnection;
import com.velmeren.utils.AppRTCUtils;
import com.velmeren.utils.AsyncHttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;
import thirdpatry.elvishew.xlog.XLog;

/**
 * Room session core: receives signaling, media-engine, network and notification callbacks.
 * completedStream and streamidToConnectionid are keyed by extension id, so every lookup by stream
 * id scans their values.
 */
public class TKRoomManagerImpl implements TKMediaEngine.Observer, NetBroadcastReceiver.NetEvevt, RoomListener, TKNotificationCenter.NotificationCenterDelegate {
    /**
     * When true, step2GetFileList sends no request and never calls its handler.
     */
    private static boolean _ut = false;
    private static String TAG = "TKRoomManagerImpl";
    /**
     * Static, so every instance shares the same local user.
     */
    private static RoomUser myself = new RoomUser();
    /**
     * -1 means step2InitMedia uses the instance field videoCodec; any other value takes precedence
     * over it.
     */
    private static int tk_videocodec = -1;

    private SignalConnection signal;
    private TKMediaEngine mediaEngine;
    private HashSet<String> audioPlaySet;
    private TKRoomManagerObserver roomManagerObserver;
    private String roomUri; //连接教室的url
    private String configRoomUri;
    private String roomId;
    private String roomIp;
    private Object roomFileList;
    int roomVideoFps;
    private volatile static Context ApplicationContext = null;
    private int videoCodec;
    private static boolean tk_user_secure_socket = true;
    private long connectStartTime;
    private static boolean tk_is_disable_agc = false;
    private ConcurrentHashMap<String, RoomUser> roomUsers;
    private int _status;
    private HashMap<String, Stream> completedStream;
    private HashMap<String, Stream> streamidToConnectionid;
    private boolean isControlMedia;
    private boolean isNeedReconnect;
    private boolean isBigRoom;
    private int getFileListCount;
    private boolean isConnect;
    private boolean isFirstConfig;
    private String[] methods;

    /**
     * Result codes seen here are the server's "result" value (0 is success), -1 for an unparseable
     * response and 11 once retries are used up.
     */
    interface ClassRoomManagerAsyncHandler {

        public void onComplete(int ret, Object obj);
    }

    private static boolean tk_hasWhiteboard = true;

    /**
     * The user record is built and stored on the UI thread. A known peer is updated in place and
     * its properties map is replaced rather than merged.
     */
    private void onParticipantPublished(Object... args) {
        JSONObject data = (JSONObject) args[0];
        final String id = data.optString("id");
        XLog.i("participantJoined id = " + id, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());


        // Messages without "properties" change nothing.
        if (data.has("properties")) {
            RunOnUIThread(new Runnable() {

                @Override
                public void run() {
                    JSONObject properties = data.optJSONObject("properties");
                    RoomUser user = roomUsers.get(id);
                    if (user == null) {
                        user = new RoomUser();
                        user.peerId = id;
                    }
                    try {
                        user.properties = AppRTCUtils.jsonToMap1(properties);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Missing keys fall back to optX defaults: "" for the nickname, false for the
                    // flags, 0 for role and publish state.
                    user.nickName = properties.optString("nickname");
                    user.hasAudio = properties.optBoolean("hasaudio");
                    user.hasVideo = properties.optBoolean("hasvideo");
                    user.canDraw = properties.optBoolean("candraw");
                    user.role = properties.optInt("role");
                    user.publishState = properties.optInt("publishstate");
                    roomUsers.put(user.peerId, user);
                    if (tk_hasWhiteboard) {
                        TKNotificationCenter.getInstance().postNotificationName(1016, user, data);
                    }
                }
            });
        }
    }


    /**
     * A reconnect is flagged only when a live connection was actually dropped. With no connection
     * this does nothing.
     */
    private void onForceReconnect() {
        if (signal.connected()) {
            signal.disconnect();
            isNeedReconnect = true;
        }
    }


    private void onPlayBackUpdateTime(Object... args) {
        JSONObject js = (JSONObject) args[0];
        // The time may arrive as a string or a number. Any other type, or a missing key, leaves 0,
        // and a non-numeric string makes Long.valueOf throw NumberFormatException.
        Object objCurrent = js.opt("current");
        long current = 0;
        if (objCurrent instanceof String) {
            current = Long.valueOf((String) objCurrent);
        } else if (objCurrent instanceof Number) {
            current = ((Number) objCurrent).longValue();
        }
        // Playback callbacks go only to observers that also implement TKPlayBackManagerObserver.
        // The instanceof check already rejects null.
        if (roomManagerObserver != null && roomManagerObserver instanceof TKPlayBackManagerObserver) {
            TKPlayBackManagerObserver _pk = (TKPlayBackManagerObserver) roomManagerObserver;
            _pk.onPlayBackUpdateTime(current);
        }
        if (tk_hasWhiteboard) {
            TKNotificationCenter.getInstance().postNotificationName(1015, js);
        }
    }

    private void onPlayBackClearAll() {
        if (roomManagerObserver != null && roomManagerObserver instanceof TKPlayBackManagerObserver) {
            TKPlayBackManagerObserver _pk = (TKPlayBackManagerObserver) roomManagerObserver;
            _pk.onPlayBackClearAll();
        }

        if (tk_hasWhiteboard) {
            TKNotificationCenter.getInstance().postNotificationName(1010);
        }
    }

    private void onDuration(Object... args) {
        JSONObject js = (JSONObject) args[0];
        Object objStartTime = js.opt("startTime");
        Object objEndTime = js.opt("endTime");
        long startTime = 0;
        long endTime = 0;
        if (objStartTime instanceof String) {
            startTime = Long.valueOf((String) objStartTime);
        } else if (objStartTime instanceof Number) {
            startTime = ((Number) objStartTime).longValue();
        }
        if (objEndTime instanceof String) {
            endTime = Long.valueOf((String) objEndTime);
        } else if (objEndTime instanceof Number) {
            endTime = ((Number) objEndTime).longValue();
        }
        if (roomManagerObserver != null && roomManagerObserver instanceof TKPlayBackManagerObserver) {
            TKPlayBackManagerObserver _pk = (TKPlayBackManagerObserver) roomManagerObserver;
            _pk.onPlayBackDuration(startTime, endTime);
        }

        if (tk_hasWhiteboard) {
            TKNotificationCenter.getInstance().postNotificationName(1013, js);
        }
    }

    private void onPlayBackEnd() {
        if (roomManagerObserver != null && roomManagerObserver instanceof TKPlayBackManagerObserver) {
            TKPlayBackManagerObserver _pk = (TKPlayBackManagerObserver) roomManagerObserver;
            _pk.onPlayBackEnd();
        }

        if (tk_hasWhiteboard) {
            TKNotificationCenter.getInstance().postNotificationName(1014);
        }
    }


    /**
     * Incoming attrs are merged into the stored attrMap, so keys absent from an update keep their
     * earlier values. Updates for unknown stream ids are dropped.
     */
    private void onUpdateAttributeStream(Object... args) {
        JSONObject js = (JSONObject) args[0];
        String streamid = js.optString("id");
        JSONObject jsattr = js.optJSONObject("attrs");
        Stream stream = getCompletedStreamByStreamId(streamid);
        if (stream != null) {
            jsattr.optLong("position");
            Iterator<String> iterator = jsattr.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = null;
                try {
                    value = jsattr.get(key);
                    stream.attrMap.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            isControlMedia = false;
            if (roomManagerObserver != null) {
                // With no stored position the observer gets 0, and with no stored pause it gets
                // false.
                Number pos = (Number) stream.attrMap.get("position");
                int posint = 0;
                if (pos != null) {
                    posint = pos.intValue();
                }
                try {
                    // Only streams whose type attribute is "media" are reported.
                    if (stream.attrMap.get("type").equals("media")) {
                        roomManagerObserver.onUpdateAttributeStream(getPeerIdBygetExtensionId(stream.getExtensionId()), posint,
                                stream.attrMap.get("pause") == null ? false : (Boolean) stream.attrMap.get("pause"), stream.attrMap);
                        if (tk_hasWhiteboard) {
                            TKNotificationCenter.getInstance().postNotificationName(1019, getPeerIdBygetExtensionId(stream.getExtensionId()), posint, stream.attrMap.get("pause") == null ? false : (Boolean) stream.attrMap.get("pause"), stream.attrMap);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

    }

    private void onAddStream(Object... args) {
        JSONObject js = (JSONObject) args[0];
        // The id is read as a number and then turned into text. A missing or non-numeric id
        // becomes "0".
        String streamid = js.optLong("id") + "";

        XLog.i("onAddStream streamid= " + streamid, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

        Stream stream = new Stream(js);
        // own streams (except shared media) are local, everything else is subscribed
        if ((stream.getExtensionId().startsWith(myself.peerId) && !stream.getExtensionId().endsWith(":media"))) {
            stream.setLocal(true);
        } else {
            subscribeFromPeer(js);
        }
        // Keyed by extension id, so a second stream with the same extension id replaces the first.
        streamidToConnectionid.put(stream.getExtensionId(), stream);

    }

    /**
     * True if any stored stream has this id. Null entries compare as "" and never match a
     * non-empty id.
     */
    private boolean hasStream(HashMap<String, Stream> streamMap, String streamId) {
        synchronized ("lock") {
            if (streamMap.size() == 0) {
                return false;
            }
            boolean b = false;
            for (String s : streamMap.keySet()) {
                if (streamId.equals((streamMap.get(s) == null ? "" : streamMap.get(s).getStreamId()))) {
                    b = true;
                }
            }
            return b;
        }
    }

    @Nullable
    private Stream getCompletedStreamByStreamId(String streamId) {
        synchronized ("lock") {
            if (completedStream.size() == 0) {
                return null;
            }
            String key;
            for (Iterator<String> iterator = completedStream.keySet().iterator(); iterator.hasNext(); ) {
                key = iterator.next();
                if (completedStream.get(key) != null && streamId.equals(completedStream.get(key).getStreamId())) {
                    return completedStream.get(key);
                }

            }
            return null;
        }
    }

    private Stream getStreamByStreamId(String streamId) {
        synchronized ("lock") {
            if (streamidToConnectionid.size() == 0) {
                return null;
            }
            String key;
            for (Iterator<String> iterator = streamidToConnectionid.keySet().iterator(); iterator.hasNext(); ) {
                key = iterator.next();
                if (streamId.equals(streamidToConnectionid.get(key) == null ? "" : streamidToConnectionid.get(key).getStreamId())) {
                    return streamidToConnectionid.get(key);
                }

            }
            return null;
        }
    }

    /**
     * Matches a key that starts or ends with type. With several matches, HashMap iteration order
     * decides which one is returned.
     */
    private Stream getStreamByType(HashMap<String, Stream> streamMap, String type) {
        synchronized ("lock") {
            if (streamMap.size() == 0 || TextUtils.isEmpty(type)) {
                return null;
            }
            for (String key : streamMap.keySet()) {
                if (key.endsWith(type) || key.startsWith(type)) {
                    return streamMap.get(key);
                }
            }
            return null;
        }
    }

    /**
     * Substring match on the key, for example "u1" matches both "u1" and "u1:tksmall". The first
     * hit in iteration order wins.
     */
    private Stream getStreamByPeerId(HashMap<String, Stream> streamMap, String peerId) {
        synchronized ("lock") {
            if (streamMap.size() == 0 || TextUtils.isEmpty(peerId)) {
                return null;
            }
            String key;
            for (Iterator<String> iterator = streamMap.keySet().iterator(); iterator.hasNext(); ) {
                key = iterator.next();
                if (key.contains(peerId)) {
                    return streamMap.get(key);
                }
            }
            return null;
        }
    }

    /**
     * Reverse lookup from value to key. Returns the first key whose value equals streamId.
     */
    private String getConnectionIdByStreamId(HashMap<String, String> streamMap, String streamId) {
        synchronized ("lock") {
            if (streamMap.size() == 0 || TextUtils.isEmpty(streamId)) {
                return null;
            }
            String key;
            for (Iterator<String> iterator = streamMap.keySet().iterator(); iterator.hasNext(); ) {
                key = iterator.next();
                if (streamMap.get(key).equals(streamId)) {
                    return key;
                }
            }
            return null;
        }
    }

    /**
     * Removes at most one entry. The break leaves the loop right after remove(), so the HashMap
     * key iterator is never advanced after the map changes.
     */
    private void removeStreamByStreamId(HashMap<String, Stream> streamMap, String streamid) {
        synchronized ("lock") {
            for (String key : streamMap.keySet()) {
                if ((streamMap.get(key) == null ? "" : streamMap.get(key).getStreamId())
                        .equals(streamid)) {
                    streamMap.remove(key);
                    break;
                }
            }

        }

    }

    private void onRemoveStream(Object... args) {
        JSONObject js = (JSONObject) args[0];
        final String streamid = js.optString("id");

        XLog.i("++++++onRemoveStream streamid=" + streamid, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

        // The unsubscribe is sent even when the stream was never completed.
        unsubscribeFromPeer(js);
        if (hasStream(completedStream, streamid)) {
            Stream stream = getCompletedStreamByStreamId(streamid);
            String camearId = "";
            String userid = stream.getExtensionId();
            String exid = stream.getExtensionId();
            // Extension ids look like "<userId>" or "<userId>:<suffix>". For example, "u1:cam2"
            // gives user "u1" and camera "cam2", and "u1:tksmall" gives user "u1" with a null
            // camera.
            if (exid.indexOf(":") != -1) {
                userid = exid.split(":")[0];
                if (exid.split(":")[1].equals("tksmall")) {
                    camearId = null;
                } else {
                    camearId = exid.split(":")[1];
                }
            }
            RoomUser roomUser = roomUsers.get(userid);
            // the small stream went away while the big one is still there: switch back to the big stream
            if (roomUser != null && exid.endsWith(":tksmall") && completedStream.containsKey(exid.replace(":tksmall", ""))) {
                setRemoteVideoStreamType_i(TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_BIG, userid, camearId, false);
            }
            audioPlaySet.remove(stream.getExtensionId());

            // In a big room, users whose role is neither 0 nor 1 and who no longer publish are
            // dropped when their stream ends. The local user is never dropped here.
            if (isBigRoom && roomUser != null) {
                if (roomUser.role != 0 && roomUser.role != 1) {
                    if (!roomUser.peerId.equals(myself.peerId) && roomUser.publishState == 0) {
                        roomUsers.remove(stream.getExtensionId());
                    }
                }
            }
        }

        // Both maps are cleared whether or not the stream had completed.
        removeStreamByStreamId(streamidToConnectionid, streamid);
        removeStreamByStreamId(completedStream, streamid);

    }

    /**
     * Posts serial=<roomId> to the room-file endpoint. It does nothing while roomId is null or _ut
     * is set.
     */
    private void step2GetFileList(final String host, final int port, final ClassRoomManagerAsyncHandler onComplete) {
        if (roomId != null) {
            roomFileList = null;
            if (!_ut) {
                String url = getHttpOrHttps() + host + ":" + port + "/ClientAPI/getroomfile";
                roomIp = null;
                AsyncHttpURLConnection httpConnection =
                        new AsyncHttpURLConnection("POST", url, "serial=" + roomId, new AsyncHttpURLConnection.AsyncHttpEvents() {
                            @Override
                            public void onHttpError(final String errorMessage) {
                                RunOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // retry up to 5 times before reporting the error
                                        if (getFileListCount < 5) {
                                            step2GetFileList(host, port, onComplete);
                                            getFileListCount++;
                                            XLog.i("step2GetFileList ret=" + errorMessage, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                        } else {
                                            getFileListCount = 0;
                                            onComplete.onComplete(11, errorMessage);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onHttpComplete(final String response) {
                                RunOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getFileListCount = 0;
                                        try {
                                            JSONObject response_json = new JSONObject(response);

                                            int nRet = response_json.getInt("result");
                                            Object o = null;
                                            // The room file is passed on only when result is 0.
                                            // Otherwise the handler gets the server's code with
                                            // null.
                                            if (nRet == 0 && response_json != null && response_json.has("roomfile")) {
                                                o = response_json.get("roomfile");
                                            }

                                            onComplete.onComplete(nRet, o);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            onComplete.onComplete(-1, null);
                                        }

                                    }
                                });
                            }
                        });

                httpConnection.send();
            }
        }
    }


    private void step2InitMedia() {
        XLog.i("step2InitMedia", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        // The engine is created once. Later calls do nothing until mediaEngine is cleared
        // elsewhere.
        if (mediaEngine == null) {
            setMediaStatus(1);

            // Receive format uses the room's width, height and fps.
            TKMediaConfiguration.NBMVideoFormat receiverVideoFormat = new TKMediaConfiguration.NBMVideoFormat(getRoomVideoW(), getRoomVideoH(), 17, roomVideoFps);
            TKMediaConfiguration config = new TKMediaConfiguration(TKMediaConfiguration.NBMAudioCodec.OPUS, 0, TKMediaConfiguration.NBMVideoCodec.VP8, 0, receiverVideoFormat, TKMediaConfiguration.NBMCameraPosition.FRONT);
            // The tk_videocodec override is applied only here, when the engine is first built.
            mediaEngine = new TKMediaEngine(config, ApplicationContext, this, tk_videocodec == -1 ? videoCodec : tk_videocodec, tk_is_disable_agc);
            mediaEngine.setLocalId(myself.peerId);
            roomIp = null;
            mediaEngine.initialize();
        }
    }

    private void step3Connect() {
        XLog.i("step3Connect", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());


        // A new SignalConnection is built on each pass through this branch, always from
        // configRoomUri.
        if (_status < 3 || !isConnect) {
            roomUri = configRoomUri;
            // Status 3 is set before connect() is called.
            setStatus(3);
            signal = new SignalConnection(roomUri, methods, this, tk_user_secure_socket);
            signal.connect();
            // The timestamp is taken after connect() returns.
            connectStartTime = System.currentTimeMillis();
            isFirstConfig = false;
        }
    }

}
