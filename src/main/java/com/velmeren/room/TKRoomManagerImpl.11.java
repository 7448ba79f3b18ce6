package com.velmeren.room;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import com.velmeren.media.TKMediaEngine;
import com.velmeren.signaling.RoomListener;
import com.velmeren.signaling.SignalConnection;
import com.velmeren.utils.RoomMediaUtils;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.tkwebrtc.MediaCodecVideoDecoder;
import org.tkwebrtc.MediaCodecVideoEncoder;
import thirdpatry.elvishew.xlog.XLog;

/**
 * 房间主类
 */
public class TKRoomManagerImpl
        implements TKMediaEngine.Observer, NetBroadcastReceiver.NetEvevt, RoomListener, TKNotificationCenter.NotificationCenterDelegate {
    private static String TAG = "TKRoomManagerImpl";
    private static volatile Context ApplicationContext = null;
    Map<String, Object> params;
    private SignalConnection signal;
    private TKMediaEngine mediaEngine;
    private TKRoomManagerObserver roomManagerObserver;
    private static RoomUser myself = new RoomUser();//当前用户信息
    private static JSONObject roomProperties = null;

    public static String recordFilePath = "";
    private static boolean tk_hasWhiteboard = true;
    private static boolean tk_auto_close_camera = false;

    private int _status;
    private HashMap<String, String> publishStream;
    private HashMap<String, String> publishStreamConnectionToStreamId;
    private HashMap<String, Stream> completedStream;
    private HashMap<String, Stream> streamidToConnectionid;
    private boolean enableDual;
    private int isAudioOnlyRoom;
    private boolean isBigRoom;

    public void startRecordStream(final String peerid, final int convert, final StreamRecordCallBack callBack) {

        // Without a callback nothing is sent. A status other than 6 or an empty peerid answers
        // code 2.
        if (null != callBack) {
            if (_status != 6) {

                callBack.callback(2, null);
            } else {
                if (null == peerid || "".equals(peerid) || myself == null) {
                    callBack.callback(2, null);
                } else if (peerid.equals(myself.peerId) && completedStream.containsKey(peerid)) {
                    callBack.callback(2, null);

                } else if (!peerid.equals(myself.peerId) && completedStream.containsKey(peerid)) {

                    callBack.callback(2, null);

                } else {

                    final Stream stream = completedStream.get(peerid);
                    if (null != stream) {
                        JSONObject js = new JSONObject();
                        try {
                            js.put("streamId", stream.getStreamId());
                            js.put("convert", convert);

                            XLog.i("startRecordStream = " + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            signal.sendMessage("startRecordStream", callBack, js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


        }
    }

    private void ackStartRecordStream(Object[] args, StreamRecordCallBack callBack) {

        // args[0] is the result code. The path is read from args[1] only when the code is 0, and
        // null becomes "".
        int ret = ((Integer) args[0]).intValue();
        String path = "";
        if (ret == 0) {

            path = (String) args[1];
        }
        if (null == path) {
            path = "";
        }
        callBack.callback(ret, path);

    }

    public void stopRecordStream(final String peerid, final StreamRecordCallBack callBack) {

        if (null != callBack) {
            if (_status != 6) {

                callBack.callback(2, "");
            } else {
                if (null == peerid || "".equals(peerid) || myself == null) {
                    callBack.callback(2, "");
                } else if (peerid.equals(myself.peerId) && completedStream.containsKey(peerid)) {
                    callBack.callback(2, "");

                } else if (completedStream.containsKey(peerid)) {
                    callBack.callback(2, "");

                } else {

                    final Stream stream = completedStream.get(peerid);
                    if (null != stream) {
                        JSONObject js = new JSONObject();
                        try {
                            js.put("streamId", stream.getStreamId());

                            XLog.i("stopRecordStream = " + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            // No callback is handed to sendMessage here, unlike startRecordStream.
                            signal.sendMessage("stopRecordStream", null, js);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


        }
    }

    private void ackStopRecordStream(Object[] args, StreamRecordCallBack callBack) {

        // Same rules as ackStartRecordStream: the path is read only on code 0, and null becomes
        // "".
        int ret = ((Integer) args[0]).intValue();
        String path = "";
        if (ret == 0) {

            path = (String) args[1];
        }

        XLog.i("ackStopRecordStream ret = " + ret, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

        if (null == path) {
            path = "";
        }
        callBack.callback(ret, path);

    }


    public int startServerRecord(int recordtype, int convert, int layout, long expiresabs, long expires) {

        // Returns 2 unless _status is 6, otherwise 0 once the message is sent.
        if (_status != 6) {
            return 2;
        }
        Map<String, Object> params = new HashMap<>();

        // The recording settings ride in a "ClassBegin" message to everyone. stopServerRecord
        // deletes this message by the same id.
        params.put("name", "ClassBegin");
        params.put("id", "ClassBegin");
        params.put("toID", "__all");

        Map<String, Object> dataMap = new HashMap<>();

        dataMap.put("recordtype", recordtype);
        dataMap.put("convert", convert);
        dataMap.put("layout", layout);

        params.put("data", dataMap);
        // Expiry fields are sent only when positive.
        if (expiresabs > 0) {
            params.put("expiresabs", expiresabs);
        }
        if (expires > 0) {
            params.put("expires", expires);
        }

        JSONObject js = new JSONObject(params);

        XLog.i("startRecordStream" + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        signal.sendMessage("pubMsg", null, js);

        return 0;
    }


    public int stopServerRecord() {

        if (_status != 6) {
            return 2;
        }
        Map<String, Object> params = new HashMap<>();

        params.put("name", "ClassBegin");
        params.put("id", "ClassBegin");
        params.put("toID", "__all");
        params.put("data", new HashMap<>());


        JSONObject js = new JSONObject(params);

        XLog.i("stopServerRecord=" + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        // This is a delMsg for the ClassBegin id set by startServerRecord.
        signal.sendMessage("delMsg", null, js);

        return 0;
    }

    public void enableSendMyVoice(boolean isSend) {
        enableLocalAudio(isSend);
    }


    /**
     * Width and height pairs, smallest first; dealWithVideoConfig indexes this table.
     */
    private static final int[][] VIDEO_DEFINES = {
            {80, 60},
            {176, 144},
            {320, 240},
            {640, 480},
            {1280, 720},
            {1920, 1080}
    };

    int roomVideoW;
    int roomVideoH;
    int roomVideoFps;
    int roomVideoMaxbps;
    int roomScreenMaxbps;
    int screenWidth;
    int screenHeight;
    private int videoCodec;

    //处理房间配置
    void dealWithVideoConfig(int roomtype, int role, int vidoetype, int fps) {
        // Index into VIDEO_DEFINES: vidoetype is capped at 2, then shifted up one, so it maps to
        // 1..3. For example, vidoetype 5 gives 3, which is 640x480.
        int video_type = Math.min(2, vidoetype) + 1;
        if (roomtype > 0) {
            // Roles 2 and up in a room with roomtype above 0 drop one step, to at most 320x240.
            // The floor is 176x144 when maxvideo is 7 or less, otherwise 80x60. For example,
            // vidoetype 2 gives 3, then 2. This path reads roomProperties, so it must be set by
            // then.
            if (role >= 2) {
                if (roomProperties.optInt("maxvideo") <= 7)
                    video_type = Math.max(1, Math.min(2, video_type - 1));
                else
                    video_type = Math.max(0, Math.min(2, video_type - 1));
            }
        }
        roomVideoW = VIDEO_DEFINES[video_type][0];
        roomVideoH = VIDEO_DEFINES[video_type][1];

        // Frame rate is held to 10..30.
        if (fps < 10) {
            fps = 10;
        } else if (fps > 30) {
            fps = 30;
        }
        roomVideoFps = fps;
        // The bitrate budget is taken from the clamped fps before the 1080p cap below, so
        // 1920x1080 asked at 30 fps keeps the 2048 budget while running at 22 fps.
        roomVideoMaxbps = getMaxBPS(roomVideoW * roomVideoH, roomVideoFps);

        // Only exactly 1920x1080 pixels is capped to 22 fps.
        roomVideoFps = (((roomVideoW * roomVideoH == (1080 * 1920)) && (roomVideoFps > 22)) ? 22 : roomVideoFps);

        // Widths under 200 (80x60, 176x144) turn off the hardware encoder and decoder, but only
        // for the codec named by videoCodec: 0 for VP8, 2 for H.264.
        if (roomVideoW < 200) {
            if (videoCodec == 0) {
                MediaCodecVideoEncoder.disableVp8HwCodec();
                MediaCodecVideoDecoder.disableVp8HwCodec();
            }
            if (videoCodec == 2) {
                MediaCodecVideoEncoder.disableH264HwCodec();
                MediaCodecVideoDecoder.disableH264HwCodec();
            }
        }
    }

    //处理房间配置
    void dealWithVideoConfig(int width, int height, int fps) {
        // This overload takes the size as given, with no table lookup or role step-down.
        roomVideoW = width;
        roomVideoH = height;

        if (fps < 10) {
            fps = 10;
        } else if (fps > 30) {
            fps = 30;
        }
        roomVideoFps = fps;
        roomVideoMaxbps = getMaxBPS(roomVideoW * roomVideoH, roomVideoFps);

        roomVideoFps = (((roomVideoW * roomVideoH == (1080 * 1920)) && (roomVideoFps > 22)) ? 22 : roomVideoFps);

        if (roomVideoW < 200) {
            if (videoCodec == 0) {
                MediaCodecVideoEncoder.disableVp8HwCodec();
                MediaCodecVideoDecoder.disableVp8HwCodec();
            }
            if (videoCodec == 2) {
                MediaCodecVideoEncoder.disableH264HwCodec();
                MediaCodecVideoDecoder.disableH264HwCodec();
            }
        }
    }

    //处理共享配置
    void dealWithScreenConfig() {

        // ApplicationContext must be set before this runs. The shorter side is scaled down to 720
        // with aspect kept. For example, 2340x1080 becomes 1560x720, and at 20 fps that is
        // 1,123,200 pixels, giving 1536.
        final DisplayMetrics dm = ApplicationContext.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        int screenHlocler = 720;
        if (screenWidth > screenHeight) {
            if (screenHeight > screenHlocler) {
                screenWidth = (int) ((double) dm.widthPixels * ((double) screenHlocler / (double) dm.heightPixels));
                screenHeight = screenHlocler;
            }
        } else {
            if (screenWidth > screenHlocler) {
                screenHeight = (int) ((double) dm.heightPixels * ((double) screenHlocler / (double) dm.widthPixels));
                screenWidth = screenHlocler;
            }
        }
        roomScreenMaxbps = getMaxBPS(screenWidth * screenHeight, 20);
    }

    /**
     * w is a pixel count, not a width. Tiers are by area. Up to 640x480 the split is at 20 fps;
     * above that there are three bands: under 15, 15 to 20, and over 20. For example, 640x480 at
     * 15 fps gives 384. The result becomes the SDP b=AS value, read as kilobits per second.
     */
    private int getMaxBPS(int w, int fr) {
        int dw;
        if (w <= 80 * 60) {
            if (fr < 20) {
                dw = 64;
            } else {
                dw = 96;
            }
        } else if (w <= 176 * 144) {
            if (fr < 20) {
                dw = 128;
            } else {
                dw = 192;
            }
        } else if (w <= 320 * 240) {
            if (fr < 20) {
                dw = 256;
            } else {
                dw = 384;
            }
        } else if (w <= 640 * 480) {
            if (fr < 20) {
                dw = 384;
            } else {
                dw = 512;
            }
        }
        else if (w <= 1280 * 720) {
            if (fr < 15) {
                dw = 1024;
            } else if (fr >= 15 && fr <= 20) {
                dw = 1280;
            } else {
                dw = 1536;
            }
        } else {
            if (fr < 15) {
                dw = 1280;
            } else if (fr >= 15 && fr <= 20) {
                dw = 1536;
            } else {
                dw = 2048;
            }
        }
        return dw;
    }

    /**
     * Only the first b=AS line in the whole SDP is rewritten, whichever media section it is in.
     * With none, one is added right after the first m=video line. With neither, the SDP comes back
     * unchanged.
     */
    String updateBandwidthRestriction(String sdp, int bandwidth) {
        XLog.i("updated bandwidth=" + bandwidth, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        String retString = sdp;
        int pos = sdp.indexOf("b=AS:");
        if (pos != -1) {
            int pos_end = sdp.indexOf("\n", pos);
            retString = sdp.substring(0, pos) + "b=AS:" + bandwidth + "\n" +
                    sdp.substring(pos_end + 1);
        } else {
            pos = sdp.indexOf("m=video");
            if (pos != -1) {
                int pos_end = sdp.indexOf("\n", pos);
                retString = sdp.substring(0, pos_end + 1) + "b=AS:" + bandwidth + "\n" +
                        sdp.substring(pos_end + 1);
            }
        }
        return retString;
    }

    //收到用户推送消息
    private void onRemoteMessage(boolean add, final boolean inList, final Map<String, Object> message, JSONObject serverDate) {
        String id = "";
        if (message.containsKey("id")) {
            id = message.get("id").toString();
        }
        String name = "";
        if (message.containsKey("name")) {
            name = message.get("name").toString();
        }
        long recordts = toLong(message.containsKey("recordts") ? message.get("recordts") : -1);
        Object data = message.get("data");

        if (name.equals("ClassBegin")) {
            if (null != data) {


                XLog.i("onRemoteMessage data = " + data.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }
        // recordts is written into the caller's own map, and only when data is a HashMap.
        if (recordts != -1 && data != null && data instanceof HashMap) {
            HashMap temp = (HashMap) data;
            temp.put("recordts", recordts);
            data = temp;
        }
        // ts falls back to 0 when missing or not a Number.
        Number tstemp = 0;
        if (message.containsKey("ts") && message.get("ts") instanceof Number)
            tstemp = (Number) message.get("ts");

        String fromeId = "";
        if (message.containsKey("fromID"))
            fromeId = message.get("fromID").toString();

        String associatedMsgID = "";
        if (message.containsKey("associatedMsgID"))
            associatedMsgID = message.get("associatedMsgID").toString();

        String associatedUserID = "";
        if (message.containsKey("associatedUserID"))
            associatedUserID = message.get("associatedUserID").toString();

        long ts = tstemp.longValue();

        if (name.equals("OnlyAudioRoom")) {
            if (add) {
                // 1 means audio-only was switched on, and 2 means it was switched off. A message
                // from the initial list (inList) keeps an already nonzero value instead of forcing
                // 1.
                isAudioOnlyRoom = (isAudioOnlyRoom != 0 && inList) ? isAudioOnlyRoom : 1;
                // While publishing, audio-only forces state 1 and reports info 1503. A shared
                // media stream is stopped only if it carries video.
                if (myself.publishState > 0) {
                    changeUserPublish(myself.peerId, 1);
                    if (roomManagerObserver != null) {
                        roomManagerObserver.onInfo(1503, "sdk change publishstate");
                    }
                }
                if (((Stream) getStreamByType(streamidToConnectionid, "media")) != null) {
                    Stream s = (Stream) getStreamByType(streamidToConnectionid, "media");
                    if (s.isVideo()) {
                        stopShareMedia();
                    }
                }
            } else {
                isAudioOnlyRoom = 2;
                // Leaving audio-only moves a publishing user to state 3.
                if (myself.publishState > 0) {
                    changeUserPublish(myself.peerId, 3);
                    if (roomManagerObserver != null) {
                        roomManagerObserver.onInfo(1503, "sdk change publishstate");
                    }
                }
            }
            if (roomManagerObserver != null) {

                roomManagerObserver.onAudioRoomSwitch(fromeId, add);
            }
        }
        if (name.equals("BigRoom")) {
            if (add) {
                isBigRoom = true;
            } else {
                isBigRoom = false;
            }
        }
        boolean isWbMsg = false;
        if (tk_hasWhiteboard) {
            // The whiteboard notification is posted before the observer callbacks.
            TKNotificationCenter.getInstance().postNotificationName(1004, add, id, name, ts, data, inList, fromeId, associatedMsgID, associatedUserID, serverDate);
        }

        if (!isWbMsg) {
            if (null != roomManagerObserver) {
                if (add) {
                    if (null != roomManagerObserver) {
                        // Both overloads are called for each message, first without and then with
                        // serverDate, so an observer implementing both sees every message twice.
                        roomManagerObserver.onRemotePubMsg(id, name, ts, data, inList, fromeId, associatedMsgID, associatedUserID);
                        roomManagerObserver.onRemotePubMsg(id, name, ts, data, inList, fromeId, associatedMsgID, associatedUserID, serverDate);
                    }

                } else {
                    if (null != roomManagerObserver) {
                        roomManagerObserver.onRemoteDelMsg(id, name, ts, data, inList, fromeId, associatedMsgID, associatedUserID);
                        roomManagerObserver.onRemoteDelMsg(id, name, ts, data, inList, fromeId, associatedMsgID, associatedUserID, serverDate);
                    }
                }

            }

        }

    }

    /**
     * An Integer is widened and a String is parsed; bad text throws NumberFormatException.
     * Anything else is unboxed as a Long, so a Double throws ClassCastException and null throws
     * NullPointerException.
     */
    public static long toLong(Object o) {
        long temLong = 0;
        if (o instanceof Integer) {
            int tem = (int) o;
            temLong = tem;
        } else if (o instanceof String) {
            String temstr = (String) o;
            temLong = Long.valueOf(temstr);
        } else {
            temLong = (long) o;
        }

        return temLong;
    }

    //设置用户麦克、摄像头开关
    private void onChangeMyPublishState(int newState) {
        XLog.i("onChangeMyPublishState " + myself.publishState + " to " + newState, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (newState > 0) {
            if (!streamidToConnectionid.containsKey(myself.peerId)) {
                if ((newState > 1) && (newState < 4))
                    enableLocalVideo(true);
                else
                    enableLocalVideo(false);
            }

            // While a media stream is shared, audio is turned on here but decided again on the
            // next line, which wins.
            if (streamidToConnectionid.containsKey(myself.peerId)) {
                enableLocalVideo(true);
                enableLocalAudio(true);
            }

            // Audio is off for states 2 and 4 or above, or when there is no microphone.
            enableLocalAudio((newState == 2 || newState >= 4 || !myself.hasAudio) ? false : true);//纯视频 & 主讲没麦克风 --> 不发布音频
            publishStream(myself.peerId, "video");

            // The ":tksmall" dual stream is published after the main stream and unpublished before
            // it.
            if (enableDual) {
                publishStream(myself.peerId + ":tksmall", "video");
            }
        } else {
            checkDevice(newState);
            if (enableDual) {
                unpublishStream(myself.peerId + ":tksmall", "video");
            }
            unpublishStream(myself.peerId, "video");
        }
        // publishState is updated last, so the calls above still see the previous state in myself.
        myself.publishState = newState;
    }


    private void onChangeMyPublishStateOnly(int newState) {
        if (myself.publishState != newState) {
            myself.publishState = newState;
        }
    }


    private void checkDevice(int newState) {
        enableLocalAudio(((newState == 2) || (newState >= 4) || !myself.hasAudio) ? false : true);
        // Video needs state 2 or 3, a usable camera, and a room not in audio-only state 1.
        enableLocalVideo((newState > 1) && (newState < 4) && myself.hasVideo && (isAudioOnlyRoom != 1));
    }

    private boolean optBoolean(Map<String, Object> map, String key) {
        // Only a real Boolean counts; the string "true" reads as false.
        return (map.containsKey(key) && map.get(key) instanceof Boolean) ? ((Boolean) map.get(key)).booleanValue() : false;
    }

    private int optInt(Map<String, Object> map, String key) {
        // Absent keys give 0. Text that is not a plain integer, such as "1.0", throws
        // NumberFormatException.
        return map.containsKey(key) ? Integer.parseInt(map.get(key).toString()) : 0;
    }

    private String optString(Map<String, Object> map, String key) {
        return map.containsKey(key) ? map.get(key).toString() : "";
    }

    @Override
    public void onInitialize() {
        RunOnUIThread(new Runnable() {
            public void run() {
                XLog.i("onInitialize", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                // Runs only while _status is below 5. hasVideo also needs at least one camera
                // device name.
                if (_status < 5) {
                    setMediaStatus(2);
                    if (mediaEngine != null) {
                        myself.hasAudio = RoomMediaUtils.checkAudioPermission(ApplicationContext) && mediaEngine.audioAuthorized();
                        myself.hasVideo = RoomMediaUtils.isCameraUseable(ApplicationContext) && mediaEngine.videoAuthorized() && (mediaEngine.getDeviceNames().length > 0);

                        enableLocalAudio(myself.hasAudio);
                        enableLocalVideo(myself.hasVideo);

                        // Local capture starts only when no recordFilePath is set and the camera
                        // is not set to auto close.
                        if (TextUtils.isEmpty(recordFilePath) && !tk_auto_close_camera)
                            mediaEngine.startLocalMedia();

                        checkCurrentStatus();
                    }
                }
            }
        });
    }

    public static String trimSpaces(String IP) {//去掉IP字符串前后所有的空格
        // Each pass drops one character and trims. A null argument throws.
        while (IP.startsWith(" ")) {
            IP = IP.substring(1, IP.length()).trim();
        }
        while (IP.endsWith(" ")) {
            IP = IP.substring(0, IP.length() - 1).trim();
        }
        return IP;
    }

    public static boolean isIp(String IP) {
        boolean b = false;
        IP = trimSpaces(IP);
        // Only four dot-separated groups of one to three digits pass, each below 255, checked
        // after outer spaces are removed.
        if (IP.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            String s[] = IP.split("\\.");
            if (Integer.parseInt(s[0]) < 255)
                if (Integer.parseInt(s[1]) < 255)
                    if (Integer.parseInt(s[2]) < 255)
                        if (Integer.parseInt(s[3]) < 255)
                            b = true;
        }
        return b;
    }

    @Override
    public void onClose() {
        XLog.i("onClose", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

        RunOnUIThread(new Runnable() {
            public void run() {
                // Status and checkCurrentStatus run while mediaEngine is still set; it is cleared
                // afterwards.
                setMediaStatus(0);
                checkCurrentStatus();
                mediaEngine = null;
            }
        });
    }

    @Override
    public void onLocalSdpOfferGenerated(String sessionDescription, String connectionId) {
        XLog.i("onLocalSdpOfferGenerated connectionId = " + connectionId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

        // Offers are sent only when _status is 6.
        if (_status != 6) {
            return;
        }
        String connectionStreamId = null;
        // Own publish connections, except ones ending in ":media", resolve through
        // publishStreamConnectionToStreamId. Others resolve through streamidToConnectionid. With
        // no stream id, the offer is dropped.
        if (connectionId.startsWith(myself.peerId) && !connectionId.endsWith(":media"))
            connectionStreamId = publishStreamConnectionToStreamId.get(connectionId);
        else if (streamidToConnectionid.containsKey(connectionId))
            connectionStreamId = streamidToConnectionid.get(connectionId).getStreamId();
        else if (streamidToConnectionid.containsKey(connectionId))
            connectionStreamId = streamidToConnectionid.get(connectionId).getStreamId();

        if (connectionStreamId != null) {
            // Every dotted four-number value in the offer becomes 0.0.0.0. Orientation extension
            // lines are removed only when they end in CRLF.
            sessionDescription = sessionDescription
                    .replaceAll("(\\d+\\.){3}\\d+", "0.0.0.0")
                    .replaceAll("a=extmap:\\d+ urn:3gpp:video-orientation\r\n", "");

            Map<String, Object> namedParameters = new HashMap<String, Object>();
            namedParameters.put("type", "offer");
            // Only the connection named peerId + ":screen" gets the screen budget. Every other
            // stream, including the small dual stream, gets roomVideoMaxbps.
            namedParameters.put("sdp", updateBandwidthRestriction(sessionDescription, connectionId.equals(myself.peerId + ":screen") ? roomScreenMaxbps : roomVideoMaxbps));

            JSONObject jsmsg = new JSONObject();
            JSONObject js = new JSONObject();
            try {
                js.put("streamId", connectionStreamId);

                jsmsg.put("type", "offer");
                jsmsg.put("sdp", namedParameters.get("sdp"));
                js.put("msg", jsmsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            signal.sendMessage("signaling_message", null, js, null);
        }
    }

    @Override
    public void onLocalSdpAnswerGenerated(String sessionDescription, String connecionId) {
        XLog.i("onLocalSdpAnswerGenerated " + connecionId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
    }


}
