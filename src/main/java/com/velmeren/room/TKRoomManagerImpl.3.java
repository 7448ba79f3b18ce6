package com.velmeren.room;
import android.content.Context;
import android.net.Proxy;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import com.velmeren.media.TKMediaEngine;
import com.velmeren.media.entity.TK_VIDEO_CODEC;
import com.velmeren.room.entity.TK_ROOM_TYPE;
import com.velmeren.signaling.RoomListener;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;
import org.tkwebrtc.voiceengine.WebRtcAudioManager;

import thirdpatry.elvishew.xlog.LogConfiguration;
import thirdpatry.elvishew.xlog.XLog;
import thirdpatry.elvishew.xlog.flattener.ClassicFlattener;
import thirdpatry.elvishew.xlog.printer.AndroidPrinter;
import thirdpatry.elvishew.xlog.printer.FastDateFormat;
import thirdpatry.elvishew.xlog.printer.Printer;
import thirdpatry.elvishew.xlog.printer.file.FilePrinter;
import thirdpatry.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator;

public class TKRoomManagerImpl implements TKMediaEngine.Observer, NetBroadcastReceiver.NetEvevt, RoomListener, TKNotificationCenter.NotificationCenterDelegate {

    //如果true自动订阅音视频
    protected static boolean autoSubscribeAV = false;

    private static boolean tk_audio_stereo = false;

    public static NetBroadcastReceiver.NetEvevt evevt;

    public static String VERSION = "20200226";
    public static String SDKVERSION = "3.2.17";

    public static String autoSubAV = "autoSubscribeAV";
    public static String AudioSource = "AudioSource";
    public static String max_reconnect_count = "tk_max_reconnect_count";
    public static String useSecureSocket = "tk_use_secure_socket";
    public static String encryptMediaData = "encryptMediaData";
    public static String tkHost = "tk_host";
    public static String tkPort = "tk_port";
    public static String tkRoomType = "tk_room_type";
    public static String hasWhiteboard = "hasWhiteboard";
    public static String isAutoDisconnect = "isAutoDisconnect";
    public static String isDisableAGC = "isDisableAGC";
    public static String tkVideocodec = "tk_videocodec";
    public static String tkAutoCloseCamera = "tk_auto_close_camera";
    public static String tkAudioStereo = "tk_audio_stereo";

    private static int tk_max_reconnect_count = -1;
    private static boolean tk_user_secure_socket = true;
    private static boolean tk_encrypt_media_data = false;
    private static boolean tk_is_autio_disconnect = false;
    private static boolean tk_is_disable_agc = false;
    private static String tk_host = "global.rooms.example";
    private static int tk_port = 443;
    private static TK_ROOM_TYPE tk_room_type = TK_ROOM_TYPE.TK_ROOM_ONE_TO_MANY;
    private static boolean tk_hasWhiteboard = true;
    private static int tk_videocodec = -1;
    private static boolean tk_auto_close_camera = false;

    //初始化sdk时传递的appId
    static String localAppId = "";


    private TKMediaEngine mediaEngine;

    private TKRoomManagerObserver roomManagerObserver;

    private static String _host;
    private int _port;

    private static boolean _ut = false;    //if use test,_ut = yes;else should set the applicationContext

    private static RoomUser myself = new RoomUser();

    private static String selfPeerId = "";

    Map<String,Object> params;
    private String roomUri;     //房间内部地址
    private String configRoomUri;   //房间内部地址
    private int connectTime;
    private String roomId;      //房间ID
    private int roomType;       //房间类型
    private String roomName;    //房间名称
    private Object roomFileList;//白板文件列表
    private static JSONObject roomProperties = null; //房间自定义属性
    int roomVideoW;
    int roomVideoH;
    int resultW = 0;
    int resultH = 0;
    int resultFps;
    int roomVideoFps;
    int roomVideoMaxbps;
    private String testIp;
    private int testPort;

    private int _status;
    private TKMediaFrameObserver mediaFrameObserver;
    private String defaultServerName;

    private boolean isLeaveRoom;
    private boolean isCheckRoomBack;
    private boolean isWhereBack;
    private boolean isFirstConfig;
    private boolean isGetFileListReady;
    private boolean isGetConfigReady;


    private static volatile Handler ApplicationHandler = null;
    private static volatile Context ApplicationContext = null;

    private static final Object Lock = new Object();


    private static String  TAG = "TKRoomManagerImpl";



    private static TKRoomManagerImpl Instance = null;


    public static void init(final Context applicationContext, String appId, HashMap<String, Object> params) {
        localAppId = appId;
        synchronized (Lock) {
            ApplicationHandler = new Handler(applicationContext.getMainLooper());
            ApplicationContext = applicationContext;
            if (params!=null){

                // Each option is applied only when present with the expected type. A wrong type is
                // ignored silently and the previous value stays.
                if (params.get(autoSubAV)!=null && params.get(autoSubAV) instanceof Boolean){
                    autoSubscribeAV= (boolean) params.get(autoSubAV);
                }

                if (params.get(AudioSource)!=null&&params.get(AudioSource) instanceof Integer){
                    int audioSource= (int) params.get(AudioSource);
                    TKMediaEngine.setAudioSource(audioSource);
                }

                if (params.get(max_reconnect_count)!=null&&params.get(max_reconnect_count) instanceof Integer){
                    tk_max_reconnect_count = (int) params.get(max_reconnect_count);
                }

                // The secure-socket flag is read before tk_port so that the port fallback below
                // sees the value from this call.
                if (params.get(useSecureSocket)!=null&&params.get(useSecureSocket) instanceof Boolean){
                    tk_user_secure_socket = (boolean) params.get(useSecureSocket);
                }

                if (params.get(encryptMediaData)!=null&&params.get(encryptMediaData) instanceof Boolean){
                    tk_encrypt_media_data = (boolean) params.get(encryptMediaData);
                }

                if (params.get(tkHost)!=null&&params.get(tkHost) instanceof String){
                    tk_host = (String) params.get(tkHost);
                }

                // When tkPort is absent or not an Integer, the port is reset on every init: 443
                // with secure sockets, 80 without. A port set by an earlier init is not kept. With
                // params null, tk_port keeps its current value.
                if (params.get(tkPort)!=null&&params.get(tkPort) instanceof Integer){
                    tk_port = (int) params.get(tkPort);
                }else {
                    if (tk_user_secure_socket){
                        tk_port = 443;
                    }else {
                        tk_port = 80;
                    }
                }

                if (params.get(hasWhiteboard)!=null&& params.get(hasWhiteboard) instanceof Boolean){
                    tk_hasWhiteboard = (boolean) params.get(hasWhiteboard);
                }

                //是否自动断开房间
                if (params.get(isAutoDisconnect)!=null&& params.get(isAutoDisconnect) instanceof Boolean){
                    tk_is_autio_disconnect = (boolean) params.get(isAutoDisconnect);
                }

                //是否关闭声音自动增益控制
                if (params.get(isDisableAGC)!=null&& params.get(isDisableAGC) instanceof Boolean){
                    tk_is_disable_agc = (boolean) params.get(isDisableAGC);
                }


                if (params.get(tkRoomType)!=null&& params.get(tkRoomType) instanceof TK_ROOM_TYPE){
                    tk_room_type = (TK_ROOM_TYPE) params.get(tkRoomType);
                }

                if (params.get(tkVideocodec)!=null&& params.get(tkVideocodec) instanceof TK_VIDEO_CODEC){
                    tk_videocodec = ((TK_VIDEO_CODEC) params.get(tkVideocodec)).getValue();
                }

                if (params.get(tkAutoCloseCamera)!=null&& params.get(tkAutoCloseCamera) instanceof Boolean){
                    tk_auto_close_camera = (boolean) params.get(tkAutoCloseCamera);
                }

                if (params.get(tkAudioStereo)!=null&& params.get(tkAudioStereo) instanceof Boolean){
                    tk_audio_stereo = (boolean) params.get(tkAudioStereo);
                    WebRtcAudioManager.setStereoInput(tk_audio_stereo);
                }

            }
            LogInfo logInfo = new LogInfo();
            // Integer.MIN_VALUE is below every log level, so nothing is filtered out during SDK
            // start-up.
            logInfo.filter = Integer.MIN_VALUE;
            // getExternalFilesDir can return null when external storage is unavailable. In that
            // case logFilePath stays empty and initXlog falls back to a "tksdk" folder under the
            // external storage root.
            if (applicationContext.getExternalFilesDir(null) != null && applicationContext.getExternalFilesDir(null).getAbsolutePath() != null) {
                logInfo.logFilePath = new File(applicationContext.getExternalFilesDir(null).getAbsolutePath(), "tksdk").getPath();
            }
            logInfo.isOutPutLogcat = true;
            initXlog(logInfo);
            XLog.i("TKRoomManagerImpl: " + SDKVERSION + ", " +
                    "Android SDK: " + Build.VERSION.SDK_INT + ", " +
                    "Release: " + Build.VERSION.RELEASE + ", " +
                    "Brand: " + Build.BRAND + ", " +
                    "Device: " + Build.DEVICE + ", " +
                    "Id: " + Build.ID + ", " +
                    "Hardware: " + Build.HARDWARE + ", " +
                    "Manufacturer: " + Build.MANUFACTURER + ", " +
                    "Model: " + Build.MODEL + ", " +
                    "Product: " + Build.PRODUCT, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }

        // A new peer id is generated on every init. joinRoom copies it into myself.peerId, so
        // rejoining without another init reuses the same id.
        selfPeerId = UUID.randomUUID().toString();
        // Media set-up is posted to the main thread, and skipped entirely when
        // tk_auto_close_camera is set.
        RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (!tk_auto_close_camera) {
                    getInstance().step2InitMedia();
                }
            }
        });

    }

    private static void initXlog(LogInfo logInfo) {

        LogConfiguration config = new LogConfiguration.Builder()
                .logLevel(logInfo.filter)
                .tag("[tk-sdk]")
                .build();

        // The log file name is fixed when initXlog runs, for example 2020_02_26_14_03_05. Each
        // call to initXlog therefore starts writing under a new name.
        FastDateFormat fastDateFormat = FastDateFormat.getInstance("yyyy_MM_dd_HH_mm_ss", Locale.US);

        Printer androidPrinter = new AndroidPrinter();
        Printer filePrinter = new FilePrinter
                .Builder(TextUtils.isEmpty(logInfo.logFilePath) ? new File(Environment.getExternalStorageDirectory(), "tksdk").getPath() : logInfo.logFilePath)
                .fileNameGenerator(new ChangelessFileNameGenerator(fastDateFormat.format(System.currentTimeMillis())))
                .flattener(new ClassicFlattener())
                .build();
        if (logInfo.isOutPutLogcat) {
            XLog.init(config, androidPrinter, filePrinter);
        } else {
            XLog.init(config, filePrinter);
        }
    }


    /**
     * This overload always enables logcat output in addition to the file.
     */
    public static void setLoggerInfo(int filter,String logFilePath) {
        LogInfo logInfo = new LogInfo();
        logInfo.filter = filter;
        logInfo.logFilePath = logFilePath;
        logInfo.isOutPutLogcat = true;
        initXlog(logInfo);
    }
    public static void setLoggerInfo(LogInfo logInfo) {
        initXlog(logInfo);
    }


    @Deprecated
    public int setVideoProfile(int width, int height) {
        XLog.i("setVideoProfile width = " + width + "height = " + height, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

        // Profiles can only be changed in status 6. Any other status returns 2 and leaves
        // resultW/resultH untouched.
        if (_status != 6) {
            return 2;
        }
        resultW = width;
        resultH = height;
        // Only a request larger in area than the room limit is scaled. The longer side is capped
        // at roomVideoW and the aspect ratio is kept. With the 320x320 defaults, 640x480 becomes
        // 320x240.
        if (width * height > roomVideoW * roomVideoH) {
            if (width > height) {
                if (width >= roomVideoW) {
                    resultW = roomVideoW;
                    resultH = (int) (roomVideoW * ((double) height / (double) width));
                }
            } else {
                if (height >= roomVideoW) {
                    resultH = roomVideoW;
                    resultW = (int) (roomVideoW * ((double) width / (double) height));
                }
            }
        }
        if (mediaEngine != null) {
            mediaEngine.setVideoProfile(resultW, resultH, roomVideoFps);
        }
        return 0;
    }

    public int setVideoProfile(VideoProfile videoProfile) {
        XLog.i("setVideoProfile width = " + videoProfile.width + "  height = " + videoProfile.height + "  fps = " + videoProfile.maxfps, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

        if (_status != 6) {
            return 2;
        }
        resultW = videoProfile.width;
        resultH = videoProfile.height;
        if (videoProfile.width * videoProfile.height > roomVideoW * roomVideoH) {
            if (videoProfile.width > videoProfile.height) {
                if (videoProfile.width >= roomVideoW) {
                    resultW = roomVideoW;
                    resultH = (int) (roomVideoW * ((double) videoProfile.height / (double) videoProfile.width));
                }
            } else {
                if (videoProfile.height >= roomVideoW) {
                    resultH = roomVideoW;
                    resultW = (int) (roomVideoW * ((double) videoProfile.width / (double) videoProfile.height));
                }
            }
        }

        // The frame rate is clamped to the range 10..roomVideoFps. With the default 15, a maxfps
        // of 5 becomes 10 and 30 becomes 15.
        resultFps = videoProfile.maxfps < 10 ? 10 : (videoProfile.maxfps > roomVideoFps ? roomVideoFps : videoProfile.maxfps);
        if (mediaEngine != null) {
            mediaEngine.setVideoProfile(resultW, resultH, resultFps);
        }
        return 0;
    }

    /**
     * The instance is created lazily with a double check under the class lock. Every call also
     * points the static evevt hook at the singleton.
     */
    public static TKRoomManagerImpl getInstance() {
        TKRoomManagerImpl localInstace = Instance;
        if (localInstace == null) {
            synchronized (TKRoomManagerImpl.class) {
                localInstace = Instance;
                if (localInstace == null) {
                    localInstace = new TKRoomManagerImpl();
                    Instance = localInstace;
                }
            }
        }
        evevt = localInstace;
        return localInstace;
    }

    /**
     * Runs the task inline before init has created the handler, or when already on the main
     * thread. Otherwise it posts to the main looper. Holding Lock makes a post wait until a
     * concurrent init has finished.
     */
    static void RunOnUIThread(Runnable runnable) {

        if (ApplicationHandler == null || Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            synchronized (Lock) {
                if (ApplicationHandler != null) {
                    ApplicationHandler.post(runnable);
                }
            }
        }
    }

    public void setTestServer(String testIP, int testPort) {
        this.testIp = testIP;
        this.testPort = testPort;
    }

    interface ClassRoomManagerAsyncHandler {
        void onComplete(int error, Object value);
    }

    public void registerRoomObserver(TKRoomManagerObserver callBack) {
        this.roomManagerObserver = callBack;
    }

    public void registerMediaFrameObserver(TKMediaFrameObserver mfo) {
        this.mediaFrameObserver = mfo;
    }


    /**
     * A proxy counts as set only when both a host and a port are present. A missing port property
     * is treated as -1, meaning no proxy.
     */
    private boolean isWifiProxy() {
        String proxyAddress;
        int proxyPort;
        boolean ics_or_later = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        if (ics_or_later) {
            proxyAddress = System.getProperty("http.proxyHost");
            String portstr = System.getProperty("http.proxyPort");
            if (portstr == null){
                portstr = "-1";
            }
            proxyPort = Integer.parseInt(portstr);
            System.out.println(proxyAddress + "~");
            System.out.println("port = " + proxyPort);
        } else {
            proxyAddress = Proxy.getHost(ApplicationContext);
            proxyPort = Proxy.getPort(ApplicationContext);
            Log.e("address = ", proxyAddress + "~");
            Log.e("port = ", proxyPort + "~");
        }
        return !((TextUtils.isEmpty(proxyAddress)) || (proxyPort == -1));
    }


    public int joinRoom(String host, int port, String nickname, Map<String, Object> params, Map<String, Object> properties) {

        XLog.i("joinRoom host = " + host + "  port = " + port, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

        // Returns 1 without a context (unless _ut), without an observer, or when host has no '.'.
        // The host must contain a dot because the server name is split off at the first one.
        if ((ApplicationContext == null && _ut != true) || roomManagerObserver == null || host.indexOf(".") == -1) {
            return 1;
        }
        // Returns 2 if a join is already in progress or active. Only status 0 may start a new
        // join.
        if (_status != 0) {
            return 2;
        }

        // Error 112 is only a warning. The join continues.
        if (isWifiProxy() && null != roomManagerObserver) {
            roomManagerObserver.onError(112, "The HTTP agent in the network will cause UDP to be out of the mobile terminal.");
        }

        stopNetworkTest();

        roomUri = null;
        configRoomUri = null;

        isCheckRoomBack = false;
        isWhereBack = false;
        isFirstConfig = true;
        isGetConfigReady = false;
        isGetFileListReady = false;
        isLeaveRoom = false;
        _port = port;
        connectTime = 0;
        roomId = null;
        roomType = 0;
        roomName = null;
        roomProperties = null;
        // Per-room video limits start at 320x320, 15 fps and 256 maxbps until the room config
        // replaces them.
        roomVideoW = 320;
        roomVideoH = 320;
        resultW = 0;
        resultH = 0;
        roomVideoFps = 15;
        roomVideoMaxbps = 256;

        if (myself == null) {
            myself = new RoomUser();
        }

        myself.peerId = selfPeerId;
        myself.nickName = nickname;
        myself.publishState = 0;
        // The caller's properties are copied into a new ConcurrentHashMap, so later edits to the
        // caller's map do not reach myself.
        myself.properties = properties == null ? new ConcurrentHashMap<String, Object>() : new ConcurrentHashMap<String, Object>(properties);

        // A caller-supplied devicetype is kept. systemversion, version and appType are always
        // overwritten.
        if (!myself.properties.containsKey("devicetype")) {
            String type = getDeviceType();
            myself.properties.put("devicetype", type);
        }
        myself.properties.put("systemversion", "" + Build.VERSION.SDK_INT);
        myself.properties.put("version", getVersion());
        myself.properties.put("appType", "mobileApp");


        // params must be non-null and mutable, because nickname is written back into it below. A
        // servername replaces the first label of a non-IP host, so "s1" with global.rooms.example
        // gives s1.rooms.example.
        if (params.containsKey("servername")) {
            if (!isIp(host)){
                host = params.get("servername") + host.substring(host.indexOf("."));
            }
            myself.properties.put("servername", params.get("servername"));
            defaultServerName = (String) params.get("servername");
        } else {
            // Without servername, the first label of the host is used. For global.rooms.example
            // this is "global".
            myself.properties.put("servername", host.substring(0, host.indexOf(".")));
            defaultServerName = host.substring(0, host.indexOf("."));
        }
        if (params.containsKey("volume")) {
            myself.properties.put("volume", params.get("volume"));
        }
        if (params.containsKey("serial")) {
            roomId = (String) params.get("serial");
        }

        params.put("nickname", nickname);
        _host = host;

        getDefaultService(_host);

        step1Checkroom(_host, port, params, new ClassRoomManagerAsyncHandler() {
            @Override
            public void onComplete(int error, Object value) {
                // The checkroom result code is always passed to onError, including 0 on success.
                if (roomManagerObserver != null) {
                    roomManagerObserver.onError(error, "checkroom");
                }

                XLog.i("step1Checkroom ret=" + error, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

                // Continues only if checkroom succeeded and no other transition changed status
                // away from 1. Otherwise status returns to 0 so joinRoom can be called again.
                if (error == 0 && _status == 1) {
                    step2GetFileList(_host, _port, new ClassRoomManagerAsyncHandler() {
                        @Override
                        public void onComplete(int error, Object value) {
                            XLog.i("step2GetFileList ret=" + error, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            if (value != null) {
                                roomFileList = value;
                            } else {
                                roomFileList = new JSONObject();
                            }
                            if (tk_hasWhiteboard) {
                                TKNotificationCenter.getInstance().postNotificationName(1003, roomFileList);
                            }
                            // The file list and the config arrive independently. Each side sets
                            // its own ready flag only after checking the other's, so only the
                            // second to finish posts 1022 and registers for 1023.
                            if (getChairmanConfigure(102)) {
                                if (isFirstConfig && isGetConfigReady) {
                                    TKNotificationCenter.getInstance().addObserver(TKRoomManagerImpl.this, 1023);
                                    TKNotificationCenter.getInstance().postNotificationName(1022);
                                }
                            }
                            isGetFileListReady = true;
                        }
                    });
                    Log.e("xiao", "beforeGetConfig  ts = " + System.currentTimeMillis());
                    // The config is fetched here only when isWhereBack is already true.
                    // isCheckRoomBack records that checkroom has returned.
                    isCheckRoomBack = true;
                    if (isWhereBack) {
                        // The first label of the host is replaced with the default server name
                        // before getconfig. For example, x.rooms.example becomes s1.rooms.example.
                        _host = defaultServerName + _host.substring(_host.indexOf("."));
                        step2GetConfig(_host, _port, false, 0, new ClassRoomManagerAsyncHandler() {
                            @Override
                            public void onComplete(int error, Object value) {
                                XLog.i("step2GetConfig ret=" + error, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                // Any error, or a status other than 2, is reported to the observer
                                // on the UI thread as "getconfig" failure.
                                if (error == 0 && _status == 2) {
                                    if (getChairmanConfigure(102)) {
                                        if (isGetFileListReady && isFirstConfig) {
                                            TKNotificationCenter.getInstance().addObserver(TKRoomManagerImpl.this, 1023);
                                            TKNotificationCenter.getInstance().postNotificationName(1022);
                                        }
                                        isGetConfigReady = true;

                                    } else {
                                        // Rooms without chairman setting 102 connect right away
                                        // instead of waiting for the file list.
                                        step3Connect();
                                    }

                                } else {

                                    //房间信息获取失败
                                    RunOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (roomManagerObserver != null) {
                                                roomManagerObserver.onError(error, "getconfig");
                                            }
                                            XLog.i("roomManagerObserver.onError getconfig  ret=" + error, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                        }
                                    });
                                }
                            }

                        });

                    }

                } else {
                    _status = 0;
                }
            }

        });
        return 0;
    }

    /**
     * @param roomid    房间唯一标识
     * @param nickname  用户昵称
     * @param third_uid 第三方用户id
     */
    public int joinRoomEx(String roomid, String nickname, String third_uid, Map<String, Object> userParams) {
        Map<String, Object> params = new HashMap<>();
        if (!TextUtils.isEmpty(localAppId))
            params.put("key", localAppId);
        if (!TextUtils.isEmpty(roomid))
            params.put("thirdroomid", roomid);
        if (!TextUtils.isEmpty(third_uid))
            params.put("userid", third_uid);
        params.put("instflag", 1);
        params.put("roomtype",tk_room_type.ordinal());
        return joinRoom(tk_host, tk_port, nickname, params, userParams);
    }



}
