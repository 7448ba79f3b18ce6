package com.velmeren.room;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import com.velmeren.media.TKMediaEngine;
import com.velmeren.signaling.RoomListener;
import com.velmeren.signaling.SignalConnection;
import com.velmeren.utils.AppRTCUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import thirdpatry.elvishew.xlog.XLog;

public class TKRoomManagerImpl implements TKMediaEngine.Observer, NetBroadcastReceiver.NetEvevt, RoomListener, TKNotificationCenter.NotificationCenterDelegate {
    public static String SDKVERSION = "3.2.17";
    public static int version = 4;
    private static String TAG = "TKRoomManagerImpl";
    private static volatile Context ApplicationContext = null;
    private static boolean _ut = false;
    private static RoomUser myself = new RoomUser();
    private static JSONObject roomProperties = null;

    public static String recordFilePath = "";
    private TKRoomManagerObserver roomManagerObserver;
    private SignalConnection signal;
    private String roomId;
    private int roomType;
    int roomVideoW;
    int roomVideoH;   //房间分辨率参数

    int roomVideoFps;
    int screenHeight; // 分享高度
    private static int tk_max_reconnect_count = -1;  // 视频最大重发次数(重连次数)
    private static boolean tk_hasWhiteboard = true;
    private static int tk_videocodec = -1;

    private TKMediaEngine mediaEngine;

    private int videoCodec;

    private boolean roomMsglistok;

    private List<Object> roomEarlyMegs;

    private AppRTCAudioManager audioManager = null;

    private ConcurrentHashMap<String, RoomUser> roomUsers;

    private int _status;

    private int mediaStatus;

    private HashMap<String, String> publishStream;              //  标识发布的流 connectionId -> type

    private HashMap<String, String> publishStreamConnectionToStreamId;    //  保存localconnectionid和streamid映射

    private HashMap<String, Stream> completedStream;             //  完整的stream

    private HashMap<String, Stream> streamidToConnectionid;  //保存streamid和connectionid映射


    private int publishCount;                                  // 发布视频次数 标识服务器是否视频满
    private String defaultServerName;
    private String selfIp;
    private boolean isNeedReconnect;
    private boolean enableDual;
    private int isAudioOnlyRoom;
    private Map<String, Object> attributes;
    private Intent screenIntent;
    private HashSet<String> audioPlaySet;

    private boolean isLeaveRoom;

    private int publishTime;         // 发布视频流超时 单位:秒

    private long duration; //进入房间的时间

    HashMap<Integer, MediaPlayer> mediaPlayers;
    HashMap<Integer, Timer> playerTimers;

    private void onUserLeft(final Object[] args) {
        String id = String.valueOf(args[0]);

        XLog.i("participantLeft " + id, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (roomUsers.containsKey(id)) {
            RoomUser user = roomUsers.get(id);
            if (null != user) {


                for (String key : user.properties.keySet()) {
                    if (key.startsWith("publishstate")) {
                        if (roomManagerObserver != null) {

                            // Every publishstate value must be an Integer, or this cast throws.
                            int state = (int) user.properties.get(key);

                            // Audio is reported off for every publishstate key that includes
                            // audio, whatever camera it belongs to.
                            if (state == RoomUser.PUBLISH_STATE_AUDIOONLY || state == RoomUser.PUBLISH_STATE_BOTH) {
                                user.audioPublished = 0;
                                roomManagerObserver.onUserAudioStatus(user.peerId, 0);
                            }


                            // The ":tksmall" suffix marks the low-resolution dual stream;
                            // stripping it reports the small stream under the same camera as its
                            // main stream.
                            key = key.replace(":tksmall", "");

                            // A key with a colon is a per-camera state such as
                            // "publishstate:<cameraId>", and only then is the video status
                            // reported with a camera id. The plain "publishstate" key also clears
                            // videoPublished.
                            if (key.indexOf(":") != -1) {
                                String[] temp = key.split(":");
                                String cameraId = "";


                                if (temp.length > 1) {
                                    cameraId = temp[1];
                                } else {
                                    XLog.i("onUserLeft key = " + key, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                }

                                if (state == RoomUser.PUBLISH_STATE_VIDEOONLY || state == RoomUser.PUBLISH_STATE_BOTH) {
                                    roomManagerObserver.onUserVideoStatus(user.peerId, 0, cameraId);
                                }
                            } else {
                                if (state == RoomUser.PUBLISH_STATE_VIDEOONLY || state == RoomUser.PUBLISH_STATE_BOTH) {
                                    user.videoPublished = 0;
                                    roomManagerObserver.onUserVideoStatus(user.peerId, 0);
                                }
                            }
                        }
                    }
                }

                if (mediaEngine != null) {
                    mediaEngine.deleteConnection(user.peerId);
                }
            }



            if (tk_hasWhiteboard) {
                TKNotificationCenter.getInstance().postNotificationName(1007, user, id);
            }


            // While recordFilePath is set, departed users stay in roomUsers; they are removed only
            // when no record file is in use.
            if (TextUtils.isEmpty(recordFilePath)) {
                roomUsers.remove(id);
            }
            if (roomManagerObserver != null) {
                roomManagerObserver.onUserLeft(user);
            }
        }
    }


    private void step4Join() {
        // The status is raised to 5 before sending, so repeated calls from checkCurrentStatus send
        // joinRoom only once per connection.
        if (_status < 5) {
            setStatus(5);

            ConcurrentHashMap<String, Object> properties;

            // Reuses myself.properties when present, so the values written below also change
            // myself's own map.
            if (myself.properties != null) {
                properties = myself.properties;
            } else {
                properties = new ConcurrentHashMap<>();
            }


            properties.put("hasaudio", myself.hasAudio);
            properties.put("hasvideo", myself.hasVideo);
            properties.put("role", myself.role);
            properties.put("nickname", myself.nickName);
            properties.put("publishstate", myself.publishState);
            properties.put("disablevideo", myself.disablevideo);
            properties.put("disableaudio", myself.disableaudio);
            properties.put("isInBackGround", false);
            properties.put("roomtype", roomType);

            // Only roles 0 and 1 may draw on joining.
            myself.canDraw = myself.role < 2;
            properties.put("candraw", myself.canDraw);
            properties.put("tk_ip", selfIp);
            properties.put("udpstate", 1);
            myself.properties = properties;

            HashMap<String, Object> namedParameters = new HashMap<>();
            namedParameters.put("userId", myself.peerId);
            namedParameters.put("roomId", roomId);
            namedParameters.put("version", version);

            try {
                // A missing or zero maxvideo falls back to 7 videos.
                if (roomProperties != null && roomProperties.optInt("maxvideo") != 0) {
                    namedParameters.put("maxVideo", roomProperties.optInt("maxvideo"));
                } else {
                    namedParameters.put("maxVideo", 7);
                }


                namedParameters.put("videofps", roomVideoFps);
                namedParameters.put("videowidth", getRoomVideoW());
                namedParameters.put("videoheight", getRoomVideoH());

                if (recordFilePath != null && !recordFilePath.isEmpty()) {

                    namedParameters.put("recordfilepath", recordFilePath);
                }

                namedParameters.put("vcodec", videoCodec);

                if (roomProperties != null && myself.properties != null && myself.properties.containsKey("servername")) {
                    roomProperties.put("servername", myself.properties.get("servername"));
                }


                if (roomProperties != null) {
                    namedParameters.put("recordingSinceTeacherJoined", getChairmanConfigure(139));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            namedParameters.put("properties", properties);


            JSONObject js = new JSONObject(namedParameters);
            XLog.i("emit_joinroom=" + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

            signal.sendMessage("joinRoom", js, js);

        }
    }

    private void ackJoinRoom(final Object[] args) {
        final int errorCode = (int) args[0];
        XLog.i("joinRoom_Ack errorCode = " + errorCode, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (errorCode != 0) {
            String errorDes = (String) args[1];
            XLog.e(errorDes, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        } else {

            XLog.i("Successfully connected to the room!", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

            final JSONObject jsobj = (JSONObject) args[1];
            final JSONObject finalJsobj = jsobj;

            // Resets the message-list flags before the UI-thread work that merges and replays the
            // room's message list.
            roomMsglistok = false;
            roomEarlyMegs = null;
            RunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // The audio manager is created only when _ut is false.
                    if (!_ut) {
                        audioManager = AppRTCAudioManager.create(ApplicationContext);

                        XLog.i("Starting the audio manager...", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

                        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
                            // This method will be called each time the number of available audio
                            // devices has changed.
                            @Override
                            public void onAudioDeviceChanged(
                                    AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                                XLog.i("onAudioManagerDevicesChanged: " + availableAudioDevices + ", "
                                        + "selected: " + audioDevice, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                        });
                    }

                    setStatus(6);


                    for (int i = 0; i < finalJsobj.optJSONArray("userlist").length(); i++) {
                        JSONObject user = finalJsobj.optJSONArray("userlist").optJSONObject(i);
                        RoomUser roomUser = new RoomUser(user);
                        roomUsers.put(roomUser.peerId, roomUser);

                        if (roomManagerObserver != null) {
                            roomManagerObserver.onUserJoined(roomUser, true);
                        }
                    }

                    JSONArray jsStreams = finalJsobj.optJSONObject("roominfo").optJSONArray("streams");
                    for (int i = 0; i < jsStreams.length(); i++) {
                        JSONObject jsstream = jsStreams.optJSONObject(i);

                        Stream stream = new Stream(jsstream);
                        // Streams are indexed by extension id before subscribing, so the lookup
                        // exists when the subscription is set up.
                        streamidToConnectionid.put(stream.getExtensionId(), stream);

                        if (jsstream != null) {
                            subscribeFromPeer(jsstream);
                        }
                    }


                    JSONObject messages = finalJsobj.optJSONObject("msglist");
                    List list;
                    // Anything already in roomEarlyMegs is merged with the server msglist and
                    // sorted together with it.
                    if (roomEarlyMegs != null) {
                        list = roomEarlyMegs;
                    } else {
                        list = new ArrayList<Object>();
                    }

                    roomMsglistok = true;
                    roomEarlyMegs = null;


                    Iterator<String> iterator = messages.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        try {
                            Map<String, Object> map = AppRTCUtils.jsonToMap(messages.optJSONObject(key));
                            list.add(map);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Messages are replayed in ascending "seq" order whatever order the JSON keys
                    // come back in.
                    Collections.sort(list, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            Integer it1 = optInt((Map<String, Object>) o1, "seq");
                            Integer it2 = optInt((Map<String, Object>) o2, "seq");
                            return it1.compareTo(it2);
                        }
                    });

                    List final_list = list;
                    if (tk_hasWhiteboard) {
                        TKNotificationCenter.getInstance().postNotificationName(1005, finalJsobj.optJSONArray("userlist"), final_list, finalJsobj);
                    }

                    //将设备信息上传至服务器
                    sendDeviceInfo(roomProperties.optString("companyid"), roomId);

                    if (roomManagerObserver != null) {
                        //设置自己的servername
                        changeUserProperty(myself.peerId, "__all", "servername", defaultServerName);

                        // An audio-only mode of 1 publishes the OnlyAudioRoom message unless it is
                        // already in msglist. Mode 2 deletes it.
                        if (!messages.has("OnlyAudioRoom") && isAudioOnlyRoom == 1) {
                            pubMsg("OnlyAudioRoom", "OnlyAudioRoom", "__all", new HashMap<String, Object>(), true, null, null);
                        } else if (isAudioOnlyRoom == 2) {
                            delMsg("OnlyAudioRoom", "OnlyAudioRoom", "__all", new HashMap<String, Object>());
                        }
                        duration = System.currentTimeMillis();
                        // 921600 is 1280 × 720, so rooms configured below 720p turn dual streaming
                        // off even when enableDual was requested.
                        if ((roomVideoW * roomVideoH < 921600) && enableDual) {
                            enableDualStream(false);
                        }

                        roomManagerObserver.onRoomJoined();
                    }

                    // Stored messages are replayed only after onRoomJoined, so observers handle
                    // them with the room already marked joined.
                    for (Object message : final_list) {
                        if (message instanceof Map) {
                            onRemoteMessage(true, true, (Map<String, Object>) message, null);
                        }
                    }

                    if (roomManagerObserver != null) {
                        roomManagerObserver.onInfo(1506, "enter room finish");
                    }
                }

            });
        }
    }


    public String getVersion() {
        return SDKVERSION;
    }

    private void checkCurrentStatus() {
        // Join is sent only when signaling has reached 4 and media has reached 2.
        if (_status == 4 && mediaStatus == 2) {
            step4Join();
        } else if (_status == 8) {
            if (mediaStatus == 0) {
                setStatus(0);  // auto exit room
            }
        }
    }

    private void setStatus(int newStatus) {
        _status = newStatus;
        if (_status == 6) {

            // Entering status 6 adds the local user to roomUsers. A nonzero publish state
            // republishes the camera stream.
            roomUsers.put(myself.peerId, myself);

            if (myself.publishState > 0) {           // 初始化自己的发布状态
                publishStream(myself.peerId, "video");

                checkDevice(myself.publishState);
            }


        } else if (_status == 8) {
            if (mediaEngine != null) {
                mediaEngine.closeAllConnection();

                // Leaving jumps straight to status 0 before the cleanup below runs. By the time
                // checkCurrentStatus is reached, _status is no longer 8, so it does not leave a
                // second time.
                if (isLeaveRoom) {
                    tk_max_reconnect_count = -1;
                    setStatus(0);
                } else {
                    // The reconnect starts before the maps below are cleared, so step3Connect must
                    // not rely on the old stream or user state.
                    if (isNeedReconnect) {
                        step3Connect();
                    }
                }
            }
            screenIntent = null;
            isAudioOnlyRoom = 0;
            streamidToConnectionid.clear();
            completedStream.clear();
            publishStream.clear();
            audioPlaySet.clear();  //清除发布流和试听

            publishCount = 0;
            isNeedReconnect = false;
            if (roomUsers != null) {
                roomUsers.clear();
            }

            //释放音频资源
            for (Integer audioid : playerTimers.keySet()) {
                playerTimers.get(audioid).cancel();
            }
            playerTimers.clear();

            for (Integer audioid : mediaPlayers.keySet()) {
                mediaPlayers.get(audioid).stop();
            }
            mediaPlayers.clear();

            // Resets the local publish state so a reconnect starts with nothing published.
            myself.publishState = RoomUser.PUBLISH_STATE_NONE;
            myself.properties.put("publishstate", RoomUser.PUBLISH_STATE_NONE);

            myself.properties.put("videoPublished", 0);
            myself.properties.put("audioPublished", 0);


            // With status 8 and media already at 0, this finishes the exit through setStatus(0).
            checkCurrentStatus();

            if (roomManagerObserver != null) {
                if (!isLeaveRoom) {
                    roomManagerObserver.onConnectionLost();
                }
            }


        } else if (_status == 0) {
            // Leaving clears publish state and drawing rights but keeps myself for the next join.
            if (myself != null) {
                myself.publishState = RoomUser.PUBLISH_STATE_NONE;
                myself.properties.put("publishstate", RoomUser.PUBLISH_STATE_NONE);

                myself.canDraw = false;
            }


            if (audioManager != null) {
                audioManager.stop();
                audioManager = null;
            }

            if (roomManagerObserver != null) {
                roomManagerObserver.onRoomLeaved();
            }
            if (tk_hasWhiteboard) {
                TKNotificationCenter.getInstance().postNotificationName(1009);
            }


        }
    }


    public void pauseLocalCamera() {
        XLog.i("pauseLocalCamera", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (mediaEngine != null) {
            // With a record file set, the local camera is never stopped or started here.
            if (TextUtils.isEmpty(recordFilePath)) {
                mediaEngine.stopLocalMedia();
            }
        }
    }

    public void resumeLocalCamera() {
        XLog.i("resumeLocalCamera", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (mediaEngine != null) {
            if (TextUtils.isEmpty(recordFilePath)) {
                mediaEngine.startLocalMedia();
            }
        }
    }

    private void setMediaStatus(int newStatus) {
        if (mediaStatus != newStatus)
            mediaStatus = newStatus;

    }

    //开始发布音频视频信息
    private int publishStream(final String connectid, final String type) {
        // Returns 2 when not in the room (status 6), 6 when this connection is already published,
        // and 0 once the publish message is sent.
        if (_status == 6) {

            if (publishStream.containsKey(connectid)) {
                return 6;

            } else {
                // The connection is marked before the message is built. A repeat call returns 6
                // even if building the JSON failed.
                publishStream.put(connectid, type);                            //  标识是否是发布的流

                String mediaType = "";
                if (TextUtils.isEmpty(type)) {
                    mediaType = "video";
                } else {
                    mediaType = type;
                }

                JSONObject js = new JSONObject();
                JSONObject jsatts = new JSONObject();
                try {

                    // A non-negative tk_videocodec overrides everything. Otherwise a height of 720
                    // or more forces codec 2, for example a 1280×720 room. Screen shares use
                    // screenHeight instead of the room height.
                    if (tk_videocodec != -1) {
                        js.put("vcodec", tk_videocodec);
                    } else {

                        if (mediaType.equals("screen")) {
                            js.put("vcodec", screenHeight >= 720 ? 2 : videoCodec);
                        } else {
                            js.put("vcodec", getRoomVideoH() >= 720 ? 2 : videoCodec);

                        }
                    }


                    // Small dual streams are flagged norecord and carry minversion.
                    if (connectid.endsWith(":tksmall")) {
                        js.put("norecord", true);
                    } else {
                        js.put("norecord", false);
                    }

                    js.put("fec", true);
                    js.put("state", "ms");
                    js.put("data", false);
                    js.put("audio", true); //音频无论如何都发布
                    js.put("video", myself.hasVideo);

                    if (mediaType.equals("screen")) {
                        js.put("screen", true);
                    }
                    js.put("minVideoBW", 0);
                    js.put("extensionId", connectid);

                    if (connectid.endsWith(":tksmall")) {
                        js.put("minversion", version);
                    }

                    jsatts.put("type", mediaType);

                    for (String key : attributes.keySet()) {
                        jsatts.put(key, attributes.get(key));
                    }

                    js.put("attributes", jsatts);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                XLog.i("publish=" + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                // The small stream is sent with a ":tksmall" media type and announced to everyone
                // but the sender through tk_enabledualstream.
                if (connectid.endsWith(":tksmall")) {

                    mediaType += ":tksmall";

                    changeUserProperty(myself.peerId, "__allExceptSender", "tk_enabledualstream", 1);
                }

                signal.sendMessage("publish", mediaType, js, null);


            }
        } else {
            return 2;
        }
        return 0;
    }


    private void ackPublishVideo(final Object[] args) {
        RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                int errorCode = (int) args[0];
                XLog.i("publish_Ack errorCode = " + errorCode, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());


                if (errorCode != 0) {
                    String errorDes = (String) args[1];
                    XLog.e(errorDes, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

                    // Error code 2 is logged only: no retry, no state change.
                    if (errorCode != 2) {


                         // When tk_max_reconnect_count is -1 there is no limit. Otherwise, once
                         // publishCount exceeds it, a failed publish is reported as error 33 and
                         // never retried.
                         if(publishCount > tk_max_reconnect_count && tk_max_reconnect_count != -1) {
                             if(roomManagerObserver != null){
                                 roomManagerObserver.onError(33, "Room video has reached the upper limit.");
                             }
                         }else {
                             final String finalConnectionId1 = myself.peerId;
                             // Handler() binds to the looper of the thread that creates it, which
                             // is the thread this RunOnUIThread runnable runs on.
                             new Handler().postDelayed(new Runnable() {
                                 @Override
                                 public void run() {

                                     // The retry unpublishes first and drops the publishStream
                                     // entry. Otherwise publishStream would return 6 and the
                                     // republish would be skipped.
                                     unpublishStream(myself.peerId, "video");
                                     if (publishStream.containsKey(myself.peerId)) {
                                         publishStream.remove(myself.peerId);
                                     }

                                     if (myself.publishState > 0) {
                                         publishStream(myself.peerId, "video");

                                         checkDevice(myself.publishState);

                                         if (roomManagerObserver != null) {

                                             roomManagerObserver.onError(31, "connectionId = " + finalConnectionId1);
                                             XLog.i("roomManagerObserver.onError publishFailed  ret=31", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

                                         }
                                     }


                                 }
                             }, publishTime * 1000);                //   需乘以1000 才是毫秒

                             // The retry delay doubles while it is under 4 seconds: 1 → 2 → 4,
                             // then stays at 4. A start of 3 goes to 6 and stops there.
                             if (publishTime < 4) {
                                 publishTime = publishTime * 2;
                             }

                             // The publish state is set to 0 right away, so others see no stream
                             // while the delayed retry is pending.
                             changeUserPublish(myself.peerId, 0);
                             if (roomManagerObserver != null) {
                                 roomManagerObserver.onInfo(1503, "sdk change publishstate");
                             }
                         }
                    }


                } else {


                    // The server returns the stream id as a long; it is stored as a string against
                    // the local peer id.
                    String localStreamId = "" + ((long) args[1]);
                    publishStreamConnectionToStreamId.put(myself.peerId, localStreamId);  // 保存本地的connection和streamID 映射
                    if (mediaEngine != null) {
                        if (TextUtils.isEmpty(recordFilePath)) {
                            mediaEngine.startLocalMedia();
                        }
                    }

                    if (!TextUtils.isEmpty(myself.peerId) && mediaEngine != null) {

                        // In an audio-only room (mode 1) the offer never carries video, whatever
                        // hasVideo says.
                        mediaEngine.generateOffer(myself.peerId, true, myself.hasAudio, isAudioOnlyRoom == 1 ? false : myself.hasVideo);
                    }
                }
            }
        });

    }


}
