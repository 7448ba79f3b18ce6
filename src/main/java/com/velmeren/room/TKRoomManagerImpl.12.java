package com.velmeren.room;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import com.velmeren.media.TKMediaEngine;
import com.velmeren.media.entity.IceState;
import com.velmeren.media.entity.RtcStats;
import com.velmeren.media.entity.TKIceCandidate;
import com.velmeren.signaling.RoomListener;
import com.velmeren.signaling.SignalConnection;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import thirdpatry.elvishew.xlog.XLog;

/**
 * Bridges media-engine callbacks to signaling messages and observer callbacks. Reconnect timers
 * and stats counters live on each instance.
 */
public class TKRoomManagerImpl implements TKMediaEngine.Observer, NetBroadcastReceiver.NetEvevt, RoomListener, TKNotificationCenter.NotificationCenterDelegate {
    private static String TAG = "TKRoomManagerImpl";
    /**
     * These are static, so every instance shares the same local user and room properties.
     */
    private static RoomUser myself = new RoomUser();
    private static JSONObject roomProperties = null;
    protected static boolean autoSubscribeAV = false;
    private SignalConnection signal;
    private TKRoomManagerObserver roomManagerObserver;
    private String roomId;
    private int _status;
    private HashMap<String, String> publishStream;
    private HashMap<String, String> publishStreamConnectionToStreamId;

    private HashMap<String, Stream> completedStream;//所有已成功播放的流
    private HashMap<String, Stream> streamidToConnectionid;

    private int publishCount;
    private boolean enableDual;
    private int sendNetTime;
    private int sendEmitTime;
    private int sendFrameBadCount;
    /**
     * Retry delays in seconds for camera, screen and small-stream publishing, each doubled until
     * it reaches at least 4.
     */
    private int publishTime;
    private int screenPublishTime;
    private int smallPublishTime;
    private ConcurrentHashMap<String, FailCountStruct> failCountMap;
    private long duration;
    int Counter;
    int emitCounter;
    int frameBadCounter;
    boolean isHurrySend;
    int HurrySendCounter;
    ConcurrentHashMap<String, TKWBStatsReport> statsMap;
    ConcurrentHashMap<String, JSONArray> frameRateBadCountMap;

    class FailCountStruct {
        String peerid;
        String streamid;
        int failCount;
    }

    /*
    ----------------------------------------------------TKMediaEngine.Observer----------------------------------------------------
    * */
    @Override
    public void onIceCandidate(final TKIceCandidate iceCandidate, final String connectionId) {
        XLog.i("onIceCandidate " + connectionId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        // Candidates are forwarded only while _status is 6; in any other state they are dropped.
        if (_status == 6) {
            String connectionStreamId = null;
            // Own published connections start with the local peerId and do not end with ":media".
            // They resolve through publishStreamConnectionToStreamId; every other connection
            // resolves through streamidToConnectionid.
            if (connectionId.startsWith(myself.peerId) && !connectionId.endsWith(":media")) {
                connectionStreamId = publishStreamConnectionToStreamId.get(connectionId);
            } else if (streamidToConnectionid.containsKey(connectionId)) {
                connectionStreamId = streamidToConnectionid.get(connectionId).getStreamId();
            } else if (streamidToConnectionid.containsKey(connectionId)) {
                connectionStreamId = streamidToConnectionid.get(connectionId).getStreamId();
            }
            // With no stream id found, no signaling message is sent.
            if (connectionStreamId != null) {
                // mask IPv4 addresses in the candidate
                String sdp = iceCandidate.sdp.replaceAll("(\\d+\\.){3}\\d+", "0.0.0.0");
                JSONObject js = new JSONObject();
                JSONObject jsmsg = new JSONObject();
                JSONObject jsCandidate = new JSONObject();
                try {
                    js.put("streamId", connectionStreamId);
                    jsmsg.put("type", "candidate");
                    // sdpMLineIndex is sent as a string, and the candidate line gets an "a="
                    // prefix.
                    jsCandidate.put("sdpMLineIndex", Integer.toString(iceCandidate.sdpMLineIndex));
                    jsCandidate.put("sdpMid", iceCandidate.sdpMid);
                    jsCandidate.put("candidate", "a=" + sdp);
                    jsmsg.put("candidate", jsCandidate);
                    js.put("msg", jsmsg);
                    signal.sendMessage("signaling_message", null, js);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onIceStatusChanged(final IceState iceConnectionState, final String connectionId) {
        RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                // _status is read when the runnable runs, not when the ICE event arrived.
                if (_status == 6) {
                    XLog.i("onIceStatusChanged " + connectionId + " " + iceConnectionState, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    String connectionStreamId = null;
                    if (connectionId.startsWith(myself.peerId) && !connectionId.endsWith(":media")) {
                        connectionStreamId = publishStreamConnectionToStreamId.get(connectionId);
                    } else if (streamidToConnectionid.containsKey(connectionId)) {
                        connectionStreamId = streamidToConnectionid.get(connectionId).getStreamId();
                    } else if (streamidToConnectionid.containsKey(connectionId)) {
                        connectionStreamId = streamidToConnectionid.get(connectionId).getStreamId();
                    }

                    if (iceConnectionState == IceState.COMPLETED) {
                        Stream stream = streamidToConnectionid.get(connectionId);
                        // Registering here is what lets onAudioVolume and onComplete find the
                        // stream; streams that never reach COMPLETED report nothing.
                        completedStream.put(connectionId, stream);
                        XLog.i("onIceStatusChanged  completedStream.streamid= " + stream + ", connectionid=" + connectionId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                        if (connectionId.equals(myself.peerId)) {
                            checkDevice(myself.publishState);
                        }

                        if (!autoSubscribeAV) {
                            JSONObject js = null;
                            JSONObject jsmsg = null;
                            JSONObject jsconfig = null;
                            JSONObject jsmutestream = null;
                            js = new JSONObject();
                            jsmsg = new JSONObject();
                            jsconfig = new JSONObject();
                            jsmutestream = new JSONObject();

                            // Returning ends the whole runnable, which is harmless because the
                            // failure handling below does not apply to COMPLETED.
                            if (connectionStreamId == null) {
                                return;
                            }

                            // This excludes every connection starting with the local peerId, so
                            // only remote streams get the unmute update.
                            if (!connectionId.equals(myself.peerId) && !connectionId.startsWith(myself.peerId) && !connectionId.endsWith(":media")) {
                                try {
                                    js.put("streamId", connectionStreamId);
                                    jsmsg.put("type", "updatestream");
                                    jsmutestream.put("video", false);
                                    jsmutestream.put("audio", false);
                                    jsconfig.put("muteStream", jsmutestream);
                                    jsmsg.put("config", jsconfig);
                                    js.put("msg", jsmsg);
                                    stream.setMuteAudio(false);
                                    stream.setMuteVideo(false);
                                    XLog.i("onIceStatusChanged==muteStream video=false audio =false ", TAG, 0);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                signal.sendMessage("signaling_message", null, js);
                            }

                        }
                    }

                    // FAILED and DISCONNECTED are handled the same way. Own failures are counted
                    // under peerId, but only once streamidToConnectionid holds that peerId. Remote
                    // failures are counted under the stream's extension id, with the connection id
                    // as streamid.
                    if ((iceConnectionState == IceState.FAILED || iceConnectionState == IceState.DISCONNECTED) && connectionId != null) {
                        if (connectionId.equals(myself.peerId)) {
                            if (failCountMap.containsKey(myself.peerId)) {
                                ++failCountMap.get(myself.peerId).failCount;
                            } else {
                                if (streamidToConnectionid.containsKey(myself.peerId)) {
                                    FailCountStruct failCountStruct = new FailCountStruct();
                                    failCountStruct.peerid = myself.peerId;
                                    failCountStruct.streamid = streamidToConnectionid.get(myself.peerId).getStreamId();
                                    failCountStruct.failCount = 1;
                                    failCountMap.put(myself.peerId, failCountStruct);
                                }
                            }
                        } else {
                            Stream stream = streamidToConnectionid.get(connectionId);
                            if (stream != null) {
                                if (failCountMap.containsKey(stream.getExtensionId())) {
                                    ++failCountMap.get(stream.getExtensionId()).failCount;
                                } else {
                                    FailCountStruct failCountStruct = new FailCountStruct();
                                    failCountStruct.peerid = stream.getExtensionId();
                                    failCountStruct.streamid = connectionId;
                                    failCountStruct.failCount = 1;
                                    failCountMap.put(stream.getExtensionId(), failCountStruct);
                                }
                            }
                        }
                        // Only the plain peerId connection retries its camera publish here. The
                        // delay is read now and doubled after the attempt. Starting from 1 the
                        // waits run 1 s, 2 s, 4 s, then stay at 4 s; starting from 3 they run 3 s,
                        // then 6 s.
                        if (connectionId.equals(myself.peerId)) {
                            final Timer t = new Timer();
                            final String finalConnectionId = connectionId;
                            // The task runs on the Timer's own thread, not the UI thread, so
                            // errors are posted back through RunOnUIThread. Cancelling the Timer
                            // after the run ends its thread, since each retry makes a new Timer.
                            t.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The old publish is always torn down first. It is published
                                    // again only if publishState is still above 0 when the timer
                                    // fires.
                                    unpublishStream(myself.peerId, "video");
                                    if (myself.publishState > 0) {
                                        publishStream(myself.peerId, "video");
                                        checkDevice(myself.publishState);
                                        final String finalConnectionId1 = finalConnectionId;
                                        RunOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (roomManagerObserver != null) {
                                                    roomManagerObserver.onError(31, "connectionId = " + finalConnectionId1);
                                                }
                                            }
                                        });
                                    }

                                    if (publishTime < 4) {
                                        publishTime = publishTime * 2;
                                    }
                                    t.cancel();
                                }
                            }, publishTime * 1000);

                            // publishCount is not changed here, so error 32 fires on every failure
                            // while the count is a multiple of 3, including 0.
                            if (publishCount % 3 == 0) {
                                final String finalConnectionId1 = connectionId;
                                RunOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (roomManagerObserver != null) {
                                            roomManagerObserver.onError(32, "connectionId = " + finalConnectionId1);
                                        }
                                    }
                                });
                            }
                        } else if (connectionId.equals(myself.peerId + ":screen")) {
                            final Timer t = new Timer();
                            final String finalConnectionId = connectionId;
                            t.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    unpublishStream(myself.peerId + ":screen", "screen");
                                    // The tk_screenstate value must be an Integer or this cast
                                    // throws. The screen is published again only when the key is
                                    // present and its value is above 0.
                                    if (myself.properties.containsKey("tk_screenstate") && (int) myself.properties.get("tk_screenstate") > 0) {
                                        publishStream(myself.peerId + ":screen", "screen");
                                        final String finalConnectionId1 = finalConnectionId;
                                        RunOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (roomManagerObserver != null) {
                                                    roomManagerObserver.onError(31, "connectionId = " + finalConnectionId1);
                                                }
                                            }
                                        });
                                    }

                                    if (screenPublishTime < 4) {
                                        screenPublishTime = screenPublishTime * 2;
                                    }
                                    t.cancel();
                                }
                            }, screenPublishTime * 1000);
                        } else if (connectionId.endsWith(":tksmall") && connectionId.startsWith(myself.peerId)) {
                            final Timer t = new Timer();
                            final String finalConnectionId = connectionId;
                            t.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // enableDual is read when the timer fires, so disabling it
                                    // during the wait skips the whole retry.
                                    if (enableDual) {
                                        unpublishStream(myself.peerId + ":tksmall", "video");

                                        if (myself.publishState > 0) {
                                            publishStream(myself.peerId + ":tksmall", "video");
                                            final String finalConnectionId1 = finalConnectionId;
                                            RunOnUIThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (roomManagerObserver != null) {
                                                        roomManagerObserver.onError(31, "connectionId = " + finalConnectionId1);
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    if (smallPublishTime < 4) {
                                        smallPublishTime = smallPublishTime * 2;
                                    }
                                    t.cancel();
                                }
                            }, smallPublishTime * 1000);
                        } else if (streamidToConnectionid.containsKey(connectionId)) {
                            final Stream stream = streamidToConnectionid.get(connectionId);
                            final String finalConnectionId = connectionId;
                            final Timer t = new Timer();
                            // The remote stream is dropped at once and subscribed again after
                            // subTime seconds. subTime belongs to each Stream and doubles until it
                            // reaches at least 4. Error 41 is raised immediately, not after the
                            // resubscribe.
                            unsubscribe(finalConnectionId);
                            t.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    subscribe(finalConnectionId);
                                    if (stream.subTime < 4) {
                                        stream.subTime = stream.subTime * 2;
                                    }
                                    t.cancel();
                                }
                            }, stream.subTime * 1000);

                            RunOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (roomManagerObserver != null) {
                                        roomManagerObserver.onError(41, "subscribe failed reconnecting connectid = " + stream.getExtensionId());
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends one ICMP echo with a 1 s reply timeout. It returns true only on exit status 0; an exec
     * failure or interruption returns false. The process is destroyed on every path.
     */
    private boolean startPing(String ip) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(new String[]{"ping", "-c", "1", "-i", "0.2", "-W", "1", ip});
            int status = p.waitFor();
            return status == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
    }

    /**
     * 网络状态判断：1.网络连接

     * @param context
     * @return
     */
    public boolean isNetworkConnected(Context context) {
        // A null context or no active network gives false. This reports availability, not an
        // established connection.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 网络状态判断：2.wifi连接
     *
     * @param context
     * @return
     */
    public boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) {
                return mWiFiNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 网络状态判断：3.移动数据连接

     * @param context
     * @return
     */
    public boolean isMobileConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mMobileNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mMobileNetworkInfo != null) {
                return mMobileNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 获取当前网络连接的类型信息

     * @param context
     * @return
     */
    public static int getConnectedType(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                return mNetworkInfo.getType();
            }
        }
        // Otherwise the result is a ConnectivityManager type constant; -1 means a null context or
        // no available active network.
        return -1;
    }

    @Override
    public void onPeerConnectionError(String msg) {
        XLog.e("onPeerConnectionError msg = " + msg, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
    }

    @Override
    public void onAudioVolume(String connectionId, int volume) {
        Stream stream = null;
        if (completedStream.containsKey(connectionId)) {
            // Volume is reported under the stream's extension id, not the connection id.
            stream = completedStream.get(connectionId);
        }
        if (stream != null && roomManagerObserver != null) {
            roomManagerObserver.onAudioVolume(stream.getExtensionId(), volume);
        }
    }

    @Override
    public void onComplete(final ArrayList<TKBaseStatsReport> strs, final String connectionId, final HashMap<String, Object> outData) {
        RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                TkAudioStatsReport audioStatsReport = new TkAudioStatsReport();
                TkVideoStatsReport videoStatsReport = new TkVideoStatsReport();
                // audioStatsReport and videoStatsReport carry over across iterations. Each entry
                // stored in statsMap pairs the latest audio and video seen so far, and the last
                // one written wins for this connection.
                for (int j = 0; j < strs.size(); j++) {
                    TKBaseStatsReport baseStatsReport = strs.get(j);
                    if (baseStatsReport instanceof TkAudioStatsReport) {
                        audioStatsReport = (TkAudioStatsReport) baseStatsReport;
                        if (roomManagerObserver != null) {
                            roomManagerObserver.onAudioStatsReport(connectionId, audioStatsReport);
                        }
                    } else {
                        // Every report that is not audio is cast to TkVideoStatsReport, so only
                        // those two types may arrive.
                        videoStatsReport = (TkVideoStatsReport) baseStatsReport;
                        Stream stream = completedStream.get(connectionId);

                        // A frame rate below 3 on a completed, unmuted stream appends one
                        // timestamp to that connection's list.
                        if (videoStatsReport.frameRate < 3 && stream != null && !stream.isMuteVideo()) {
                            JSONArray js;
                            if (frameRateBadCountMap.get(connectionId) == null) {
                                js = new JSONArray();
                                long ts = getTs();
                                js.put(ts);
                            } else {
                                js = frameRateBadCountMap.get(connectionId);
                                long ts = getTs();
                                js.put(ts);
                            }
                            frameRateBadCountMap.put(connectionId, js);
                        }

                        if (roomManagerObserver != null) {
                            roomManagerObserver.onVideoStatsReport(connectionId, videoStatsReport);
                        }
                    }
                    int anl = audioStatsReport.audio_net_level;
                    int vnl = videoStatsReport.video_net_level;
                    // A net level of 4 or more on either audio or video asks onSendNetState for an
                    // early send.
                    if (anl >= 4 || vnl >= 4) {
                        isHurrySend = true;
                    }
                    TKWBStatsReport statsReport = new TKWBStatsReport();
                    statsReport.streamId = connectionId;
                    statsReport.audioStatsReport = audioStatsReport;
                    statsReport.videoStatsReport = videoStatsReport;
                    if (outData.containsKey("audioTimestamp")) {
                        // outData values must be Double; any other type throws here.
                        statsReport.audiotimestamp = (Double) outData.get("audioTimestamp");
                    }
                    if (outData.containsKey("videoTimestamp")) {
                        statsReport.videotimestamp = (Double) outData.get("videoTimestamp");
                    }
                    statsMap.put(connectionId, statsReport);
                }
            }
        });
    }

    /**
     * Formatting and reparsing in GMT drops the milliseconds without shifting the zone, so
     * 12:00:05.734 comes back as 12:00:05.000. It returns 0 if parsing fails.
     */
    private long getTs() {
        SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dff.setTimeZone(TimeZone.getTimeZone("GMT"));// 设置时区
        String ee = dff.format(new Date());
        long ts = 0;
        try {
            ts = dff.parse(ee).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ts;
    }

    @Override
    public void onSendNetState(RtcStats rtcStats) {
        // Nothing runs until roomProperties is set, and the counters do not advance either.
        if (roomProperties != null) {
            if (roomManagerObserver != null) {
                // Only the first report after duration is set carries the elapsed milliseconds;
                // after that duration is -1. If no observer is set, duration is left as it is.
                if (duration != -1) {
                    rtcStats.duration = System.currentTimeMillis() - duration;
                }
                roomManagerObserver.onRtcStatsReport(rtcStats);

                duration = -1;
            }

            if (emitCounter == sendEmitTime) {
                emitCounter = 0;
                emitStreamStatus();
            }

            // Counters are compared before they are incremented. With sendNetTime 5, the first
            // report goes out on the 6th callback and then every 5th callback after that.
            if (Counter == sendNetTime) {
                Counter = 0;
                HurrySendCounter = 0;
                isHurrySend = false;
                String companyId = roomProperties.optString("companyid");
                float cpu = 0;
                // CPU is sampled only on SDK 25 and below; newer devices report 0.
                if (Build.VERSION.SDK_INT <= 25) {
                    cpu = getRate();
                }

                sendNetState(companyId, roomId, cpu, statsMap);

                // The map is emptied after each send, so every report holds only the stats
                // gathered since the previous one.
                statsMap.clear();
            }

            // A hurry send happens at most once between regular sends. HurrySendCounter blocks
            // repeats until the regular branch above resets both flags. Because that branch runs
            // first, a regular send clears isHurrySend before this check.
            if (HurrySendCounter == 0 && isHurrySend) {

                HurrySendCounter = HurrySendCounter + 1;
                String companyId = roomProperties.optString("companyid");
                float cpu = 0;
                if (Build.VERSION.SDK_INT <= 25) {
                    cpu = getRate();
                }

                sendNetState(companyId, roomId, cpu, statsMap);

                statsMap.clear();
            }

            if (frameBadCounter == sendFrameBadCount) {
                frameBadCounter = 0;
                // The frame-bad report is skipped when no low-frame-rate timestamps were
                // collected. The map is cleared only after a send.
                if (frameRateBadCountMap.size() > 0) {
                    sendFrameBadCount();
                    frameRateBadCountMap.clear();
                }
            }

            Counter++;
            emitCounter++;
            frameBadCounter++;
        }
    }
}
