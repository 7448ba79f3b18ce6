package com.velmeren.room;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import com.velmeren.media.TKMediaEngine;
import com.velmeren.signaling.RoomListener;
import com.velmeren.utils.AsyncHttpURLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import thirdpatry.elvishew.xlog.XLog;
import thirdpatry.elvishew.xlog.printer.Printer;
import thirdpatry.elvishew.xlog.printer.RemotePrinter;

/**
 * Drives room entry in two HTTP steps, checkroom then getconfig, and retries each on error. Both
 * steps end through a ClassRoomManagerAsyncHandler. Result 0 means success, -1 means a bad or
 * missing reply, and 11 means retries ran out or the room is unknown.
 */
public class TKRoomManagerImpl implements TKMediaEngine.Observer, NetBroadcastReceiver.NetEvevt, RoomListener, TKNotificationCenter.NotificationCenterDelegate {
    private static String TAG = "TKRoomManagerImpl";

    private static volatile Context ApplicationContext = null;
    private String ClassDocServerAddr = null;
    private String ClassDocServerAddrBackup = null;
    private ArrayList<String> DocServerAddrBackupList = new ArrayList<>();
    private static boolean _ut = false;
    private ArrayList<String> serverList = new ArrayList<String>();
    private ArrayList<String> backUpServerList = new ArrayList<String>();

    private static String _host;
    private int _port;
    private String roomId;
    private String roomName;
    private int roomType;
    private String configRoomUri;
    private String roomIp;
    private String testIp;
    private int testPort;
    private boolean isLeaveRoom;
    private String selfIp;
    private int audioBitrate;
    public static String recordFilePath = "";

    private int videoCodec;
    private String testSpeedData;
    private boolean isFirstArrive;
    private static RoomUser myself = new RoomUser();
    private static JSONObject roomProperties = null;

    /**
     * -1 means retry forever. Any other value caps the checkroom and getconfig retry counts.
     */
    private static int tk_max_reconnect_count = -1;
    private static boolean tk_user_secure_socket = true;
    private static boolean tk_hasWhiteboard = true;

    private String country;
    private String region;
    private String city;
    private String isp;
    private String perators;

    // 状态常量
    private final static int kStatusInited = 0;                         // TKRoom当前已创建状态
    private final static int kStatusCheckRoom = 1;                      // TKRoom当前执行checkRoom
    private final static int kStatusGetConfig = 2;                      // TKRoom当前执行getConfig

    private int _status = kStatusInited;
    private int checkRoomDelay;
    Handler checkRoomHandler;
    private Runnable checkRoomRunnable;
    private int getConfigDelay;
    Handler getConfigHandler;
    private Runnable getConfigRunnable;

    interface ClassRoomManagerAsyncHandler {
        void onComplete(int nRet, Object b);
    }

    private void step1Checkroom(final String host, final int port, final Map<String, Object> params, final ClassRoomManagerAsyncHandler onComplete) {
        setStatus(kStatusCheckRoom);

        final String url = getHttpOrHttps() + host + ":" + port + "/ClientAPI/checkroom";

        ckHost = host;
        ckPort = port;
        this.params = params;
        ckOnComplete = onComplete;

        // In test mode, fixed values are set and the handler is called at once, with no request.
        if (_ut) {

            roomId = "androidut";
            roomName = "androidut";
            roomType = 0;
            myself.role = 0;
            myself.peerId = "123";
            onComplete.onComplete(0, null);
        } else {

            // Builds "k1=v1&k2=v2" in the map's iteration order. An empty map sends an empty body.
            String q = "";
            boolean first = true;

            for (String key : params.keySet()) {
                if (first)
                    first = false;
                else
                    q += "&";
                q += (key + "=" + params.get(key));
            }

            AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("POST", url, q, new AsyncHttpURLConnection.AsyncHttpEvents() {
                @Override
                public void onHttpError(final String errorMessage) {
                    RunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // The status goes back to inited even when the room is being left, so
                            // a new call can start cleanly.
                            _status = kStatusInited;

                            if (isLeaveRoom) {
                                return;
                            }

                            // With a cap of 3, retries wait 1 s, 2 s and 3 s. The fourth error
                            // reports 11 and resets the counter, so the next call starts again at
                            // 1 s.
                            if (checkRoomDelay >= tk_max_reconnect_count && tk_max_reconnect_count != -1) {
                                onComplete.onComplete(11, errorMessage);

                                checkRoomHandler.removeCallbacks(checkRoomRunnable);
                                checkRoomDelay = 0;
                            } else {
                                checkRoomDelay++;

                                checkRoomHandler.postDelayed(checkRoomRunnable = new Runnable() {

                                    public void run() {
                                        // Retries rewrite the static _host. Later remote-log setup
                                        // and speed tests use this value, not the host first
                                        // passed in.
                                        _host = host;
                                        // Every retry goes to the host with its first label
                                        // swapped for "global", e.g. "a.b.c" becomes "global.b.c".
                                        // The host must contain a dot; otherwise indexOf returns
                                        // -1 and substring throws.
                                        if (!_host.substring(0, _host.indexOf(".")).equals("global")) {
                                            _host = "global" + host.substring(host.indexOf('.'));
                                        }
                                        step1Checkroom(_host, port, params, onComplete);
                                    }

                                }, checkRoomDelay * 1000);
                            }
                        }
                    });
                }

                @Override
                public void onHttpComplete(final String response) {
                    // This runs on the HTTP callback thread. The counter resets and the leave
                    // check happens before posting to the UI thread.
                    checkRoomDelay = 0;

                    if (isLeaveRoom) {
                        _status = kStatusInited;
                        return;
                    }

                    RunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            int nRet;

                            try {
                                JSONObject response_json = new JSONObject(response);
                                nRet = response_json.getInt("result");
                                if (nRet == 0) {
                                    JSONObject room = response_json.getJSONObject("room");
                                    // A reply with result 0 but no serial is reported as -1.
                                    if (room.isNull("serial")) {
                                        nRet = -1;
                                    } else {
                                        roomProperties = room;
                                        roomName = room.getString("roomname");
                                        roomType = (room.optInt("roomtype"));
                                        myself.role = (response_json.optInt("roomrole"));
                                        // Roles 0 and 1 may draw; role 2 and above may not.
                                        myself.canDraw = myself.role >= 2 ? false : true;
                                        myself.nickName = (response_json.optString("nickname"));
                                        String peerId = response_json.optString("thirdid");
                                        // An empty thirdid or "0" counts as absent. Then an
                                        // earlier peerId is kept, and a new UUID is made only if
                                        // there is none.
                                        if (peerId != null && !peerId.isEmpty() && !peerId.equals("0")) {
                                            myself.peerId = (peerId);
                                        } else if (myself.peerId == null || myself.peerId.isEmpty()) {
                                            myself.peerId = UUID.randomUUID().toString();
                                        }

                                        // Writes the resolved peerId back so notification 1002
                                        // carries the same id this client uses.
                                        if (response_json.has("thirdid")) {
                                            response_json.put("thirdid", myself.peerId);
                                        }

                                        if (tk_hasWhiteboard) {
                                            TKNotificationCenter.getInstance().postNotificationName(1002, response_json);
                                        }

                                        // In playback, the id becomes
                                        // "<serial>_<peerId>:playback". It relies on peerId being
                                        // resolved above.
                                        if (recordFilePath != null && !recordFilePath.isEmpty()) {
                                            roomId = room.getString("serial") + "_" + myself.peerId + ":playback";
                                        } else {
                                            roomId = room.getString("serial");
                                        }

                                        videoCodec = room.optInt("vcodec");
                                        // If either dimension is missing or zero, the video size
                                        // comes from room type, role and video type instead.
                                        if (room.optInt("videowidth") == 0 || room.optInt("videoheight") == 0) {
                                            dealWithVideoConfig(roomType, myself.role, room.optInt("videotype"), room.optInt("videoframerate"));
                                        } else {
                                            dealWithVideoConfig(room.optInt("videowidth"), room.optInt("videoheight"), room.optInt("videoframerate"));
                                        }

                                        dealWithScreenConfig();
                                        audioBitrate = room.optInt("audioBitrate");
                                        // Remote logging needs peerId, roomId and _host, so it
                                        // must run after they are set.
                                        RemotePrinter.setValue(ApplicationContext, myself.peerId, roomId, _host);
                                        Printer p = RemotePrinter.getInstance();
                                        XLog.addPrinters(p);
                                        RemotePrinter.getInstance().startUpLoadLogTimer();
                                        // 初始化远程日志

                                    }
                                }
                                // Called once per reply, with the server's result code or -1.
                                onComplete.onComplete(nRet, null);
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

    // server list
    private void step2GetConfig(final String host, final int port, final boolean isTestSpeed, final int restrict, final ClassRoomManagerAsyncHandler onComplete) {
        setStatus(kStatusGetConfig);
        figHost = host;
        figPort = port;
        this.isTestSpeed = isTestSpeed;
        figOnComplete = onComplete;

        // checkroom must have set roomId first; otherwise this reports 11 at once.
        if (roomId == null) {
            onComplete.onComplete(11, null);
        } else if (_ut) {
            roomIp = "123.456.789.012";
            onComplete.onComplete(0, null);
        } else {
            final String url_fig = getHttpOrHttps() + host + ":" + port + "/ClientAPI/getconfig";
            XLog.i("step2GetConfig url+***+serial=" + url_fig + "***" + roomId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("POST", url_fig, "serial=" + roomId + "&selfip=" + selfIp + "&restrict=" + restrict, new AsyncHttpURLConnection.AsyncHttpEvents() {
                @Override
                public void onHttpError(final String errorMessage) {
                    RunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            XLog.i("step2GetConfig errormsg = " + errorMessage, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

                            if (isLeaveRoom) {
                                return;
                            }
                            if (getConfigDelay >= tk_max_reconnect_count && tk_max_reconnect_count != -1) {
                                onComplete.onComplete(11, errorMessage);

                                getConfigHandler.removeCallbacks(getConfigRunnable);
                                getConfigDelay = 0;
                            } else {
                                getConfigDelay++;

                                getConfigHandler.postDelayed(getConfigRunnable = new Runnable() {

                                    public void run() {
                                        step2GetConfig(host, port, isTestSpeed, restrict, onComplete);
                                    }

                                }, getConfigDelay * 1000);
                            }
                        }
                    });
                }

                @Override
                public void onHttpComplete(final String response) {
                    getConfigDelay = 0;

                    // Unlike checkroom, leaving here does not reset the status.
                    if (isLeaveRoom) {
                        return;
                    }
                    RunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("TKTrace","afterGetConfig  ts = " + System.currentTimeMillis());
                            XLog.i("step2GetConfig success", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            JSONObject response_json = null;
                            try {
                                response_json = new JSONObject(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                onComplete.onComplete(-1, null);
                            }
                            // A set testIp skips the server list. configRoomUri is never null
                            // here, so this reports 0.
                            if (testIp != null) {
                                configRoomUri = getHttpOrHttps() + testIp + ":" + testPort;
                                onComplete.onComplete(configRoomUri != null ? 0 : -1, null);
                            } else {
                                String sighost = host;
                                if (response_json != null) {
                                    if (response_json.has("ClassDocServerAddr")) {
                                        ClassDocServerAddr = response_json.optString("ClassDocServerAddr");
                                    }
                                    JSONObject ipinfo_json = null;
                                    if (response_json != null) {
                                        if (response_json.has("ipinfo")) {
                                            String ipinfo = response_json.optString("ipinfo");
                                            if (!TextUtils.isEmpty(ipinfo) && ipinfo != null) {
                                                try {
                                                    ipinfo_json = new JSONObject(ipinfo);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                if (ipinfo_json != null) {
                                                    country = ipinfo_json.optString("country");
                                                    region = ipinfo_json.optString("area");
                                                    city = ipinfo_json.optString("city");
                                                    isp = ipinfo_json.optString("perators");
                                                    perators = ipinfo_json.optString("perators");

                                                    // Stored as "country.city.region". Carrier and isp
                                                    // both read the "perators" key.
                                                    myself.properties.put("tk_area", country + "." + city + "." + region);
                                                    myself.properties.put("tk_carrier", perators);
                                                }
                                            }
                                        }
                                    }

                                    if (response_json != null) {
                                        if (response_json.has("newcourseaddr")) {
                                            final JSONArray news = response_json.optJSONArray("newcourseaddr");
                                            JSONArray backnews = response_json.optJSONArray("backcourseaddr");
                                            if (backnews != null && backnews.length() > 0) {
                                                for (int i = 0; i < backnews.length(); i++) {
                                                    JSONObject js = backnews.optJSONObject(i);
                                                    String sigUrl = js.optString("signaladdr");
                                                    // Both lists always add 1 to signalport, e.g. 8888
                                                    // gives ":8889", whatever the socket mode.
                                                    int sigPort = js.optInt("signalport") + 1;
                                                    String sig = getHttpOrHttps() + sigUrl + ":" + sigPort;
                                                    backUpServerList.add(sig);
                                                }
                                            }
                                            // Only with two or more addresses can a speed test
                                            // pick one. Otherwise entry 0 is used, so
                                            // newcourseaddr must hold at least one object.
                                            if (news != null && news.length() > 1) {
                                                for (int i = 0; i < news.length(); i++) {
                                                    JSONObject js = news.optJSONObject(i);
                                                    String sigUrl = js.optString("signaladdr");
                                                    int sigPort = js.optInt("signalport") + 1;
                                                    String sig = getHttpOrHttps() + sigUrl + ":" + sigPort;
                                                    serverList.add(sig);
                                                }
                                                if (isTestSpeed) {
                                                    for (int i = 0; i < news.length(); i++) {
                                                        JSONObject js = news.optJSONObject(i);
                                                        testSpeed(sighost, js, onComplete);
                                                    }
                                                    // The first entry is applied now without waiting.
                                                    // isFirstArrive stays false, so the first speed-test
                                                    // reply still runs dealWithConfig and overrides
                                                    // these values.
                                                    if (!isFirstArrive) {
                                                        JSONObject js = news.optJSONObject(0);
                                                        dealWithConfig(sighost, js, onComplete);
                                                        if (tk_hasWhiteboard) {
                                                            TKNotificationCenter.getInstance().postNotificationName(1017, DocServerAddrBackupList, ClassDocServerAddr, ClassDocServerAddrBackup, _host, _port);
                                                        }
                                                    }
                                                    // Retry the speed test every 2 s until a server has answered
                                                    final Timer speedTimer = new Timer();
                                                    speedTimer.schedule(new TimerTask() {
                                                        @Override
                                                        public void run() {
                                                            if (!isFirstArrive) {
                                                                for (int i = 0; i < news.length(); i++) {
                                                                    JSONObject js = news.optJSONObject(i);
                                                                    testSpeed(sighost, js, onComplete);
                                                                }
                                                            } else {
                                                                speedTimer.cancel();
                                                            }
                                                        }
                                                    }, 2000, 2000);
                                                } else {
                                                    JSONObject js = news.optJSONObject(0);
                                                    dealWithConfig(sighost, js, onComplete);
                                                    if (tk_hasWhiteboard) {
                                                        TKNotificationCenter.getInstance().postNotificationName(1017, DocServerAddrBackupList, ClassDocServerAddr, ClassDocServerAddrBackup, _host, _port);
                                                    }
                                                }
                                            } else {
                                                JSONObject js = news.optJSONObject(0);
                                                dealWithConfig(sighost, js, onComplete);
                                                if (tk_hasWhiteboard) {
                                                    TKNotificationCenter.getInstance().postNotificationName(1017, DocServerAddrBackupList, ClassDocServerAddr, ClassDocServerAddrBackup, _host, _port);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });

                }
            });

            httpConnection.send();
        }
    }

    private void testSpeed(String sighost, JSONObject js, final ClassRoomManagerAsyncHandler onComplete) {
        // Uses the entry's webaddr, or _host if absent, on 443 or 80 by socket mode. The timestamp
        // makes each request URL distinct.
        final String url = getHttpOrHttps() + (js.has("webaddr") ? js.optString("webaddr") : _host) + ":" + (tk_user_secure_socket ? 443 : 80) + "/speed.php/ts/" + System.currentTimeMillis() + "/data/" + testSpeedData;
        final String sighost_cp = sighost;
        final JSONObject js_cp = js;
        AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("GET", url, null, new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(final String errorMessage) {
                // Each failed server reports -1 on the HTTP thread, so one round can report
                // several failures.
                onComplete.onComplete(-1, null);
            }

            @Override
            public void onHttpComplete(String response) {
                RunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first server to answer is the one used
                        if (!isFirstArrive && !isLeaveRoom) {
                            isFirstArrive = true;
                            dealWithConfig(sighost_cp, js_cp, onComplete);
                        }
                    }
                });
            }
        });
        httpConnection.send();
    }

    private void dealWithConfig(String sighost, JSONObject js, ClassRoomManagerAsyncHandler onComplete) {

        String sigUrl = js.optString("signaladdr");
        int sigPort = js.optInt("signalport");
        // e.g. signalport 8888 stays 8888 on secure sockets and becomes 8889 otherwise.
        if (!tk_user_secure_socket) {
            sigPort = sigPort + 1;
        }
        configRoomUri = getHttpOrHttps() + sigUrl + ":" + sigPort;


        String tmp = js.optString("change");
        roomIp = tmp;

        if (js.has("docaddr")) {
            ClassDocServerAddrBackup = js.optString("docaddr");
        }

        // Entries are appended and not cleared here, so repeated calls keep adding to the list.
        if (js.has("docaddr")) {
            JSONArray jss = new JSONArray();
            jss = js.optJSONArray("docaddr");
            for (int i = 0; i < jss.length(); i++) {
                DocServerAddrBackupList.add(jss.optString(i));
            }
        }

        if (js.has("webaddr")) {
            // Replaces the static _host, which later speed tests and notifications use.
            _host = js.optString("webaddr");
        }

        if (tk_hasWhiteboard) {
            TKNotificationCenter.getInstance().postNotificationName(1017, DocServerAddrBackupList, ClassDocServerAddr, ClassDocServerAddrBackup, _host, _port);
        }

        // configRoomUri is always set just above, so this reports 0.
        onComplete.onComplete(configRoomUri != null ? 0 : -1, null);
    }

    /**
     * These hold the arguments of the latest step1Checkroom and step2GetConfig calls.
     */
    String figHost;
    int figPort;
    boolean isTestSpeed;
    ClassRoomManagerAsyncHandler figOnComplete;
    String ckHost;
    int ckPort;
    Map<String, Object> params;
    ClassRoomManagerAsyncHandler ckOnComplete;

}
