package com.velmeren.room;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import com.velmeren.media.TKMediaEngine;
import com.velmeren.room.entity.TK_VIDEO_STREAM_TYPE;
import com.velmeren.signaling.RoomListener;
import com.velmeren.signaling.SignalConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;
import org.tkwebrtc.RendererCommon;
import org.tkwebrtc.VideoRenderer;
import thirdpatry.elvishew.xlog.XLog;
import thirdpatry.elvishew.xlog.printer.RemotePrinter;

/**
 * Room manager that drives signaling, media and room state. It also receives media-engine,
 * network, room and notification callbacks. Most public calls return an int code: 0 on success, 2
 * when the room status does not allow the call, 3 for bad arguments or an unknown stream.
 */
public class TKRoomManagerImpl implements TKMediaEngine.Observer,NetBroadcastReceiver.NetEvevt,RoomListener,TKNotificationCenter.NotificationCenterDelegate {

    private static String TAG = "TKRoomManagerImpl";


    private static String _host;
    private int _port;
    private static   boolean _ut = false;
    /**
     * Completion callback for asynchronous steps. switchService treats error 0 as success.
     */
    interface ClassRoomManagerAsyncHandler {
        void onComplete(int error, Object value);
    };


    private String roomUri;
    private String configRoomUri;


    private  boolean isLeaveRoom;
    private  boolean isNeedReconnect;
    private  boolean isCheckRoomBack;
    private String routename;
    private  boolean isConnected;
    private  boolean isDisconnect;
    private  int reconnectCount;
    private  boolean isFirstArrive;
    private  int redirectcount;
    

    /**
     * Static and volatile, so all instances share one context and see updates made on other
     * threads. joinPlayBackRoom refuses to start while this is null, unless _ut is set.
     */
    private static volatile Context ApplicationContext = null;
    private SignalConnection signal;
    private TKMediaEngine mediaEngine;

    private int _status;

    // my self
    private static RoomUser myself = new RoomUser();          // 自己
    // room users
    private ConcurrentHashMap<String, RoomUser> roomUsers;     // 用户列


    private  static JSONObject roomProperties = null;
    private  int roomType;
    private  String roomName;
    private  String roomId;
    public static String recordFilePath = "";
    private  int connectTime;
    private static boolean tk_hasWhiteboard = true;
    private static boolean tk_auto_close_camera = false;
    private static String selfPeerId ="";
	private String defaultServerName;

	/**
	 * When this is the small type, the playVideo overloads pick the ":tksmall" stream, but only if
	 * that stream exists in completedStream.
	 */
	static TK_VIDEO_STREAM_TYPE remoteDefaultVideoStreamType = TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_BIG;

    private TKRoomManagerObserver roomManagerObserver;

    Map<String,Object> params;



    private int whereDelay;
    private int checkRoomDelay;
    private int getConfigDelay;

    private Runnable getConfigRunnable;
    private Runnable whereRunnable;
    private Runnable checkRoomRunnable;

    /**
     * Both maps are keyed by stream id strings built from the peer id, for example "p1",
     * "p1:tksmall", "p1:c1", "p1:screen", "p1:file" or "p1:media".
     */
    private HashMap<String,Stream> streamidToConnectionid;
    private  HashMap<String,Stream> completedStream;


    Handler whereHandler;
    Handler checkRoomHandler;
    Handler getConfigHandler;


    /**
     * Switches only when signaling is connected, room properties are known, the name differs from
     * the current "servername", and _host is not an IP. _host must contain a dot, because its
     * first label is cut off at the first dot.
     */
    public void switchService(String serverName){
        XLog.i("switchService serverName = " + serverName, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (signal != null && signal.connected() && roomProperties != null
                && !serverName.equals(roomProperties.optString("servername")) && !isIp(_host)){
            roomUri = null;
            myself.properties.put("servername", serverName);
            defaultServerName = serverName;
            // replace the first label of the host with the new server name
            _host = serverName + _host.substring(_host.indexOf("."));
            connectTime++;
            isNeedReconnect = true;
            step2GetConfig(_host, _port, false, 1, new ClassRoomManagerAsyncHandler() {
                @Override
                public void onComplete(int error, Object value) {
                    XLog.i("step2GetConfig ret=" + error, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    // Success while _status is 2 only drops the signaling link. isNeedReconnect is
                    // already true when that drop is handled.
                    if (error == 0 && _status == 2){
                        signal.disconnect();
                    }else {
                        // Every other outcome is reported on the UI thread as a "getconfig" error.
                        // That includes a success while _status is not 2, which is reported with
                        // error 0.
                        RunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (roomManagerObserver != null){
                                    roomManagerObserver.onError(error, "getconfig");
                                }
                                XLog.i("roomManagerObserver.onError getconfig  ret=" + error, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Returns 1 when there is no context (and _ut is off) or no observer. Returns 2 unless _status
     * is 0, and 0 once the join has started.
     */
    public int joinPlayBackRoom(String host, int port, String nickname, Map<String, Object> params, Map<String, Object> properties){
        int result = 2;
        XLog.i("joinPlayBackRoom host = " + host + " port = " + port, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if ((ApplicationContext == null && !_ut) || roomManagerObserver == null){
            result = 1;
        }else if (_status == 0){
            if (isWifiProxy() && roomManagerObserver != null){
                // The proxy warning goes through onError, but the join still continues.
                roomManagerObserver.onError(112, "The HTTP agent in the network will cause UDP to be out of the mobile terminal.");
            }
            isLeaveRoom = false;
            roomUri = null;
            configRoomUri = null;
            _host = host;
            _port = port;
            connectTime = 0;
            // These values come from whatever roomProperties is still set, since it is static.
            // roomId and roomType are then overwritten from params below. Only roomName keeps the
            // value taken here.
            if (roomProperties != null){
                roomType = roomProperties.optInt("roomtype");
                try {
                    roomName = roomProperties.optString("roomname");
                    roomId = roomProperties.optString("serial");
                    roomType = roomProperties.optInt("type");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // params must not be null. "type" must be present as an Integer, or the unboxing below
            // throws.
            roomId = (String) params.get("serial");
            // A missing "path" becomes "", and the result is URI-decoded.
            recordFilePath = params.get("path") == null ? "" : (String) params.get("path");
            recordFilePath = Uri.decode(recordFilePath);
            myself = new RoomUser();
            myself.peerId = (String) params.get("userid");
            roomType = (Integer) params.get("type");
            // A missing or empty "userid" falls back to selfPeerId.
            if (myself.peerId == null || myself.peerId.isEmpty()){
                myself.peerId = selfPeerId;
            }
            // playback rooms get their own id per user
            roomId = roomId + "_" + myself.peerId + ":playback";
            myself.nickName = nickname;
            myself.publishState = 0;
            // The copy into ConcurrentHashMap rejects null keys or values. A null map leaves
            // properties null.
            myself.properties = properties == null ? null : new ConcurrentHashMap<>(properties);
            isCheckRoomBack = true;
            getDefaultService(host);
            result = 0;
        }
        return result;
    }

    public int leaveRoom(){
        return leaveRoom(false);
    }

    /**
     * Resets all reconnect and redirect state and replaces the static self user before anything is
     * disconnected. Pending runnables are removed only when their delay is positive, and the
     * delays are then zeroed.
     */
    public int leaveRoom(boolean force){
        int result = 0;
        XLog.i("leaveRoom", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        isLeaveRoom = true;
        isDisconnect = false;
        reconnectCount = 0;
        isFirstArrive = false;
        redirectcount = 0;
        routename = "";
        myself = new RoomUser();
        myself.peerId = selfPeerId;
        if (whereDelay > 0){
            whereHandler.removeCallbacks(whereRunnable);
        }
        if (checkRoomDelay > 0){
            checkRoomHandler.removeCallbacks(checkRoomRunnable);
        }
        if (getConfigDelay > 0){
            getConfigHandler.removeCallbacks(getConfigRunnable);
        }
        whereDelay = 0;
        checkRoomDelay = 0;
        getConfigDelay = 0;
        TKNotificationCenter.getInstance().removeObserver(this, 1023);
        int curStatus = _status;
        recordFilePath = "";
        // Status 7 is set first. A status below 3 at entry goes straight to 8.
        setStatus(7);
        if (curStatus < 3){
            setStatus(8);
        }else if (!force && curStatus != 3){
            if (signal != null && signal.connected()){
                signal.disconnect();
            }else {
                signal.disconnect();
                setStatus(8);
            }
        }else if (signal != null){
            signal.disconnect();
            setStatus(8);
        }
        // This runs in every branch, so one leave can call disconnect more than once.
        if (signal != null){
            signal.disconnect();
        }
        connectTime = 0;
        isConnected = false;
        RemotePrinter.getInstance().stopUpLoadLogTimer();
        // The observer and the whiteboard notification run only if _status is 0 or 7 at this
        // point. Only then does the method return 2; otherwise it returns 0.
        if (_status == 0 || _status == 7){
            if (roomManagerObserver != null){
                roomManagerObserver.onRoomLeaved();
            }
            if (tk_hasWhiteboard){
                TKNotificationCenter.getInstance().postNotificationName(1009);
            }
            setStatus(0);
            result = 2;
        }
        return result;
    }

    public int getRoomType(){
        return roomType;
    }

    public final String getRoomName(){
        return roomName;
    }

    public final JSONObject getRoomProperties(){
        return roomProperties;
    }

    public void setRoomProperties(JSONObject _room_properties){
        roomProperties = _room_properties;
    }

    public final RoomUser getMySelf(){
        return myself;
    }

    /**
     * A null id returns null, because ConcurrentHashMap.get throws on a null key.
     */
    public final RoomUser getUser(String peerID){
        return peerID == null ? null : roomUsers.get(peerID);
    }

    /**
     * Returns a snapshot. Changing the map does not touch roomUsers, but the RoomUser objects are
     * shared.
     */
    public final Map<String, RoomUser> getUsers(){
        Map<String, RoomUser> map = new HashMap<>();
        map.putAll(roomUsers);
        return map;
    }

    /**
     * Unlike the other play calls, this one has no status check. The renderer must be a
     * VideoRenderer.Callbacks, or the call returns 3. An empty peer id means self and starts local
     * media.
     */
    public int playVideo(String peerId, Object renderer, RendererCommon.ScalingType scalingType){
        XLog.i("playVideo peerId = " + peerId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        int result = 0;
        if (renderer == null  || !(renderer instanceof VideoRenderer.Callbacks)){
            result = 3;
        }else {

            if (TextUtils.isEmpty(peerId)){
                peerId = myself.peerId;
                if (mediaEngine != null){
                    mediaEngine.startLocalMedia();
                }
            }

            RoomUser usr = getUser(peerId);

            String streamId = peerId;


            // 如果默认播放小流且存在小流,则播放小流
            if (remoteDefaultVideoStreamType == TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_SMALL && completedStream.containsKey(peerId+":tksmall")){
                streamId = peerId+":tksmall";
            }


            Stream st = completedStream.get(streamId);

            // Remote streams get video unmuted with their audio flag kept. Your own stream is
            // never sent a mute update.
            if (st != null && !streamId.equals("") && !streamId.equals(myself.peerId)){
                XLog.i("playVideo==muteStream", TAG, 0);
                muteStream(st,false,st.isMuteAudio());
            }

            if (usr != null) {
                if (st != null){
                     // State is stored under the base id with a small flag. For example,
                     // "p1:tksmall" is stored as ("p1", true).
                     usr.putState(streamId.replace(":tksmall", ""), streamId.endsWith(":tksmall"), st.isMuteVideo(),st.isMuteAudio());
                }
            }

            if (mediaEngine != null) {
                mediaEngine.attachRendererToPeer(renderer, streamId,scalingType,0);
            }

        }
        return result;
    }
/**
 * A null peer id returns 3, while an empty one means self. The user is looked up by the bare id
 * before the camera is appended. For example, peer "p1" and camera "c2" look up user "p1" but play
 * stream "p1:c2".
 */
public int playVideo(String peerId, Object renderer, RendererCommon.ScalingType scalingType,String cameraId){
        XLog.i("playVideo peerId = " + peerId + "  cameraId = " + cameraId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        int result = 0;
        if (peerId == null || renderer == null  || !(renderer instanceof VideoRenderer.Callbacks)){
            result = 3;
        }else {

            if (TextUtils.isEmpty(peerId)){
                peerId = myself.peerId;
            }

            RoomUser usr = getUser(peerId);

            if (!TextUtils.isEmpty(cameraId)){
                peerId = peerId + ":"+  cameraId;
            }
            if (TextUtils.isEmpty(peerId)){
                peerId = myself.peerId;
                if (mediaEngine != null){
                    mediaEngine.startLocalMedia();
                }
            }

            String streamId = peerId;

            // 如果默认播放小流且存在小流,则播放小流
            if (remoteDefaultVideoStreamType == TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_SMALL && completedStream.containsKey(peerId+":tksmall")){
                streamId = peerId+":tksmall";
            }


            Stream st = completedStream.get(streamId);

            if (st != null && !streamId.equals("") && !streamId.equals(myself.peerId)){
                XLog.i("playVideo==muteStream", TAG, 0);
                muteStream(st,false,st.isMuteAudio());
            }

            if (usr != null) {
                if (st != null){
                    usr.putState(streamId.replace(":tksmall", ""), streamId.endsWith(":tksmall"), st.isMuteVideo(),st.isMuteAudio());
                }
            }

            if (mediaEngine != null) {
                mediaEngine.attachRendererToPeer(renderer, streamId,scalingType,0);
            }

        }
        return result;
}
/**
 * This has no status check. Video is muted and the audio flag kept. With tk_auto_close_camera on,
 * a missing or video-muted stream also stops local capture, and a ":tksmall" suffix stops only the
 * small capture.
 */
public int unPlayVideo(String peerId){
        XLog.i("unPlayVideo peerId = " + peerId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

            if (TextUtils.isEmpty(peerId)){
                peerId = myself.peerId;
            }
            RoomUser usr = getUser(peerId);
            if (usr != null) {
                usr.removeState(peerId);
            }

            Stream st = completedStream.get(peerId);
        String streamId = peerId;

        if (st != null && !streamId.equals("") && !streamId.equals(myself.peerId)){
            XLog.i("unplayVideo==muteStream", TAG, 0);
            muteStream(st,true,st.isMuteAudio());
        }

            if (mediaEngine != null) {
                mediaEngine.detachRendererFromPeer(peerId);

                if (st == null || (st != null && st.isMuteVideo())){
                    if (tk_auto_close_camera) {
                        if (peerId.endsWith(":tksmall")) {
                            mediaEngine.stopLocalSmallMedia();
                        } else {
                            mediaEngine.stopLocalMedia();
                        }
                    }
                }

            }

        return 0;
}
/**
 * Only allowed when _status is 6, and an empty peer id returns 3. The state removal, mute and
 * detach all use the camera-suffixed id.
 */
public int unPlayVideo(String peerId,String cameraId){
        XLog.i("unPlayVideo peerId = " + peerId + " cameraId" + cameraId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        int result = 0;
        if (_status != 6){
            result = 2;
        }else {

            if (TextUtils.isEmpty(peerId)){
                result = 3;
            }else {
                if (TextUtils.isEmpty(peerId)){
                    peerId = myself.peerId;
                }
                RoomUser usr = getUser(peerId);
                if (!TextUtils.isEmpty(cameraId)) {
                    peerId = peerId+":"+cameraId;
                }
                if (usr != null) {
                    usr.removeState(peerId);
                }
                Stream st = completedStream.get(peerId);
                String streamId = peerId;

                if (st != null && !streamId.equals("") && !streamId.equals(myself.peerId)){
                    XLog.i("unplayVideo==muteStream", TAG, 0);
                    muteStream(st,true,st.isMuteAudio());
                }

                if (mediaEngine != null) {
                    mediaEngine.detachRendererFromPeer(peerId);
                }

                if (mediaEngine != null) {
                    mediaEngine.detachRendererFromPeer(peerId);
                    if (st == null || (st != null && st.isMuteVideo())){
                        if (tk_auto_close_camera) {
                            if (peerId.endsWith(":tksmall")) {
                                mediaEngine.stopLocalSmallMedia();
                            } else {
                                mediaEngine.stopLocalMedia();
                            }
                        }
                    }
                }

            }

        }
        return result;
}
/**
 * Only allowed when _status is 6. The ":media" stream must already be in completedStream, and
 * mediaEngine must be set. Audio and video are both unmuted. The last attach argument is 103 here,
 * 102 for screen and 101 for file.
 */
public int playMedia(String peerId, Object renderer){
        XLog.i("playMedia peerId = " + peerId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        int result = 0;
        if (_status != 6){
            result = 2;
        }else {

            if (peerId == null || peerId.isEmpty() || renderer == null  || !(renderer instanceof VideoRenderer.Callbacks)){
                result = 3;
            }else {

                String streamId = peerId + ":media";

                if (!completedStream.containsKey(streamId) || mediaEngine == null) {
                    result = 3;
                } else {
                    Stream st = completedStream.get(streamId);
                    XLog.i("playmedia==muteStream", TAG, 0);
                    muteStream(st,false,false);
                    mediaEngine.attachRendererToPeer(renderer, streamId,RendererCommon.ScalingType.SCALE_ASPECT_FIT,103);
                }

            }

        }
        return result;
}
public int playScreen(String peerId, Object renderer){
        XLog.i("playScreen peerId = " + peerId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        int result = 0;
        if (_status != 6){
            result = 2;
        }else {

            if (peerId == null || peerId.isEmpty() || renderer == null  || !(renderer instanceof VideoRenderer.Callbacks)){
                result = 3;
            }else {

                String streamId = peerId + ":screen";

                if (!completedStream.containsKey(streamId) || mediaEngine == null) {
                    result = 3;
                } else {
                    Stream st = completedStream.get(streamId);
                    XLog.i("playscreen==muteStream", TAG, 0);
                    muteStream(st,false,false);
                    mediaEngine.attachRendererToPeer(renderer, streamId,RendererCommon.ScalingType.SCALE_ASPECT_FIT,102);
                }

            }

        }
        return result;
}
public int playFile(String peerId, Object renderer){
        XLog.i("playFile peerId = " + peerId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        int result = 0;
        if (_status != 6){
            result = 2;
        }else {

            if (peerId == null || peerId.isEmpty() || renderer == null  || !(renderer instanceof VideoRenderer.Callbacks)){
                result = 3;
            }else {

                String streamId = peerId + ":file";

                if (!completedStream.containsKey(streamId) || mediaEngine == null) {
                    result = 3;
                } else {
                    Stream st = completedStream.get(streamId);
                    XLog.i("playfile==muteStream", TAG, 0);
                    muteStream(st,false,false);
                    mediaEngine.attachRendererToPeer(renderer, streamId,RendererCommon.ScalingType.SCALE_ASPECT_FIT,101);
                }

            }

        }
        return result;
}
/**
 * Mutes audio and video if the stream is known. The renderer is detached even when the stream is
 * not in completedStream.
 */
public int unPlayScreen(String peerId){
        XLog.i("unPlayScreen peerId = " + peerId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        int result = 0;
        if (_status != 6){
            result = 2;
        }else {

            if (peerId == null || peerId.isEmpty()){
                result = 3;
            }else {

                String streamId = peerId + ":screen";

                if (completedStream.containsKey(streamId)) {
                    Stream st = completedStream.get(streamId);
                    XLog.i("unplayscreen==muteStream", TAG, 0);
                    muteStream(st,true,true);
                }

                if (mediaEngine != null) {
                    mediaEngine.detachRendererFromPeer(streamId);
                }
            }

        }
        return result;
}
public int unPlayFile(String peerId){
        XLog.i("unPlayFile peerId = " + peerId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        int result = 0;
        if (_status != 6){
            result = 2;
        }else {

            if (peerId == null || peerId.isEmpty()){
                result = 3;
            }else {

                String streamId = peerId + ":file";

                if (completedStream.containsKey(streamId)) {
                    Stream st = completedStream.get(streamId);
                    XLog.i("unplayfile==muteStream", TAG, 0);
                    muteStream(st,true,true);
                }

                if (mediaEngine != null) {
                    mediaEngine.detachRendererFromPeer(streamId);
                }
            }

        }
        return result;
}
public int unPlayMedia(String peerId){
        XLog.i("unPlayMedia peerId = " + peerId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        int result = 0;
        if (_status != 6){
            result = 2;
        }else {

            if (peerId == null || peerId.isEmpty()){
                result = 3;
            }else {

                String streamId = peerId + ":media";

                if (completedStream.containsKey(streamId)) {
                    Stream st = completedStream.get(streamId);

                    XLog.i("unplaymedia==muteStream", TAG, 0);
                    muteStream(st,true,true);

                }

                if (mediaEngine != null) {
                    mediaEngine.detachRendererFromPeer(streamId);
                }
            }

        }
        return result;
}


/**
 * st must not be null. The local flags always change. A signaling update is sent only when the
 * stream's extension id is itself a key in completedStream, and signal must then be set.
 */
private void muteStream(Stream st,boolean muteVideo,boolean muteAudio){
    XLog.i("muteStream streamId = " + st.getStreamId() + "extensionId="+ st.getExtensionId() + " muteVideo = " + muteVideo +" muteAudio = " + muteAudio, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
    st.setMuteAudio(muteAudio);
    st.setMuteVideo(muteVideo);
    if (completedStream.containsKey(st.getExtensionId())){

        JSONObject jsmsg = new JSONObject();
        JSONObject js = new JSONObject();
        JSONObject jsconfig = new JSONObject();
        JSONObject jsmute = new JSONObject();
        // The message is
        // {"streamId":id,"msg":{"type":"updatestream","config":{"muteStream":{"video":v,"audio":a}}}}.
        // A JSON failure is only printed, and whatever was built is still sent.
        try {
            js.put("streamId",st.getStreamId());
            jsmsg.put("type","updatestream");
            jsmute.put("video",muteVideo);
            jsmute.put("audio",muteAudio);
            jsconfig.put("muteStream",jsmute);
            jsmsg.put("config",jsconfig);
            js.put("msg",jsmsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        signal.sendMessage("signaling_message",null,js);
    }
}


    /**
     * Only allowed when _status is 6. An empty id returns 3, and your own id returns -1.
     */
    public int playAudio(String peerId){
        XLog.i("playAudio peerId = " + peerId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        int result = 0;

        if (_status != 6){
            result = 2;
        }else {
            if (peerId == null || peerId.isEmpty()){
                result = 3;
            } else if (peerId.equals(myself.peerId)){
                XLog.i("playAudio can not play self audio", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                result = -1;
            }else {

                String streamId = peerId;
                String extentionId = "";

                if (roomUsers.containsKey(peerId)){
                    RoomUser usr = roomUsers.get(peerId);
                    extentionId = (String) usr.properties.get("tk_maincamera");
                }

                // The main camera id and the small flag both extend the id. For example, "p1" with
                // camera "c1" on a small stream gives "p1:c1:tksmall".
                if (!TextUtils.isEmpty(extentionId)) {
                    streamId = streamId + ":"+ extentionId;
                }


                RoomUser usr = getUser(peerId);
                if (usr != null && usr.isSmall(peerId)){
                    streamId = streamId+ ":tksmall";
                }


                // The stream must be in streamidToConnectionid, or the call returns 3. The mute
                // update is sent only if the stream is also in completedStream, and the video flag
                // is kept.
                if (streamidToConnectionid.containsKey(streamId)){
                    Stream st = streamidToConnectionid.get(streamId);

                    if (completedStream.containsKey(streamId)) {
                        XLog.i("playaudio==muteStream", TAG, 0);
                        muteStream(st,st.isMuteVideo(),false);
                    }

                    mediaEngine.playAudio(streamId);
                }else {
                    result = 3;
                }

            }
        }
        return result;
}

}
