package com.velmeren.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import com.velmeren.media.TKMediaConfiguration;
import com.velmeren.media.TKMediaEngine;
import com.velmeren.media.entity.IceState;
import com.velmeren.media.entity.RtcStats;
import com.velmeren.media.entity.TKAudioFrame;
import com.velmeren.media.entity.TKIceCandidate;
import com.velmeren.media.entity.TKVideoFrame;
import com.velmeren.media.entity.TK_AUDIO_STATE;
import com.velmeren.media.entity.TK_VIDEO_CODEC;
import com.velmeren.media.entity.TK_VIDEO_STATE;
import com.velmeren.room.entity.TK_ROOM_TYPE;
import com.velmeren.room.entity.TK_VIDEO_STREAM_TYPE;
import com.velmeren.signaling.RoomListener;
import com.velmeren.signaling.SignalConnection;
import com.velmeren.utils.AppRTCUtils;
import com.velmeren.utils.AsyncHttpURLConnection;
import com.velmeren.utils.RoomMediaUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tkwebrtc.CameraEnumerationAndroid;
import org.tkwebrtc.MediaCodecVideoDecoder;
import org.tkwebrtc.MediaCodecVideoEncoder;
import org.tkwebrtc.RendererCommon;
import org.tkwebrtc.SessionDescription;
import org.tkwebrtc.VideoRenderer;
import org.tkwebrtc.voiceengine.WebRtcAudioManager;
import thirdpatry.elvishew.xlog.LogConfiguration;
import thirdpatry.elvishew.xlog.XLog;
import thirdpatry.elvishew.xlog.flattener.ClassicFlattener;
import thirdpatry.elvishew.xlog.printer.AndroidPrinter;
import thirdpatry.elvishew.xlog.printer.FastDateFormat;
import thirdpatry.elvishew.xlog.printer.Printer;
import thirdpatry.elvishew.xlog.printer.RemotePrinter;
import thirdpatry.elvishew.xlog.printer.file.FilePrinter;
import thirdpatry.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator;

/**
 * <br>
 * description:教室管理 操作主类
 * <br>
 *
 * TKRoom TK实现类
 *
 * Room manager that drives signaling, media and room state. It also receives media-engine,
 * network, room and notification callbacks. Most public calls return an int code: 0 on success, 2
 * when the room status does not allow the call, 3 for bad arguments or an unknown stream.
 *
 * Every outbound operation first requires _status to be 6 and otherwise returns 2. Empty or
 * out-of-range arguments return 3.
 *
 * Drives room entry in two HTTP steps, checkroom then getconfig, and retries each on error. Both
 * steps end through a ClassRoomManagerAsyncHandler. Result 0 means success, -1 means a bad or
 * missing reply, and 11 means retries ran out or the room is unknown.
 *
 * Room session core: receives signaling, media-engine, network and notification callbacks.
 * completedStream and connectionIdToStream are keyed by extension id, so every lookup by stream
 * id scans their values.
 *
 * 房间主类
 *
 * Bridges media-engine callbacks to signaling messages and observer callbacks. Reconnect timers
 * and stats counters live on each instance.
 */
public class TKRoomManagerImpl implements TKMediaEngine.Observer, NetBroadcastReceiver.NetEvevt, RoomListener,
        TKNotificationCenter.NotificationCenterDelegate {

	/**
	 * An error of 0 means success; any other value is passed to onError.
	 */
	/**
	 * Result codes seen here are the server's "result" value (0 is success), -1 for an unparseable
	 * response and 11 once retries are used up.
	 */
	/**
	 * Completion callback for asynchronous steps. switchService treats error 0 as success.
	 */
	/**
	 * This callback receives a result code and a response object of any type.
	 */
	interface ClassRoomManagerAsyncHandler {
		void onComplete(int code, Object response);
	}

	/**
	 * Entry stored in _requests under its sequence number by REQ.
	 */
	/**
	 * This holds one request's type, sequence number and two string parameters. The _requests map
	 * keys requests by Integer.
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

	class FailCountStruct {
		int failCount;
		String peerid;
		String streamid;
	}

	/**
	 * 版本标识
	 */
	public static String VERSION = "20200226";
	/**
	 * SDK 版本号
	 */
	public static String SDKVERSION = "3.2.17";

	public static int version = 4;

	private static String TAG = "TKRoomManagerImpl";

	private static TKRoomManagerImpl Instance;

	//通信对象
	private SignalConnection signal;

	public static NetBroadcastReceiver.NetEvevt evevt = null;

	static int logLevel = 2;
	//初始化sdk时传递的appId
	static String localAppId = "";
	private static boolean tk_audio_stereo = false;

	/**
	 * These fields are volatile, so a value assigned on one thread is seen by reads on other
	 * threads.
	 */
	private static volatile Handler ApplicationHandler = null;
	/**
	 * Static and volatile, so all instances share one context and see updates made on other
	 * threads. joinPlayBackRoom refuses to start while this is null, unless _ut is set.
	 */
	private static volatile Context ApplicationContext = null;

	private static String stats = "Hi3798CV200,nb6797_6c_m";

	// value
	// 本地录制视频视频地址
	public static String recordFilePath = "";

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


	private static final Object Lock = new Object();
	//if use test,_ut = yes;else should set the applicationContext
	/**
	 * When true, step2GetFileList sends no request and never calls its handler.
	 */
	private static boolean _ut = false;

	//如果true自动订阅音视频
	protected static boolean autoSubscribeAV = false;
	//maximum reconnect attempts, -1 for unlimited
	/**
	 * -1 means retry forever. Any other value caps the checkroom and getconfig retry counts.
	 */
	// 视频最大重发次数(重连次数)
	/**
	 * -1 means no limit on small-stream publish retries.
	 */
	/**
	 * -1 means no limit: the room-video-limit error in ackPublishScreen is only raised when this
	 * is not -1 and publishCount exceeds it.
	 */
	private static int tk_max_reconnect_count = -1;
	private static boolean tk_user_secure_socket = true;
	private static boolean tk_encrypt_media_data = false;
	//Android when you disconnect the network, the Android native will perform disconnection processing
	private static boolean tk_is_autio_disconnect = false;
	private static boolean tk_is_disable_agc = false;

	private static String tk_host = "global.roomhost.example";
	private static int tk_port = 443;
	private static TK_ROOM_TYPE tk_room_type = TK_ROOM_TYPE.TK_ROOM_ONE_TO_MANY;
	//是否关闭有白板功能
	// 是否使用云白板
	private static boolean tk_hasWhiteboard = true;
	private static boolean tk_multistream = false;
	/**
	 * -1 means step2InitMedia uses the instance field videoCodec; any other value takes precedence
	 * over it.
	 */
	private static int tk_videocodec = -1;
	// 是否自动关闭摄像头
	private static boolean tk_auto_close_camera = false;

	/**
	 * _host, myself and roomProperties are static, so they are shared by every instance of this
	 * class.
	 */
	private static String _host;
	//server port
	private int _port;

	/**
	 * Width/height pairs run in ascending order, from 80x60 up to 1920x1080.
	 */
	/**
	 * Width and height pairs, smallest first; dealWithVideoConfig indexes this table.
	 */
	private static final int[][] VIDEO_DEFINES = new int[][]{{80,60},{176,144},{320,240},{640,480},{1280,720},{1920, 1080}};  // 视频分辨率
    private final String lock = "lock";
	private static final int MAX_FPS_FOR_1080 = 22;

	private HashMap<Integer, ClassRoomManagerAsyncHandler> _callBackHandlers = new HashMap<Integer, ClassRoomManagerAsyncHandler>();


	private TKMediaEngine mediaEngine = null;
	private TKRoomManagerObserver roomManagerObserver = null;
	private TKMediaFrameObserver mediaFrameObserver = null;
	/**
	 * 房间的URL：String
	 */
	//房间内部地址
	//连接教室的url
	private String roomUri = null;
	//房间内部地址
	private String configRoomUri = null;

	// connections made since the join
	private int connectCount = 0;

	//房间ID
	private String roomId = null;
	//Records the original roomID, and finally determines the value of roomID
	private String tempRoomId = null;

	//房间类型
	private int roomType = 0;
	//房间名称
	private String roomName = null;

	/**
	 * When this is the small type, the playVideo overloads pick the ":tksmall" stream, but only if
	 * that stream exists in completedStream.
	 */
	static TK_VIDEO_STREAM_TYPE remoteDefaultVideoStreamType = TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_BIG;
	/**
	 * 房间的IP：String
	 */
	private String roomIp = null;

	//room file list
	//白板文件列表
	private Object roomFileList = null;

	/**
	 * 房间视频宽：Int
	 */
	//房间分辨率参数
	int roomVideoW = 1920, roomVideoH = 1080;
	/**
	 * 最终宽高 适配成功最终的宽高
	 */
	int resultW = 0, resultH = 0, resultFps = 0;

	int smallResultW= 0, smallResultH = 0, smallResultFps = 0;

     /**
      * Being static, myself is shared by every instance of this class and is not reset when a new
      * instance is made.
      */
     //自己
     // my self
     /**
      * Static, so one RoomUser is shared by every instance of this class.
      */
     /**
      * Static, so every instance shares the same local user.
      */
     //当前用户信息
     /**
      * These are static, so every instance shares the same local user and room properties.
      */
     /**
      * Static, so every instance shares the same local user; its peerId prefixes all local
      * connection ids such as peerId + ":screen".
      */
     private static RoomUser myself = new RoomUser();
     //房间自定义属性
     private static JSONObject roomProperties = null;
 	
 	private static String selfPeerId = "";
	/**
	 * 房间帧率：Int
	 */
	// about media
	int roomVideoFps = 22;

	/**
	 * 房间码率：Int
	 */
	int roomVideoMaxbps = 256, roomScreenMaxbps = 256;

	int screenWidth = 640;
	// 分享高度
	int screenHeight = 480;

	private int videoCodec = 0;

	private boolean roomMsglistok = false;
	private List<Object> roomEarlyMegs = null;

	private AppRTCAudioManager audioManager = null;

	/**
	 * ConcurrentHashMap rejects null keys and null values. A null peer id or user throws instead
	 * of being stored.
	 */
	//名单
	// room users
	// 用户列
	/**
	 * Keyed by peer id.
	 */
	// 房间内的人员列表 String
	private ConcurrentHashMap<String, RoomUser> roomUsers = new ConcurrentHashMap<String, RoomUser>();

	//  标识发布的流 connectionId -> type
	private HashMap<String, String> publishStream = new HashMap<String, String>();
	/**
	 * Maps connection id to stream id for streams this client publishes.
	 */
	//  保存localconnectionid和streamid映射
	// stream connections
	private HashMap<String, String> publishStreamConnectionToStreamId = new HashMap<String, String>();

	/**
	 * Keyed by connection id. A stream is put here once its "ready" signaling arrives.
	 */
	//  完整的stream
	// (publishing
	// streams)
	// 远端所有可见流列表 String stream, Stream
	//所有已成功播放的流
	/**
	 * Keyed by connection id (peerId, peerId:deviceId, or either with ":tksmall");
	 * setRemoteVideoStreamType_i needs both the big and the small entry present before it can
	 * switch.
	 */
	private HashMap<String, Stream> completedStream = new HashMap<String, Stream>();
	//the room's streams by connection id
	/**
	 * Keyed by connection ids built from the peer id, for example "p1",
	 * "p1:tksmall", "p1:c1", "p1:screen", "p1:file" or "p1:media".
	 */
	//保存streamid和connectionid映射
	private HashMap<String, Stream> connectionIdToStream = new HashMap<String, Stream>();

	private boolean isControlMedia = false;
	//Whether all streams are muted
	private boolean isMuteAllStream = false;
	// Number of publish Attempts
	// 发布视频次数 标识服务器是否视频满
	// about setting
	private int publishCount = 0;

	/**
	 * The connection state starts at STATUS_IDLE, and the media state below starts at
	 * MEDIASATUS_IDLE.
	 */
	//当前房间状态
	/**
	 * Publish, unpublish, subscribe and unsubscribe act only when this is 6. connected() sets it
	 * to 4.
	 */
	private int _status = STATUS_IDLE;

	private int mediaStatus = MEDIASATUS_IDLE;

	private String testSpeedData = "bstaanoeduyhjmwxgosojyxsfvvruztlwttlrlrextorsmerxiohvxfukqcbmxhqikspjtdlacmnqsvxyjbjygfvjlzqxswhnfiqadyiyjomytpwtaatdufbzhngtkamhmqhcudoaxeevhgrlfvvspqdjpiqfxdixewvqhjigavrahgxbpgpbrqkvetajgtblnspfubhyoyuneeeyespqoeamvrrnkgbcjqdjvqggvfyfhylfihmnumskccinkxfiokgsxqevyycddwmbrgjbsmsmugxffflnggcyjmuqxvtxmtxixurvtuglhiahiyreocdfjmtedqicblixamyrqjghlwfhtrridrnjlbxzzqwrzmgwiiqaowjwfdgcimghrfzseqjkybvipobpgcsjyijscbfdryczwqiezaomgrymlbztucsfikvadgozfelhvfmxlcpdqznvkdrlvykjwytyknklzklumtikfsjcbchbvgianvnvxjffqckgaaq";
	
	/**
	 * Starts at 0, so the immediate retries in onNetChange only happen after a -1 has been
	 * reported.
	 */
	// Flag records the previous network state
	int lastNetState;
	boolean isTestSpeed;
	private boolean isFirstArrive = false;
	private boolean isFirstConfig = false;
	
	private int sendCount = 0;
	private int receiveCount = 0;
	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";
	public static final int ERR_OK = 0; // 成功
	public static final int ERR_INTERNAL_EXCEPTION = -1; //程序内发生异常
	public static final int ERR_NOT_INITIALIZED = 1; //SDK尚未初始化
	public static final int ERR_INVALID_STATUS = 2; // sdk 状态非法
	public static final int ERR_BAD_PARAMETERS = 3; // 参数错误
	public static final int ERR_NO_THIS_USER = 4; //错误的PEER ID
	public static final int ERR_USER_NOT_PUBLISHING = 6; //调用了没有的流
	public static final int ERR_USER_NOT_PLAYING = 7; //调用了没有的流
	public static final int ERR_HTTP_REQUEST_FAILED = 11;
	private static final int ERR_OPENCAMERA_FAILED = 21;
	private static final int ERR_INVALID_VIDEO_EDV_ID = 22;
	private static final int ERR_CAMERA_LOST = 23;
	private static final int ERR_INVALID_MIC_DEV_ID = 26;
	private static final int ERR_INVALID_SPEAKER_DEV_ID = 27;
	private static final int ERR_PUBLISH_FAILED = 31;
	private static final int ERR_PUBLISH_TIMEOUT = 32;
	private static final int ERR_PUBLISH_ROOMMAXVIDEOLIMITED = 33;
	private static final int ERR_SUBSCRIBE_FAILED = 41;
	private static final int ERR_SUBSCRIBE_TIMEOUT = 42;
	private static final int ERR_SUBSCRIBE_STREAM_NOTFOUND = 43;
	private static final int ERR_SWITCH_SERVER_FAILED = 51;
	private static final int ERR_NETWORK_HASPROXY = 112;  //检测到代理（成功）
	private static final int ERR_API_LEVEL_NOT_ALLOW = 1506;

	private static final int RECONNECTATTEMPTFAILD = 1502;
	private static final int INFO_SDK_CHANGE_PUBLISH_STATE = 1503;
	private static final int INFO_PUBLISH_SECUESS = 1504;
	private static final int INFO_SUBSCRIBE_SECUESS = 1505;
	private static final int INFO_ENTER_ROOM_FINISH = 1506;

	private static final int REQUEST_ID_UNIVERSAL = 99;
	private static final int REQUEST_TYPE_JION = 1;
	private static final int REQUEST_TYPE_LEAVE = 2;
	private static final int REQUEST_TYPE_PUB = 3;
	private static final int REQUEST_TYPE_SUB = 4;
	private static final int REQUEST_TYPE_ICE = 5;
	private static final int REQUEST_TYPE_UNPUB = 6;
	private static final int REQUEST_TYPE_UNSUB = 7;

	public static final String WEBFUNC_ANALYSISLOG = "/ClientAPI/androidlog";
	private static final String WEBFUNC_CHECKroom = "/ClientAPI/checkroom";
	private static final String WEBFUNC_EQUIPMENT = "/ClientAPI/equipment";
	private static final String WEBFUNC_GETCONFIG = "/ClientAPI/getconfig";
	private static final String WEBFUNC_GETFILELIST = "/ClientAPI/getroomfile";
	private static final String WEBFUNC_GETROOMUSERNUM = "/ClientAPI/getroomusernum";
	private static final String WEBFUNC_GETROOMUSERS = "/ClientAPI/getroomusers";
	private static final String WEBFUNC_GETSERVERAREA = "/ClientAPI/getserverarea";
	private static final String WEBFUNC_NETWORK = "/ClientAPI/networkequipment";
	private static final String WEBFUNC_NETWORKQUIPMENTCOUNT = "/ClientAPI/networkequipmentcount";

	/**
	 * Sequence numbers start at 100, above REQUEST_ID_UNIVERSAL (99).
	 */
	private int reqSeq = 100;

	ClassRoomManagerAsyncHandler ckOnComplete;

	ClassRoomManagerAsyncHandler figOnComplete;

	String ckHost = "";
	/**
	 * These hold the arguments of the latest step1Checkroom and step2GetConfig calls.
	 */
	String figHost = "";

	int ckPort;

	int figPort;

	Map<String, Object> params;

	private int audioBitrate;

	private String ClassDocServerAddr = null;

	private String ClassDocServerAddrBackup = null;
	private ArrayList<String> DocServerAddrBackupList = new ArrayList<String>();
	private ArrayList<String> serverList = new ArrayList<String>();
	private ArrayList<String> backUpServerList = new ArrayList<String>();

	private String[] methods = {"connect","disconnect","connect_error","connect_timeout","error"
			,"sendMessage","participantJoined","participantLeft"
			,"pubMsg","delMsg","setProperty","participantEvicted"
			,"signaling_message_mediaserver","onAddStream","onRemoveStream","onUpdateAttributeStream"
			,"playback_clearAll","duration","playbackEnd","playback_updatetime"
			,"reconnect_attempt","forceReconnect","publish_failed","participantPublished"
			,"subscribe_failed","msgList"};

	int audioID;

	private static final int STATUS_IDLE = 0;
	private static final int STATUS_CHECKING = 1;
	private static final int STATUS_GETTINGCFG = 2;
	private static final int STATUS_CONNECTING = 3;
	private static final int STATUS_CONNECTED = 4;
	private static final int STATUS_JOINING = 5;
	private static final int STATUS_ALLREADY = 6;
	private static final int STATUS_DISCONNECTING = 7;
	private static final int STATUS_DISCONNECTED = 8;
	
	private static final int MEDIASATUS_IDLE = 0;
	private static final int MEDIASATUS_INITIALIZING = 1;
	private static final int MEDIASATUS_RUNNING = 2;
	private static final int MEDIASATUS_CLOSING = 3;

	private ArrayList<Service> services = new ArrayList<Service>();

	private String defaultServerName = "";
	private String selfIp = "";
	private String country = "";
	private String region = "";
	private String city = "";
	private String isp = "";
	private String perators = "";

	private boolean serverListRequestIng = false;

	private boolean defaultServerRequestIng = false;

	private String testIp = null;
	private int testPort = 0;

	// Whether to reconnect
	private boolean isNeedReconnect = false;
	private boolean isInBackGround = false;
	private boolean enableDual = false;

	private String deviceType = "AndroidPhone";

	private int isAudioOnlyRoom = 0;
	private Map<String, Object> attributes = new HashMap<String, Object>();

	private boolean isBigRoom = false;
	private int sendNetTime = 60;
	private int sendEmitTime = 5;
	private int sendFrameBadCount = 60;
	private int getFileListCount = 0;

	private boolean needWaitPublished = false;

	private HashSet<String> audioPlaySet = new HashSet<String>();

	private boolean isLeaveRoom = false;
	private boolean isCheckRoomBack = false;
	private boolean isWhereBack = false;
	private boolean isConnect = false;
	// socketIO connected successfully
	private boolean isConnected = false;

	private long connectStartTime;
	private long connectEndTime;

	private boolean isGetFileListReady = false;
	private boolean isGetConfigReady = false;

	/**
	 * Each Handler() binds to the Looper of the thread that constructs this object. Constructing
	 * the object on a thread without a Looper throws.
	 */
	Handler whereHandler = new Handler();
	Handler checkRoomHandler = new Handler();
	Handler getConfigHandler = new Handler();

	private int whereDelay;
	private Runnable whereRunnable;
	private int checkRoomDelay;
	private Runnable checkRoomRunnable;
	// Connect the service to fail, monitor the network change, try to reconnect the connection
	private int getConfigDelay;
	private Runnable getConfigRunnable;

	private Intent screenIntent;

	// 发布视频流超时 单位:秒
	/**
	 * Retry delays in seconds for camera, screen and small-stream publishing, each doubled until
	 * it reaches at least 4.
	 */
	private int publishTime = 1;
	private int screenPublishTime = 1;
	private int smallPublishTime = 1;

	private boolean isDisconnect = false;
	// Number of reconnections
	private int reconnectCount = 0;
	// Number of redirects
	private int redirectcount = 0;


	//Route Name
	private String routename = "";

	private ConcurrentHashMap<String, FailCountStruct> failCountMap = new ConcurrentHashMap<String, FailCountStruct>();

	/**
	 * A java.util.Timer starts its own background thread as soon as it is created. So every
	 * instance owns one thread from construction on.
	 */
	Timer testSpeedTimer = new Timer();
	boolean isStartTestingNetSpeed = false;

	BroadcastReceiver netLineBroad = null;
	boolean isNeedInitNetLineBroad = false;

    //进入房间的时间
    private  long duration = -1;

	private final String MEDIA_TYPE_VIDEO = "video";
	private final String MEDIA_TYPE_MEDIA = "media";
	private final String MEDIA_TYPE_SCREEN = "screen";

	private HashMap<String, Object> _renders = new HashMap<String, Object>();

	private HashMap<Integer, Request> _requests = new HashMap<Integer, Request>();

	private final Object _requestsLock = new Object();

	int Counter = 0;
	int emitCounter = 0;
	int frameBadCounter = 0;
	boolean isHurrySend = false;
	int HurrySendCounter = 0;

	ConcurrentHashMap<String, TKWBStatsReport> statsMap = new ConcurrentHashMap<String, TKWBStatsReport>();
	ConcurrentHashMap<String, JSONArray> frameRateBadCountMap = new ConcurrentHashMap<String, JSONArray>();
	HashMap<Integer, MediaPlayer> mediaPlayers = new HashMap<Integer, MediaPlayer>();
	/**
	 * Holds one timer per entry in mediaPlayers under the same id; the pause, resume and volume
	 * calls act only when both maps contain the id.
	 */
	HashMap<Integer, Timer> playerTimers = new HashMap<Integer, Timer>();

	public TKRoomManagerImpl() {
	}

	@Override
	public void didReceivedNotification(int notificationId, Object... args) {
		// Notification 1023 starts the connect step only while isFirstConfig is true. In any other
		// state the notification is ignored, so the connect step runs only through its other
		// callers.
		if (notificationId == 1023 && isFirstConfig) {
			step3Connect();
		}
	}

	private String getHttpOrHttps() {
		return tk_user_secure_socket ? HTTPS : HTTP;
	}

	/**
	 * 获取房间视频宽
	 * @return int
	 */
	public int getRoomVideoW() {
		// A resultW of 0 means no resolution has been adapted yet, so the room width is returned.
		// For example, resultW 0 returns 1920; resultW 640 returns 640.
		return resultW == 0 ? roomVideoW : resultW;
	}

	public int getRoomVideoH() {
		// This follows the same fallback as getRoomVideoW: a resultH of 0 returns roomVideoH, 1080
		// by default.
		return resultH == 0 ? roomVideoH : resultH;
	}

	@Deprecated
	public void setAttributes(Map<String, Object> attributes) {
		// Index 2 of the stack trace is the caller of this method: 0 is getStackTrace and 1 is
		// this method. So the logged line number is the caller's line.
		XLog.i("setAttributes",TAG,Thread.currentThread().getStackTrace()[2].getLineNumber());
		// The caller's map is stored by reference, not copied. The "type" removal below therefore
		// changes the caller's own map, and later changes the caller makes show up here too.
		this.attributes = attributes ;

		// A null map throws here, after the field has already been replaced with null.
		if(this.attributes.containsKey("type")){
			attributes.remove("type");
		}
	}




	public ArrayList<String> getDocServerAddrBackupList() {
		return DocServerAddrBackupList;
	}

	public void setLocalVideoMirrorMode(TKVideoMirrorMode mirrorMode){
		XLog.i("setLocalVideoMirrorMode mirrorMode = " + mirrorMode
		,TAG,Thread.currentThread().getStackTrace()[2].getLineNumber());
		if(mediaEngine != null){
			mediaEngine.setLocalVideoMirrorMode(mirrorMode);
		}
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public boolean isInBackGround() {
		return isInBackGround;
	}

	public void setInBackGround(boolean inBackGround) {
		XLog.i("setInBackGround inBackGround = " + inBackGround, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		isInBackGround = inBackGround;
		// The flag field is always updated. It is copied into the user's properties only when
		// myself and its properties map both exist.
		if(myself != null && myself.properties != null) {
			myself.properties.put("isInBackGround", inBackGround);
		}
	}

	public String getClassDocServerAddr() {
		return ClassDocServerAddr;
	}

	public String getClassDocServerAddrBackup() {
		return ClassDocServerAddrBackup;
	}

	public String get_host() {
		return _host;
	}

	public int get_port() {
		return _port;
	}

	public boolean isAudioOnlyRoom() {
		// Only the value 1 counts as audio-only. Every other value, including 0, counts as not.
		return isAudioOnlyRoom == 1;
	}

	//cameralost_notification
    @Override
    public void CameraLost(final String errMsg) {
		// The outer check avoids posting to the UI thread when nobody listens. The inner check
		// repeats it because the observer can be cleared before the runnable runs.
		if(roomManagerObserver != null){
			RunOnUIThread(new Runnable() {
				@Override
				public void run() {
					if(roomManagerObserver != null){
						roomManagerObserver.onError(ERR_CAMERA_LOST,"cameralost = " + errMsg);
					}
				}
			});
		}
	}

    @Override
    public void onCapturerStarted() {
		// The observer is read when the runnable runs on the UI thread, not when the capturer
		// event arrives.
		RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				if(roomManagerObserver != null){
					roomManagerObserver.onWarning(1751);
				}
			}
		});
	}

    @Override
    public void onCapturerStopped() {
		RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				if(roomManagerObserver != null){
					roomManagerObserver.onWarning(1752);
				}
			}
		});
	}

	@Override
	public boolean onCaptureVideoFrame(VideoRenderer.I420Frame i420Frame) {
		if(mediaEngine != null){
			// The first-frame report is sent once, and then the engine flag is cleared. If no
			// observer is set yet, the flag stays set, so the report is sent on a later frame once
			// an observer exists.
			if(mediaEngine.isFirstVideo() && roomManagerObserver != null){
				roomManagerObserver.onFirstVideoFrame(myself.peerId,0,i420Frame.width,i420Frame.height);
				mediaEngine.setFirstVideo(false);
			}
		}

		boolean newCapture = false;
		if(mediaFrameObserver != null){
			// A new TKVideoFrame is built for every captured frame, and only when a frame observer
			// is set. It is built from the frame's own stride and plane arrays.
			TKVideoFrame videoFrame = new TKVideoFrame(i420Frame.width,i420Frame.height,i420Frame.yuvStrides,i420Frame.yuvPlanes
					,i420Frame.rotationDegree);
			newCapture =  mediaFrameObserver.onCaptureVideoFrame(videoFrame,myself.peerId);

		}

		// This is false when no frame observer is set. Otherwise it is whatever the observer
		// returned.
		return  newCapture;
	}

	@Override
	public void onLocalAudioVolume(int volume) {

		// Local volume is reported only after this user's own peerId has an entry in
		// completedStream. Before that, volume callbacks are dropped.
		if(completedStream.containsKey(myself.peerId)) {
			if(roomManagerObserver != null){
				roomManagerObserver.onAudioVolume(myself.peerId, volume);
			}
		}

	}

	/*****  When there is a change in the network, monitoring network to listen for changes in the network state, and according to the corresponding state to try to reconnect *****/

	@Override
	public void onNetChange(int netMobile) {

		// Only the change from -1 (no network) to any other state triggers this. A delay above
		// zero means a retry for that step is pending, so it is run at once instead of waiting out
		// the delay.
		if (lastNetState == -1 && netMobile > -1) {
			if (whereDelay > 0) {
				whereHandler.removeCallbacks(whereRunnable);
				// The pending callback is removed first so the step does not run twice. The new
				// Runnable is stored so a later removeCallbacks finds it.
				whereHandler.post(whereRunnable = new Runnable() {
					@Override
					public void run() {
						getDefaultService(_host);
					}
				});
			}
			if (checkRoomDelay > 0) {
				checkRoomHandler.removeCallbacks(checkRoomRunnable);
				checkRoomHandler.post(checkRoomRunnable = new Runnable() {
					@Override
					public void run() {
						step1Checkroom(ckHost, ckPort, params, ckOnComplete);
					}
				});
			}

			if (getConfigDelay > 0) {
				getConfigHandler.removeCallbacks(getConfigRunnable);
				getConfigHandler.post(getConfigRunnable = new Runnable() {
					@Override
					public void run() {
						step2GetConfig(figHost, figPort, isTestSpeed, 0, figOnComplete);
					}
				});
			}
		}
		// On loss of network the socket is dropped only when tk_is_autio_disconnect is set.
		// isNeedReconnect is set before disconnect() so it is already true when the disconnect is
		// handled.
		if (netMobile == -1 && signal != null) {

			if (signal.connected()) {
				if (tk_is_autio_disconnect) {
					isNeedReconnect = true;
					signal.disconnect();
				}
			}
		}
		// Recorded after the checks above, so the next call compares against this state.
		lastNetState = netMobile;

	}


	/*****  Network data feedback interface related methods    *****/

	@Override
	public void onRoomResponse(final String name, final Object[] args, final Object userData, final Object userarg) {
		RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Stays -1 for an unknown type, so no ack method is called.
				int nIndex = -1;
				switch (name) {
					case "joinRoom":
						ackJoinRoom(args);
						break;
					case "publish":
						String type = (String) userData;
						switch (type) {
							case "video":
								nIndex = 0;
								break;
							case "video:tksmall":
								nIndex = 1;
								break;
							case "media":
								nIndex = 2;
								break;
							case "screen":
								nIndex = 3;
								break;
							default:
								break;
						}
						switch (nIndex) {
							case 0:
								ackPublishVideo(args);
								break;
							case 1:
								ackPublishSmallVideo(args);
								break;
							case 2:
								ackMediaShare(args);
								break;
							case 3:
								ackPublishScreen(args);
								break;
							default:
								break;
						}
						break;
					case "unpublish":
						String untype = (String) userData;
						switch (untype) {
							case "video":
								nIndex = 0;
								break;
							case "video:tksmall":
								nIndex = 1;
								break;
							case "media":
								nIndex = 2;
								break;
							case "screen":
								nIndex = 3;
								break;
							default:
								break;
						}
						switch (nIndex) {
							case 0:
								ackUnpublishVideo(args);
								break;
							case 1:
								ackUnpublishSmallVideo(args);
								break;
							case 2:
								ackMediaStop(args);
								break;
							case 3:
								ackUnPublishScreen(args);
								break;
							default:
								break;
						}
						break;
					case "subscribe":
						String streamid = (String) userData;
						ackSubscribe(args, streamid);
						break;
					case "unsubscribe":
						streamid = (String) userData;
						ackUnSubscribe(args, streamid);
						break;
					case "startRecordStream":
						StreamRecordCallBack callBack = (StreamRecordCallBack) userData;
						ackStartRecordStream(args, callBack);
						break;
					case "stopRecordStream":
						callBack = (StreamRecordCallBack) userData;
						ackStopRecordStream(args, callBack);
						break;
				}
			}
		});
	}

	@Override
	public void onRoomNotification(final String name, final Object[] args) {
		RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				switch (name) {
					case "sendMessage":
						onMessagereceive(args);
						break;
					case "msgList": //message list
						// The message list is forwarded only when a whiteboard is in use.
						if(tk_hasWhiteboard) {
							TKNotificationCenter.getInstance().postNotificationName(1021, args);
						}
						break;
					case "participantJoined":
						onUserJoin(args);
						break;
					case "participantLeft":
						onUserLeft(args);
						break;
					case "pubMsg":
						onPubMsg(args);
						break;
					case "delMsg":
						onDelMsg(args);
						break;
					case "setProperty":
						onSetProperty(args);
						break;
					case "participantEvicted":
						onUserKickOut(args);
						break;
					case "signaling_message_mediaserver":
						onSignalingMessage(args);
						break;
					case "onAddStream":
						onAddStream(args);
						break;
					case "onRemoveStream":
						onRemoveStream(args);
						break;
					case "onUpdateAttributeStream":
						onUpdateAttributeStream(args);
						break;
					case "playback_clearAll":
						onPlayBackClearAll();
						break;
					case "duration":
						onDuration(args);
						break;
					case "playbackEnd":
						onPlayBackEnd();
						break;
					case "playback_updatetime":
						onPlayBackUpdateTime(args);
						break;
					case "reconnect_attempt":
						onReconnectAttempt(args);
						break;
					case "forceReconnect":
						onForceReconnect();
						break;
					case "connect_error":
					// All three error events share a handler that only logs.
					case "connect_timeout":
					case "error":
						onRoomConnectError(args);
						break;
					case "participantPublished":
						onParticipantPublished(args);
						break;
					case "subscribe_failed":
						reSubscribe(args);
						break;
					case "publish_failed":
						rePublish();
						break;
				}
			}
		});
	}

	private void reSubscribe(Object args[]) {
        JSONObject jsonObject = (JSONObject) args[0];
		final String connectionId = jsonObject.optString("streamId");
		// Only streams already in the subscribed map are retried. Other stream ids are ignored.
		if (connectionIdToStream.containsKey(connectionId)) {
			final Stream stream = connectionIdToStream.get(connectionId);
			// The stream is unsubscribed now and resubscribed later on a one-shot timer.
			// Cancelling inside run() ends the timer thread.
			Timer t = new Timer();
			unsubscribe(connectionId);
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					subscribe(connectionId);
					// Backoff doubles while below 4. Starting from 1 the delays are 1, 2, 4
					// seconds, then stay at 4. The delay is read before doubling, so each retry
					// uses the previous value.
					if (stream.subTime < 4) {
						stream.subTime = 2 * stream.subTime;
					}
					t.cancel();
				}
			}, stream.subTime * 1000);
			if (roomManagerObserver != null) {
				roomManagerObserver.onError(ERR_SUBSCRIBE_FAILED, "subscribe failed reconnecting connectid = " + stream.getExtensionId());
			}
		}
	}

	private void rePublish() {
		// -1 means no limit. Otherwise publishing stops being retried once publishCount exceeds
		// the limit.
		if (publishCount > tk_max_reconnect_count && tk_max_reconnect_count != -1) {
			if (roomManagerObserver != null) {
				roomManagerObserver.onInfo(1504, "connectionId = " + myself.peerId);
			}
		} else {
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer thread. Video is always unpublished, but republished only
					// while publishState is above zero. The error report is posted back to the UI
					// thread.
					unpublishStream(myself.peerId, "video");
					if (myself.publishState > 0) {
						publishStream(myself.peerId, "video");
						checkDevice(myself.publishState);
						RunOnUIThread(new Runnable() {
							@Override
							public void run() {
								if (roomManagerObserver != null) {
									roomManagerObserver.onError(ERR_PUBLISH_FAILED, "connectionId = " + myself.peerId);
								}
							}

						});
					}

					// Same backoff as reSubscribe: 1, 2, 4 seconds, then 4.
					if (publishTime < 4) {
						publishTime = 2 * publishTime;
					}
					t.cancel();
				}
			}, publishTime * 1000);

		}
	}

	//A chat message was received from the signaling server
	private void onMessagereceive(Object args[]) {
		JSONObject js = (JSONObject) args[0];
		final String peerid = js.optString("fromID");
		String message = js.optString("message");
		try {
			// The chat payload is a JSON string nested in "message". If it fails to parse, the
			// message is dropped.
			final JSONObject jsmsg = new JSONObject(message);
			int type = jsmsg.optInt("type");
			String msg = jsmsg.optString("msg");
			String msgtype = jsmsg.optString("msgtype");
			final String nickname = js.optString("nickname");
			final int userrole = js.optInt("role");
			// "ts" is optional. A missing value is passed on as 0.
			long l = 0;
			if (js.has("ts")) {
				l = Long.valueOf(js.opt("ts").toString());
			}
			receiveCount++;
			XLog.i("onMessagereceive" + receiveCount,TAG,Thread.currentThread().getStackTrace()[2].getLineNumber());
			final long ts = l;
			RunOnUIThread(new Runnable() {
				@Override
				public void run() {
					RoomUser user = roomUsers.get(peerid);
					// A sender not in the user list gets a temporary RoomUser built from the
					// message fields. It is not added to roomUsers.
					if (user == null) {
						user = new RoomUser();
						user.peerId = peerid;
						user.nickName = nickname;
						user.role = userrole;
					}
					if (roomManagerObserver != null) {
						roomManagerObserver.onMessageReceived(user, jsmsg, ts);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//Error connecting
	private void onRoomConnectError(Object[] args) {
		XLog.i("Error connecting = " + (args != null ? Arrays.asList(args) : ""),TAG,Thread.currentThread().getStackTrace()[2].getLineNumber());
	}

	private void onReconnectAttempt(Object[] args) {
		// The attempt number is taken as its absolute value before comparing with the limit.
		int reconnectTime = Math.abs((Integer) args[0]);
		XLog.i("reConnectAttempt=" + reconnectTime,TAG,Thread.currentThread().getStackTrace()[2].getLineNumber());
		if (isConnected) {
			// Once a connection has succeeded, reaching the limit stops reconnecting, reports 1502
			// and leaves the room. A limit of -1 never triggers this.
			if (tk_max_reconnect_count != -1 && reconnectTime >= tk_max_reconnect_count) {
				isNeedReconnect = false;
				if (roomManagerObserver != null) {
					roomManagerObserver.onError(RECONNECTATTEMPTFAILD, "reconnect " + tk_max_reconnect_count + " times fail");
				}
				if (tk_hasWhiteboard) {
					TKNotificationCenter.getInstance().postNotificationName(1011);
				}
				leaveRoom();
			}
		} else if (reconnectTime > 3) {
			// Never connected yet: switch to the next server, then to the backup servers
			if (serverList.size() > 0) {
				configRoomUri = serverList.get(0);
				signal.disconnect();
				step3Connect();
				serverList.remove(0);
				redirectcount++;
				routename = getRouteName(configRoomUri);
			} else if (backUpServerList.size() > 0) {
				configRoomUri = backUpServerList.get(0);
				signal.disconnect();
				step3Connect();
				backUpServerList.remove(0);
				redirectcount++;
				routename = getRouteName(configRoomUri);
			}
		}
	}

	@Override
	public void onRoomConnected() {
		connectEndTime = System.currentTimeMillis();
		// Only a connection that follows a disconnect counts as a reconnection.
		if (isDisconnect) {
			reconnectCount++;
		}
		RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				XLog.i("onRoomConnected",TAG,Thread.currentThread().getStackTrace()[2].getLineNumber());
				isConnect = true;
				isConnected = true;
				// The fallback lists only serve the first connection. isConnected now keeps
				// onReconnectAttempt out of that branch.
				serverList.clear();
				backUpServerList.clear();
				if (connectCount > 0) {
					step2GetFileList(_host, _port, new ClassRoomManagerAsyncHandler() {
						@Override
						public void onComplete(final int ret, Object info) {
							XLog.i("step2GetFileList ret=" + ret,TAG,Thread.currentThread().getStackTrace()[2].getLineNumber());
							// A null file list becomes an empty JSONObject, so notification 1003
							// never carries null.
							if (info != null) {
								roomFileList = info;
							} else {

								roomFileList = new JSONObject();
							}
							if (tk_hasWhiteboard) {
								TKNotificationCenter.getInstance().postNotificationName(1003, roomFileList);
							}
						}
					});
					// Playback mode. peerId is replaced by selfPeerId and roomId becomes
					// tempRoomId + peerId + ":playback", e.g. "r1" and "p2" give "r1p2:playback".
					// This happens before connected().
					if(TextUtils.isEmpty(TKRoomManagerImpl.recordFilePath)) {
						connected();
					}else {
						RunOnUIThread(new Runnable() {
							@Override
							public void run() {
								myself.peerId = selfPeerId;
								roomId = tempRoomId + myself.peerId +":playback";
								connected();
							}
						});
					}
				} else {
					RunOnUIThread(new Runnable() {
						@Override
						public void run() {
							connected();
						}
					});
				}
			}
		});
	}

	/**
	 * Socket和server 断开
	 */
	@Override
	public void onRoomDisconnected(final String err) {
		RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				XLog.i("onRoomDisconnected errmsg = " + err,TAG,Thread.currentThread().getStackTrace()[2].getLineNumber());
				// isDisconnect makes the next onRoomConnected count as a reconnection, unless a
				// leave closed the socket.
				isDisconnect = !isLeaveRoom;
				isConnect = false;
				isFirstArrive = false;
				setStatus(STATUS_DISCONNECTED);
			}
		});
	}

	/**
	 * 网络连接丢失
	 */
	@Override
	public void onRoomConnectionLost() {
	}

	/**
	 * 发连接错误
	 */
	@Override
	public void onRoomConnectionError(final Object[] args) {
		onRoomConnectError(args);
	}

	@Override
	public void onRoomReconnectAttempt(final Object[] args) {
		// Reconnect attempts are moved onto the UI thread before handling, like other signaling
		// callbacks.
		RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				onReconnectAttempt(args);
			}
		});
	}

	public boolean isMuteAllStream() {
		return isMuteAllStream;
	}

	public void setMuteAllStream(boolean muteAllStream) {
		isMuteAllStream = muteAllStream;
	}

	//Get the current state of the room
	public int getRoomStatus() {
		return _status;
	}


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
        if (_status != STATUS_ALLREADY) {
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

        if (_status != STATUS_ALLREADY) {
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
        if (_status != STATUS_IDLE) {
            return 2;
        }

        // Error 112 is only a warning. The join continues.
        if (isWifiProxy() && null != roomManagerObserver) {
            roomManagerObserver.onError(ERR_NETWORK_HASPROXY, "The HTTP agent in the network will cause UDP to be out of the mobile terminal.");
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
        connectCount = 0;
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
            myself.properties.put("devicetype", getDeviceType());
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
                if (error == 0 && _status == STATUS_CHECKING) {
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
                                if (error == 0 && _status == STATUS_GETTINGCFG) {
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
                    _status = STATUS_IDLE;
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
            connectCount++;
            isNeedReconnect = true;
            step2GetConfig(_host, _port, false, 1, new ClassRoomManagerAsyncHandler() {
                @Override
                public void onComplete(int error, Object value) {
                    XLog.i("step2GetConfig ret=" + error, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    // Success while _status is 2 only drops the signaling link. isNeedReconnect is
                    // already true when that drop is handled.
                    if (error == 0 && _status == STATUS_GETTINGCFG){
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
        }else if (_status == STATUS_IDLE){
            if (isWifiProxy() && roomManagerObserver != null){
                // The proxy warning goes through onError, but the join still continues.
                roomManagerObserver.onError(ERR_NETWORK_HASPROXY, "The HTTP agent in the network will cause UDP to be out of the mobile terminal.");
            }
            isLeaveRoom = false;
            roomUri = null;
            configRoomUri = null;
            _host = host;
            _port = port;
            connectCount = 0;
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
        setStatus(STATUS_DISCONNECTING);
        if (curStatus < STATUS_CONNECTING){
            setStatus(STATUS_DISCONNECTED);
        }else if (!force && curStatus != STATUS_CONNECTING){
            if (signal != null && signal.connected()){
                signal.disconnect();
            }else {
                if (signal != null) {
                    signal.disconnect();
                }
                setStatus(STATUS_DISCONNECTED);
            }
        }else if (signal != null){
            signal.disconnect();
            setStatus(STATUS_DISCONNECTED);
        }
        // This runs in every branch, so one leave can call disconnect more than once.
        if (signal != null){
            signal.disconnect();
        }
        connectCount = 0;
        isConnected = false;
        RemotePrinter.getInstance().stopUpLoadLogTimer();
        // The observer and the whiteboard notification run only if _status is 0 or 7 at this
        // point. Only then does the method return 2; otherwise it returns 0.
        if (_status == STATUS_IDLE || _status == STATUS_DISCONNECTING){
            if (roomManagerObserver != null){
                roomManagerObserver.onRoomLeaved();
            }
            if (tk_hasWhiteboard){
                TKNotificationCenter.getInstance().postNotificationName(1009);
            }
            setStatus(STATUS_IDLE);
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
     * As in the cameraId form and unPlayVideo(peerId), no status is checked. The renderer must be a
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
                if (mediaEngine != null){
                    mediaEngine.startLocalMedia();
                }
            }

            RoomUser usr = getUser(peerId);

            if (!TextUtils.isEmpty(cameraId)){
                peerId = peerId + ":"+  cameraId;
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
                // a stream played through its small stream is muted and detached there
                boolean small = usr.isSmall(peerId);
                usr.removeState(peerId);
                if (small) {
                    peerId = peerId + ":tksmall";
                }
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
 * detach all use the camera-suffixed id; mute and detach add ":tksmall" when it is played small.
 */
public int unPlayVideo(String peerId,String cameraId){
        XLog.i("unPlayVideo peerId = " + peerId + " cameraId" + cameraId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        int result = 0;
        if (_status != STATUS_ALLREADY){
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
                    // a stream played through its small stream is muted and detached there
                    boolean small = usr.isSmall(peerId);
                    usr.removeState(peerId);
                    if (small) {
                        peerId = peerId + ":tksmall";
                    }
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
        if (_status != STATUS_ALLREADY){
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
        if (_status != STATUS_ALLREADY){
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
        if (_status != STATUS_ALLREADY){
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
        if (_status != STATUS_ALLREADY){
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
        if (_status != STATUS_ALLREADY){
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
        if (_status != STATUS_ALLREADY){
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

        if (_status != STATUS_ALLREADY){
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


                // The stream must be in connectionIdToStream, or the call returns 3. The mute
                // update is sent only if the stream is also in completedStream, and the video flag
                // is kept.
                if (connectionIdToStream.containsKey(streamId)){
                    Stream st = connectionIdToStream.get(streamId);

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

    /**
     * Returns 0 on success, 2 outside status 6, 3 for an empty peerId, and 7 for a remote peer
     * with no entry in connectionIdToStream.
     */
    public int unPlayAudio(String peerId) {

        XLog.i("unPlayAudio peerId = " + peerId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (_status != STATUS_ALLREADY) {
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
            if (!connectionIdToStream.containsKey(peerId)) {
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
            if (_status != STATUS_ALLREADY) {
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
            if (_status != STATUS_ALLREADY) {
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
            if (_status != STATUS_ALLREADY) {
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
            if (_status != STATUS_ALLREADY) {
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
        boolean isUnchanged = false;
        do {
            if (_status != STATUS_ALLREADY) {
                ret = 2;
                break;
            }
            if (peerID == null || peerID.isEmpty() || (isAudioOnlyRoom == 1 && publishstate > 1)) {
                ret = 3;
                break;
            }

            if (peerID.equals(myself.peerId)) { //如果修改的是我的视音频
                // When the state is unchanged the broadcast below is suppressed, while
                // onChangeMyPublishStateOnly above still runs.
                if (myself.publishState == publishstate) isUnchanged = true;
                onChangeMyPublishStateOnly(publishstate);
            }

            if (!isUnchanged) {
                changeUserProperty(peerID, "__all", "publishstate", new Integer(publishstate));
            }

        } while (false);
        return ret;
    }

    public int disableLocalVideo(boolean isDisabled) {
        XLog.i("disableLocalVideo isDisable = " + isDisabled, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (_status != STATUS_ALLREADY) {
            return 2;
        }
        // Acts only on a real change, so repeated calls send nothing. The flag is set first so
        // that sendDeviceDisable reads the new value.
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
        if (_status != STATUS_ALLREADY) {
            return 2;
        }
        // Same ordering as disableLocalVideo: the flag is updated before sendDeviceDisable
        // uses it.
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
            if (_status != STATUS_ALLREADY) {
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
            if (_status != STATUS_ALLREADY) {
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
            if (_status != STATUS_ALLREADY) {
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
            if (_status != STATUS_ALLREADY) {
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
            if (_status != STATUS_ALLREADY) {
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
            if (_status != STATUS_ALLREADY) {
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
            if (_status != STATUS_ALLREADY) {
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
            if (_status != STATUS_ALLREADY) {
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
            if (_status != STATUS_ALLREADY) {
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
            if (_status != STATUS_ALLREADY || mediaEngine == null) {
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
        if (_status != STATUS_ALLREADY) {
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
        if (_status != STATUS_ALLREADY) {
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
            if (_status != STATUS_ALLREADY) {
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
            if (_status != STATUS_ALLREADY) {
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

    // 状态常量
    private final static int kStatusInited = 0;                         // TKRoom当前已创建状态
    private final static int kStatusCheckRoom = 1;                      // TKRoom当前执行checkRoom
    private final static int kStatusGetConfig = 2;                      // TKRoom当前执行getConfig

    private void step1Checkroom(final String host, final int port, final Map<String, Object> params, final ClassRoomManagerAsyncHandler onComplete) {
        setStatus(kStatusCheckRoom);

        final String url = getHttpOrHttps() + host + ":" + port + WEBFUNC_CHECKroom;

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
                                onComplete.onComplete(ERR_HTTP_REQUEST_FAILED, errorMessage);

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
                                        XLog.addPrinters(RemotePrinter.getInstance());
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
            final String url_fig = getHttpOrHttps() + host + ":" + port + WEBFUNC_GETCONFIG;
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
                                onComplete.onComplete(ERR_HTTP_REQUEST_FAILED, errorMessage);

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
                                return;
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
                                                    }
                                                    // Retry the speed test every 2 s until a server has answered
                                                    // or the room is left
                                                    final Timer speedTimer = new Timer();
                                                    speedTimer.schedule(new TimerTask() {
                                                        @Override
                                                        public void run() {
                                                            if (!isFirstArrive && !isLeaveRoom) {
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
                                                }
                                            } else {
                                                JSONObject js = news.optJSONObject(0);
                                                dealWithConfig(sighost, js, onComplete);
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
                // Each failed server reports -1 on the UI thread while no server has answered and
                // the room is not left, so one round can report several failures.
                RunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFirstArrive && !isLeaveRoom) {
                            onComplete.onComplete(-1, null);
                        }
                    }
                });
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


        roomIp = js.optString("change");

        if (js.has("docaddr")) {
            ClassDocServerAddrBackup = js.optJSONArray("docaddr").optString(0);
        }

        // Entries are appended and not cleared here, so repeated calls keep adding to the list.
        if (js.has("docaddr")) {
            JSONArray jss = js.optJSONArray("docaddr");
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
                        user.properties = AppRTCUtils.jsonToConcurrentMap(properties);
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
        connectionIdToStream.put(stream.getExtensionId(), stream);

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
            if (connectionIdToStream.size() == 0) {
                return null;
            }
            String key;
            for (Iterator<String> iterator = connectionIdToStream.keySet().iterator(); iterator.hasNext(); ) {
                key = iterator.next();
                if (streamId.equals(connectionIdToStream.get(key) == null ? "" : connectionIdToStream.get(key).getStreamId())) {
                    return connectionIdToStream.get(key);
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
                        roomUsers.remove(roomUser.peerId);
                    }
                }
            }
        }

        // Both maps are cleared whether or not the stream had completed.
        removeStreamByStreamId(connectionIdToStream, streamid);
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
                String url = getHttpOrHttps() + host + ":" + port + WEBFUNC_GETFILELIST;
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
                                            onComplete.onComplete(ERR_HTTP_REQUEST_FAILED, errorMessage);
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
            setMediaStatus(MEDIASATUS_INITIALIZING);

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
        if (_status < STATUS_CONNECTING || !isConnect) {
            roomUri = configRoomUri;
            // Status 3 is set before connect() is called.
            setStatus(STATUS_CONNECTING);
            signal = new SignalConnection(roomUri, methods, this, tk_user_secure_socket);
            signal.connect();
            // The timestamp is taken after connect() returns.
            connectStartTime = System.currentTimeMillis();
            isFirstConfig = false;
        }
    }

	/**
	 * 处理信令通道的 candidate、answer、ready 消息
	 */
	private void onSignalingMessage(final Object [] args)
	{
		JSONObject js = (JSONObject) args[0];

		if (js.has("mess"))
		{
			JSONObject jsmsg = js.optJSONObject("mess");
			if (jsmsg.has("type"))
			{
				if (jsmsg.optString("type").equals("candidate"))
				{
					String strcandidate = jsmsg.optString("candidate");
					JSONObject jscandidate = null;
					try
					{
						jscandidate = new JSONObject(strcandidate);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					

					String cad = jscandidate.optString("candidate");
					// 忽略 IPv6 和 TCP 候选
					if (Pattern.matches(".+ ([\\da-fA-F]{0,4}:){5,7}[\\da-fA-F]{0,4} .+", cad) || cad.indexOf("TCP") >= 0)
					{

					} else
					{

						if (roomIp != null && !TextUtils.isEmpty(roomIp))
						{
							cad = cad.replaceAll("(\\d+\\.){3}\\d+", roomIp);
						}
						TKIceCandidate ice = new TKIceCandidate(cad, jscandidate.optString("sdpMid"), Integer.parseInt(jscandidate.optString("sdpMLineIndex")));

						String streamId = js.optString("streamId","");
						if (streamId.isEmpty())
						{
							streamId = js.optString("peerId");
						}
						
						XLog.i("onSignalingMessage----candidate streamId = " +streamId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
						
						String connectionId = null;
						// Own published streams are found by stream id among the map's values and
						// resolved back to their connection id. Any other stream id is treated as
						// a subscription and uses that stream's extension id.
						if (publishStreamConnectionToStreamId.containsValue(streamId))
						{
							connectionId = getConnectionIdByStreamId(publishStreamConnectionToStreamId, streamId);
						} else
						{
							Stream stream = getStreamByStreamId(streamId);
							if (stream != null)
							{
								connectionId = stream.getExtensionId();
							}
						}
					
						if (!TextUtils.isEmpty(connectionId))
							mediaEngine.addRemoteIceCandidate(ice,connectionId);
					}
				} 
				else if (jsmsg.optString("type").equals("answer"))
				{
					SessionDescription.Type t = SessionDescription.Type.ANSWER;
					String sdp = jsmsg.optString("sdp");
					String streamId = js.optString("streamId","");
					if (streamId.isEmpty())
					{
						streamId = js.optString("peerId");
					}
					XLog.i("onSignalingMessage----answer streamId = " +streamId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
					
					String connectionId = null;
					if (publishStreamConnectionToStreamId.containsValue(streamId))
					{
						connectionId = getConnectionIdByStreamId(publishStreamConnectionToStreamId, streamId);
					} else
					{
						Stream stream = getStreamByStreamId(streamId);
						if (stream != null)
						{
							connectionId = stream.getExtensionId();
						}
					}
					

					if (!TextUtils.isEmpty(connectionId))
					{
						if (!TextUtils.isEmpty(connectionId))
							sdp = updateBandwidthRestriction(sdp, connectionId.equals(myself.peerId + ":screen") ? roomScreenMaxbps : roomVideoMaxbps);

						if (roomIp != null && !TextUtils.isEmpty(roomIp))
						{
							sdp = sdp.replaceAll("(\\d+\\.){3}\\d+", roomIp);
						}
						if (getChairmanConfigure(91))
						{
							// The opus rtpmap line is replaced by itself plus an fmtp line. A
							// nonzero audioBitrate is taken as kbps, so 64 turns
							// maxaveragebitrate=128000 into 64000.
							String temp = "a=rtpmap:111 opus/48000/2\na=fmtp:111 minptime=10;useinbandfec=1;maxaveragebitrate=128000;maxplaybackrate=48000;stereo=1";
							if (audioBitrate != 0)
							{
								temp = temp.replace("128000", audioBitrate * 1000 + "");
							}
							sdp = sdp.replace("a=rtpmap:111 opus/48000/2", temp);
						}
						XLog.i("onSignalingMessage----answer", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
						if (!TextUtils.isEmpty(connectionId))
							mediaEngine.processAnswer(new SessionDescription(t, sdp),connectionId);
					}
				} 
				else if (jsmsg.optString("type").equals("ready"))
				{
					String streamId = js.optString("streamId");
					if (streamId.isEmpty())
					{
						streamId = js.optString("peerId");
					}
					XLog.i("onSignalingMessage----ready streamId = " +streamId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
					String connectionId = null;
					Stream stream = null;
					if (hasStream(connectionIdToStream, streamId))
					{
						stream = getStreamByStreamId(streamId);
						if (stream != null)
						{
							connectionId = stream.getExtensionId();
						}
					} else
					{
						connectionId = null;
					}

					if (!TextUtils.isEmpty(connectionId) && stream != null)
					{

						String peerid = connectionId;

						// The user key is the connection id up to its first colon, so "abc:screen"
						// and "abc:cam1:tksmall" both look up user "abc".
						if (peerid.indexOf(":") != -1)
						{
							peerid = peerid.substring(0, peerid.indexOf(":"));
						}
						RoomUser user = roomUsers.get(peerid);
						if (peerid.equals(myself.peerId))
						{
							publishTime = 1;
							publishCount = 0;
						} else
						{
							stream.isConnected = true;
							stream.subTime = 1;
						}

						// From here the connection counts as completed. onSetProperty only reports
						// a remote user as publishing once its extension id is in completedStream.
						completedStream.put(connectionId, stream);
						XLog.i("onSignalingMessage  completedStream.streamid= " + stream + ", connectionid=" + connectionId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
						// If the local publish state is already 0 when the own connection becomes
						// ready, that publish is torn down at once.
						if (connectionId.equals(myself.peerId) && myself.publishState == 0)
						{
							unpublishStream(myself.peerId, "video");
						}
						
						
						if (roomManagerObserver != null)
						{
							if (connectionId.equals(myself.peerId))
							{
								roomManagerObserver.onInfo(INFO_PUBLISH_SECUESS, "publish secuess connectid = " + connectionId);
							} else
							{
								roomManagerObserver.onInfo(INFO_SUBSCRIBE_SECUESS, "subscribe secuess connectid = " + connectionId);
							}

							changeUserProperty(myself.peerId, "__all", "udpstate", 1);

							// Suffix order matters: media, screen and file shares are dispatched
							// first, and only the remaining ids are treated as camera streams of a
							// known user.
							if (connectionId.endsWith(":media"))
							{
								roomManagerObserver.onShareMediaState(getPeerIdBygetExtensionId(connectionId), 1, stream.attrMap);
								if (tk_hasWhiteboard)
									TKNotificationCenter.getInstance().postNotificationName(1018, getPeerIdBygetExtensionId(connectionId),  1,  stream.attrMap);
							} else if (connectionId.endsWith(":screen"))
							{
								roomManagerObserver.onShareScreenState(getPeerIdBygetExtensionId(connectionId), 1);
							} else if (connectionId.endsWith(":file"))
							{
								roomManagerObserver.onShareFileState(getPeerIdBygetExtensionId(connectionId), 1);
							} else if (user != null)
							{
								String cameraId ="";
								// With ":tksmall" stripped, the second segment is the camera id:
								// "abc:cam1:tksmall" gives user "abc" and camera "cam1". A plain
								// peer id leaves the camera id empty.
								String tempconnectionId = connectionId.replace(":tksmall", "");
								
								String userpeerid ;
								if (tempconnectionId.indexOf(":") != -1)
								{
									String[] temp = tempconnectionId.split(":");
									userpeerid = temp[0];
									if (temp.length >1) {
										cameraId = temp[1];
									}
									
									if (temp.length > 1)
									{
										cameraId = temp[1];
									} else
									{
										XLog.i("onSignalingMessage -- ready -- tempconnectionId = " + tempconnectionId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
									}
								} else
								{
									userpeerid = user.peerId;
								}

								if ((remoteDefaultVideoStreamType == TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_SMALL && connectionId.endsWith(":tksmall")) ||(connectionId.endsWith(":tksmall")&& user.isSmall(connectionId.replace(":tksmall", ""))))
								{
								
									setRemoteVideoStreamType_i(TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_SMALL,userpeerid,cameraId,false);
								}

							
								// Video state is tracked per camera under
								// "videoPublished:<cameraId>", or under plain "videoPublished"
								// when no camera id is present.
								String vkey = "videoPublished";
								if (!TextUtils.isEmpty(cameraId))
								{
									vkey += ":" + cameraId;
								}
								
								// Status callbacks come only from the main stream, so a small
								// stream never reports twice. Screenshot connections report video
								// but never audio.
								if (!connectionId.endsWith(":tksmall"))
								{
									int audioPublished = user.audioPublished;
									int videoPublished = user.properties.get(vkey) == null ? 0 : (int) user.properties.get(vkey);
									int newaudio = user.audioStatus();
									int newvideo = user.videoStatus(cameraId);
									XLog.i("onSignalingMessage videoPublished = " + videoPublished +"newvideo =" + newvideo + " peerid= " + userpeerid, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

									if (videoPublished != newvideo )
									{
										if (!TextUtils.isEmpty(cameraId))
										{
											roomManagerObserver.onUserVideoStatus(userpeerid,  newvideo, cameraId);
										} else
										{
											roomManagerObserver.onUserVideoStatus( userpeerid,  newvideo);
										}
										user.properties.put(vkey, newvideo);
									}

									if (!connectionId.endsWith(":screenshot") && audioPublished != newaudio)
									{
										roomManagerObserver.onUserAudioStatus( userpeerid,  newaudio);
										user.audioPublished = newaudio;
									}
								}
							}
						}
					}

				}

				else if (jsmsg.optString("type").equals("started"))
				{

				}
			}
		}
	}

	/**
	 * 收到 pubMsg；房间消息列表未就绪时先缓存
	 */
	private void onPubMsg(final Object [] args)
	{
		JSONObject js = (JSONObject) args[0];
		Map<String, Object> tempmap = null;
		try
		{
			tempmap = AppRTCUtils.jsonToMap(js);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Until the room message list is ready, pubMsg payloads are queued in arrival order
		// instead of being dispatched.
		if (!roomMsglistok)
		{
			if (roomEarlyMegs == null)
			{
				roomEarlyMegs = new ArrayList<Object>();
			}

			roomEarlyMegs.add(tempmap);

		} else
		{
			Map<String, Object> map;
			try
			{
				map = AppRTCUtils.jsonToMap(js);
				onRemoteMessage(true, false, map, js);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * 收到 delMsg
	 */
	private void onDelMsg(final Object [] args)
	{
		JSONObject js = (JSONObject) args[0];
		try
		{
			Map<String, Object> map = AppRTCUtils.jsonToMap(js);
			onRemoteMessage(false, false, map, js);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 用户属性变化
	 */
	private void onSetProperty(final Object [] args)
	{

		JSONObject param = (JSONObject) args[0];
		String id = param.optString("id");
		String fromId = param.optString("fromID");

		if (param.has("properties"))
		{
			JSONObject properties = param.optJSONObject("properties");
			XLog.i("onSetProperty peerId = " + id + " fromId = " + fromId + " properties = " + properties.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

			RoomUser user = roomUsers.get(id);
			// For the local user the stored myself object is updated even if roomUsers has no
			// entry for it. A publishstate change is handled before any field is copied.
			if (myself.peerId.equals(id))
			{
				user = myself;
				if (properties.has("publishstate"))
					onChangeMyPublishState(properties.optInt("publishstate"));
			}
			if (user != null)
			{

				if (properties.has("hasaudio"))
				{
					user.hasAudio = properties.optBoolean("hasaudio");
				}

				if (properties.has("hasvideo"))
				{
					user.hasVideo = properties.optBoolean("hasvideo");
				}
				if (properties.has("tk_maincamera"))
				{
					String old = (String) user.properties.get("tk_maincamera");
					String dev = properties.optString("tk_maincamera");
					if (!TextUtils.isEmpty(dev))
					{
						// Audio is stopped on the stream of the old main camera, the new camera is
						// stored, and audio is then started again. This happens only when that
						// stream exists and is not muted.
						Stream stream =  completedStream.get( user.peerId+ ":" +old);
						if (stream != null){
							if (!stream.isMuteAudio())
							unPlayAudio(user.peerId);
						}
						user.properties.put("tk_maincamera", dev);
						if (stream != null ){
							if (!stream.isMuteAudio())
							playAudio(user.peerId);
						}
					}
					// Removed here so the generic copy loop and the map handed to observers no
					// longer carry tk_maincamera.
					properties.remove("tk_maincamera");
				}

				if (properties.has("candraw"))
				{
					user.canDraw = properties.optBoolean("candraw");
				}


				if (properties.has("disableaudio"))
				{
					user.disableaudio = properties.optBoolean("disableaudio",false);
				}

				if (properties.has("disablevideo"))
				{
					user.disablevideo = properties.optBoolean("disablevideo",false);
				}
				
				if (properties.has("tk_enabledualstream"))
				{
					// Any value other than 1 turns dual stream off.
					if (properties.optInt("tk_enabledualstream") == 1) {
						user.enableDualStream = true;
					}else {
						user.enableDualStream = false;
					}
				}



				// After the typed fields, every remaining key is copied unchanged into
				// user.properties.
				Iterator<String> iterator = properties.keys();

				while (iterator.hasNext())
				{
					String key = iterator.next();
					user.properties.put(key, properties.opt(key));
				}

				if (roomManagerObserver != null)
				{
					try
					{
						Map<String, Object> map = AppRTCUtils.jsonToMap(properties);
						if (tk_hasWhiteboard)
							TKNotificationCenter.getInstance().postNotificationName(1008, user, map, fromId, param);

						Iterator<String> iter = properties.keys();
						while (iter.hasNext())
						{
							String key = iter.next();
							// Keys look like "publishstate" or "publishstate:cam1". The camera id
							// is everything after the first colon.
							if (key.startsWith("publishstate"))
							{
								String camearId = "";
								if (key.indexOf(":") != -1)
								{
									if (key.lastIndexOf(":") != key.length())
									{
										camearId = key.substring(key.indexOf(":") + 1);
									}
								}
								int newaudio = user.audioStatus();
								int newvideo = user.videoStatus(camearId);
								String vkey = "videoPublished";
								if (!TextUtils.isEmpty(camearId))
								{
									vkey += ":" + camearId;
								}
								int audioPublished = user.audioPublished;
								int videoPublished =  user.properties.get(vkey)==null? 0 : (int) user.properties.get(vkey);

								String exid = user.peerId;
								if (!TextUtils.isEmpty(camearId))
								{
									exid += ":" + camearId;
								} else
								{
									// Only the camera-less key refreshes user.publishState.
									user.publishState = (int) user.properties.get("publishstate");
								}

								// Remote connections are closed when their publish state drops to
								// none. The local user's own connection is never closed here.
								if (user.getpublishstate(camearId) == RoomUser.PUBLISH_STATE_NONE && mediaEngine != null &&!exid.equals(myself.peerId))
								{
									mediaEngine.closeConnection(exid);
								}

								// When neither audio nor video was reported yet and no connection
								// exists, nothing has changed for observers, so the key is
								// skipped.
								if (audioPublished == 0 && videoPublished == 0)
								{
									if (mediaEngine != null)
									{
										if (mediaEngine.getConnection(exid) == null)
										{
											continue;
										}
									}
								}

								// Turning video on is reported only after the connection exists
								// and is completed. Turning it off is reported at once. Publish
								// state 4 forces a report even when the value is unchanged.
								if ((((mediaEngine != null && mediaEngine.getConnection(exid) != null) && (completedStream.containsKey(exid)) && newvideo == 1) || newvideo == 0) && (videoPublished != newvideo || user.getPublishState() == 4))
								{
									if (!TextUtils.isEmpty(camearId))
									{
										roomManagerObserver.onUserVideoStatus(user.peerId,  newvideo, camearId);
									} else
									{
										roomManagerObserver.onUserVideoStatus( user.peerId,  newvideo);
									}
									user.properties.put(vkey, newvideo);
								}
								if ((((mediaEngine != null && mediaEngine.getConnection(exid) != null) && completedStream.containsKey(exid) && newaudio == 1) || newaudio == 0 || user.getPublishState() == 4) && (audioPublished != newaudio || user.getPublishState() == 4))
								{
									roomManagerObserver.onUserAudioStatus( user.peerId,  newaudio);
									user.audioPublished = newaudio;
								}
							}
						}

						roomManagerObserver.onUserPropertyChanged(user, map, fromId);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 被踢出房间
	 */
	private void onUserKickOut(final Object [] args)
	{
		//如果是回放就返回
		if(roomId.endsWith(":playback"))
			return;
		// Stays 0 when no payload or reason arrives.
		int  reason = 0;
		if(args != null && args.length>0){
			
			JSONObject js = (JSONObject) args[0];
			
			if(js != null){
				reason = js.optInt("reason");
			}
			
			String jsstr = "";
			if(js != null)
				jsstr = js.toString();
			XLog.i("onParticipantEvicted  = " + jsstr, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
			if (tk_hasWhiteboard)
				TKNotificationCenter.getInstance().postNotificationName(1012,js);
		}
	
		if (roomManagerObserver != null)
		{
			roomManagerObserver.onKickedout( reason);
		}
		
		// Observers hear of the eviction before leaveRoom runs, and leaveRoom is posted to the UI
		// thread.
		RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				leaveRoom();
			}
		});
	}

	/**
	 * 用户加入房间
	 */
	private void onUserJoin(final Object [] args)
	{
		JSONObject data = (JSONObject) args[0];
		String id = data.optString("id");
		XLog.i("participantJoined peerId = " + id, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

		if (data.has("properties"))
		{
			JSONObject properties = data.optJSONObject("properties");
			// An existing entry is reused, so a re-join updates the same RoomUser. Its properties
			// map is replaced as a whole.
			RoomUser user = roomUsers.get(id);
			if (user == null)
			{
				user = new RoomUser();
				user.peerId = id;
			}

			try
			{
				user.properties = AppRTCUtils.jsonToConcurrentMap(properties);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			// Fields missing from properties fall back to "", false or 0.
			user.nickName = properties.optString("nickname");
			user.hasAudio = properties.optBoolean("hasaudio");
			user.hasVideo = properties.optBoolean("hasvideo");
			user.canDraw = properties.optBoolean("candraw");
			user.role = properties.optInt("role");
			user.publishState = properties.optInt("publishstate");

			roomUsers.put(user.peerId, user);

			if (roomManagerObserver != null)
			{
				roomManagerObserver.onUserJoined( user, false);
			}
			if (tk_hasWhiteboard)
				TKNotificationCenter.getInstance().postNotificationName(1006,user,false,data);
		} 
	}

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
        if (_status < STATUS_JOINING) {
            setStatus(STATUS_JOINING);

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

                    setStatus(STATUS_ALLREADY);


                    for (int i = 0; i < jsobj.optJSONArray("userlist").length(); i++) {
                        JSONObject user = jsobj.optJSONArray("userlist").optJSONObject(i);
                        RoomUser roomUser = new RoomUser(user);
                        roomUsers.put(roomUser.peerId, roomUser);

                        if (roomManagerObserver != null) {
                            roomManagerObserver.onUserJoined(roomUser, true);
                        }
                    }

                    JSONArray jsStreams = jsobj.optJSONObject("roominfo").optJSONArray("streams");
                    for (int i = 0; i < jsStreams.length(); i++) {
                        JSONObject jsstream = jsStreams.optJSONObject(i);

                        Stream stream = new Stream(jsstream);
                        // Streams are indexed by extension id before subscribing, so the lookup
                        // exists when the subscription is set up.
                        connectionIdToStream.put(stream.getExtensionId(), stream);

                        if (jsstream != null) {
                            subscribeFromPeer(jsstream);
                        }
                    }


                    JSONObject messages = jsobj.optJSONObject("msglist");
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

                    if (tk_hasWhiteboard) {
                        TKNotificationCenter.getInstance().postNotificationName(1005, jsobj.optJSONArray("userlist"), list, jsobj);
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
                    for (Object message : list) {
                        if (message instanceof Map) {
                            onRemoteMessage(true, true, (Map<String, Object>) message, null);
                        }
                    }

                    if (roomManagerObserver != null) {
                        roomManagerObserver.onInfo(INFO_ENTER_ROOM_FINISH, "enter room finish");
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
        if (_status == STATUS_CONNECTED && mediaStatus == MEDIASATUS_RUNNING) {
            step4Join();
        } else if (_status == STATUS_DISCONNECTED) {
            if (mediaStatus == MEDIASATUS_IDLE) {
                setStatus(STATUS_IDLE);  // auto exit room
            }
        }
    }

    private void setStatus(int newStatus) {
        _status = newStatus;
        if (_status == STATUS_ALLREADY) {

            // Entering status 6 adds the local user to roomUsers. A nonzero publish state
            // republishes the camera stream.
            roomUsers.put(myself.peerId, myself);

            if (myself.publishState > 0) {           // 初始化自己的发布状态
                publishStream(myself.peerId, "video");

                checkDevice(myself.publishState);
            }


        } else if (_status == STATUS_DISCONNECTED) {
            if (mediaEngine != null) {
                mediaEngine.closeAllConnection();

                // Leaving jumps straight to status 0 before the cleanup below runs. By the time
                // checkCurrentStatus is reached, _status is no longer 8, so it does not leave a
                // second time.
                if (isLeaveRoom) {
                    tk_max_reconnect_count = -1;
                    setStatus(STATUS_IDLE);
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
            connectionIdToStream.clear();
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
                mediaPlayers.get(audioid).release();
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


        } else if (_status == STATUS_IDLE) {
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
        if (_status == STATUS_ALLREADY) {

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
                                 roomManagerObserver.onError(ERR_PUBLISH_ROOMMAXVIDEOLIMITED, "Room video has reached the upper limit.");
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

                                             roomManagerObserver.onError(ERR_PUBLISH_FAILED, "connectionId = " + finalConnectionId1);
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
                                 roomManagerObserver.onInfo(INFO_SDK_CHANGE_PUBLISH_STATE, "sdk change publishstate");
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

	/**
	 * Ack for publishing the small (":tksmall") stream, handled on the UI thread. args[0] is the
	 * error code. args[1] is the error text on failure or the stream id on success.
	 */
	private void ackPublishSmallVideo(final Object[] args) {
		RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				int errorCode = (int) args[0];
				XLog.i("publishSmall_Ack errorCode = "+errorCode, TAG,
						Thread.currentThread().getStackTrace()[2].getLineNumber());
				if (errorCode != 0) {
					String errorDes = (String) args[1];
					XLog.e(errorDes, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

					// Error code 2 ends handling with no retry and no observer call.
					if (errorCode == 2)
						return;

					// 重试连接直播小流
					if (publishCount > tk_max_reconnect_count && tk_max_reconnect_count != -1) {
						if (roomManagerObserver != null) {
							roomManagerObserver.onError(ERR_PUBLISH_ROOMMAXVIDEOLIMITED,
									"Room video has reached the upper limit.");
						}
					}else{
						// new Handler() binds to the looper of the thread running this runnable,
						// so the delayed retry runs on that same thread.
						Handler handler = new Handler();
						// The peer id is captured now for the error 31 text. The retry itself
						// reads myself.peerId again when it fires.
						final String finalConnectionId1 = myself.peerId;
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// unpublishStream removes the map entry itself only when it sends.
								// When it returns early (status not 6, or no stream id recorded),
								// this removal still clears the entry so the republish below
								// starts fresh.
								unpublishStream(myself.peerId + ":tksmall", "video");
								if (publishStream.containsKey(myself.peerId + ":tksmall")) {
									publishStream.remove(myself.peerId + ":tksmall");
								}

								// Republish only while the user still has a publish state above 0.
								// A user who stopped publishing during the delay is left
								// unpublished.
								if (myself.publishState > 0) {
									publishStream(myself.peerId + ":tksmall", "video");
									if (roomManagerObserver != null) {
										roomManagerObserver.onError(ERR_PUBLISH_FAILED, "connectionId = " + finalConnectionId1);
									}
								}

							}
						}, publishTime * 1000);
						// Each failure doubles the delay until it reaches 4 or more. Starting from
						// 1, retries wait 1, 2, 4, 4… seconds; starting from 3, they wait 3, 6, 6…
						// seconds.
						if (publishTime<4)
						{
							publishTime*=2;
						}
						if (roomManagerObserver != null) {
							roomManagerObserver.onInfo(INFO_SDK_CHANGE_PUBLISH_STATE, "sdk change publishstate");
						}
					}
					
					

				} else {
					// On success args[1] must be a Long, the server stream id. It is stored as a
					// decimal string keyed by "<peerId>:tksmall".
					String localStreamId = ((Long) args[1]).longValue() + "";
					publishStreamConnectionToStreamId.put(myself.peerId + ":tksmall", localStreamId);
					// Local small-stream capture starts only when no record file path is set.
					if (mediaEngine != null&&TextUtils.isEmpty(recordFilePath)) {
						mediaEngine.startLocalSmallMedia();
					}

					if (!TextUtils.isEmpty(myself.peerId) && mediaEngine != null) {
						// In an audio-only room (isAudioOnlyRoom == 1) the offer never carries
						// video, whatever the user's video flag.
						mediaEngine.generateOffer(myself.peerId + ":tksmall", true, myself.hasAudio,
								isAudioOnlyRoom != 1 ? myself.hasVideo : false);
					}
				}
			}
		});

	}

	/**
	 * 开始共享音视频
	 *
	 * @param url 媒体地址
	 * @param isVideo 是否包含视频
	 * @param toWho 接收者
	 * @param attsMap 附加属性
	 */
	public void startShareMedia(String url, boolean isVideo, String toWho, Map<String, Object> attsMap) {
		JSONObject data = new JSONObject();
		JSONObject dataAttributes = new JSONObject();
		try {
			data.put("state", "url");
			data.put("audio", true);
			data.put("video", isVideo);
			data.put("extensionId", myself.peerId + ":media");
			// Caller attributes are copied first, so any "type" or "toID" keys in attsMap are
			// overwritten below. attsMap must not be null.
			for (String key : attsMap.keySet()) {
				dataAttributes.put(key, attsMap.get(key));
			}
			dataAttributes.put("type", "media");
			dataAttributes.put("toID", toWho);
			data.put("attributes", dataAttributes);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XLog.i("startShareMedia = " + data.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		signal.sendMessage("publish", "media", data, url);
	}

	private void ackMediaShare(Object[] args) {
		int errorCode = (int) args[0];
		XLog.i("ackMediaShare errorCode = " + errorCode, TAG,
				Thread.currentThread().getStackTrace()[2].getLineNumber());
		if (errorCode != 0) {
			String errorDes = (String) args[1];
			if (roomManagerObserver != null) {
				roomManagerObserver.onError(errorCode, "publishvideo");
			}
			XLog.e(errorDes, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		} else {
			// A successful media share clears the "VideoWhiteboard" messages for everyone.
			delMsg("VideoWhiteboard", "VideoWhiteboard", "__all", null);
		}
	}

	/**
	 * 停止共享音视频
	 *
	 * @return true 接口调用成功，false接口调用失败，比如已停止共享，再次停止共享返回false
	 */
	public boolean stopShareMedia()
	{
		boolean isStop = false;
		XLog.i("stopShareMedia", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		// Returns false when no media stream is listed. Unpublish and connection close happen
		// without waiting for the ack.
		if (getStreamByType(completedStream, "media") != null) {
			signal.sendMessage("unpublish", "media", getStreamByType(completedStream, "media").getStreamId());
			mediaEngine.closeConnection(getStreamByType(completedStream, "media").getExtensionId());
			isStop = true;
		}
		return isStop;
	}
	private void ackMediaStop(Object[] args) {
		int errorCode = (int) args[0];
		XLog.i("ackStopShareMedia errorCode = "+errorCode, TAG,
				Thread.currentThread().getStackTrace()[2].getLineNumber());
		if (errorCode != 0) {
			String errorDes = (String) args[1];
			XLog.e( errorDes, TAG,
					Thread.currentThread().getStackTrace()[2].getLineNumber());
		} else {
			Object object = args[1];
			if (object instanceof Boolean) {
				boolean issuccess = (boolean) object;
			}
		}
	}

	/**
	 * 操作播放实例---快进定位
	 * 
	 * @param pos
	 */
	public void seekMedia(long pos) {
		XLog.i( "seekMedia pos = " + pos, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		// Seeking does nothing when no shared media stream is listed.
		if (getStreamByType(completedStream, "media") != null) {
			JSONObject data = new JSONObject();
			try {
				data.put("type", "seek");
				data.put("pos", pos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			signal.sendMessage("controlmedia", null, getStreamByType(completedStream, "media").getStreamId(), data);
		}
	}

	/**
	 * 操作播放实例---暂停播放
	 * 
	 * @param isPlay
	 */
	public void playMedia(boolean isPlay) {
		XLog.i("playMedia isPlay = " + isPlay, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		// Only the first call while isControlMedia is false sends a command. Later calls are
		// ignored until the flag is cleared elsewhere. Nothing is sent when no shared media stream
		// is listed.
		if (!isControlMedia && getStreamByType(completedStream, "media") != null) {
			isControlMedia = true;
			JSONObject data = new JSONObject();
			try {
				data.put("type", "pause");
				data.put("pause", !isPlay);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			signal.sendMessage("controlmedia", null, getStreamByType(completedStream, "media").getStreamId(), data,
					null);
		}
	}

	/**
	 * 回放定位
	 * 
	 * @param positionTime 定位时间
	 */
	public void seekPlayback(long positionTime) {
		XLog.i("seekPlayback positionTime = " + positionTime, TAG,
				Thread.currentThread().getStackTrace()[2].getLineNumber());
		signal.sendMessage("seekPlayback", null, positionTime);
	}

	/**
	 * 暂停回放
	 */
	public void pausePlayback() {
		XLog.i("pausePlayback", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		signal.sendMessage("pausePlayback", null);
	}

	/**
	 * 恢复回放
	 */
	public void resumePlayBack() {
		XLog.i("resumePlayBack", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		signal.sendMessage("Playback", null);
	}

	public void connected() {// 链接成功
		RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				// With mediaStatus 2 the engine is configured and local capture starts, unless a
				// record file is set or the camera auto-closes. Otherwise the engine is only
				// created or given the local id.
				if (mediaStatus == MEDIASATUS_RUNNING) {
					if (mediaEngine != null) {
						mediaEngine.setLocalId(myself.peerId);
						enableLocalAudio(myself.hasAudio);
						enableLocalVideo(myself.hasVideo);
						mediaEngine.setVideoProfile(getRoomVideoW(), getRoomVideoH(), roomVideoFps);
						if (TextUtils.isEmpty(recordFilePath) && !tk_auto_close_camera){
							mediaEngine.startLocalMedia();
						}
					}
					setStatus(STATUS_CONNECTED);
					checkCurrentStatus();
				} else {
					if (mediaEngine != null) {
						mediaEngine.setLocalId(myself.peerId);
					} else {
						step2InitMedia();
					}
					setStatus(STATUS_CONNECTED);
					connectCount++;
				}
			}
		});
	}

	/**
	 * Returns 2 when the room status is not 6, 6 when no stream id is known for the connection,
	 * and 0 after sending. An empty type means "video".
	 */
	private int unpublishStream(String connectid, String type) {
		if (_status != STATUS_ALLREADY)
			return 2;
		if (!publishStreamConnectionToStreamId.containsKey(connectid)) {
			return 6;
		}

		String streamType = type;
		if (TextUtils.isEmpty(type)) {
			streamType = "video";
		}

		XLog.i("unpublish connectionId = " + connectid + " type = " + type, TAG,
				Thread.currentThread().getStackTrace()[2].getLineNumber());

		// Small streams unpublish under a suffixed type, e.g. "video:tksmall". Other users are
		// told dual stream is off.
		if (connectid.endsWith(":tksmall")) {
			streamType = streamType + ":tksmall";
			changeUserProperty(myself.peerId, "__allExceptSender", "tk_enabledualstream", 0);
		}

		// The stream id is looked up before both maps drop the entry. Moving the removals above
		// this line would send a null id.
		signal.sendMessage("unpublish", streamType, publishStreamConnectionToStreamId.get(connectid));
		publishStream.remove(connectid);
		publishStreamConnectionToStreamId.remove(connectid);
		if (mediaEngine != null) {
			mediaEngine.closeConnection(connectid);
			mediaEngine.updateVideoTrack(connectid);
		}
		return 0;
	}

	private void ackUnpublishVideo(Object[] args) {
		int errorCode = (int) args[0];
		XLog.i("unpublish_Ack errorCode = " + errorCode, TAG,
				Thread.currentThread().getStackTrace()[2].getLineNumber());
		if (errorCode != 0) {
			String errorDes = (String) args[1];
			XLog.e(errorDes, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		} else {
			Object object = args[1];
			if (object instanceof Boolean) {
				boolean issuccess = (boolean) object;
			}
		}
	}

	private void ackUnpublishSmallVideo(Object[] args) {
		int errorCode = (int) args[0];
		XLog.i("unpublishSmall_Ack errorCode" + errorCode, TAG,
				Thread.currentThread().getStackTrace()[2].getLineNumber());
		if (errorCode != 0) {
			String errorDes = (String) args[1];
			XLog.e(errorDes, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		} else {
			Object object = args[1];
			if (object instanceof Boolean) {
				boolean issuccess = (boolean) object;

			}
		}
	}

	/**
	 * Subscribes to a stream described by server JSON. Returns 2 when not in status 6, 4 when the
	 * owning peer is not in roomUsers, and 0 after sending.
	 */
	private int subscribeFromPeer(JSONObject stream) {
		if (_status != STATUS_ALLREADY)
			return 2;

		String id = stream.optString("extensionId");
		// The numeric "id" field becomes the stream id string. A missing id yields "0".
		String streamid = stream.optLong("id") + "";

		if (id.endsWith(":media")) {
			id = id.replace(":media", "");
		}
		if (id.endsWith(":screen")) {
			id = id.replace(":screen", "");
		}
		if (id.endsWith(":file")) {
			id = id.replace(":file", "");
		}

		// Anything after the first colon is cut. For example, "abc:tksmall" and "abc:x:y" both
		// become the peer id "abc".
		if (id.indexOf(":") != -1) {
			id = id.substring(0, id.indexOf(":"));
		}

		if (id.endsWith(":tksmall")) {
			id = id.replace(":tksmall", "");
		}

		RoomUser user = roomUsers.get(id);
		if (user == null) {
			return 4;
		} else {
			if (!stream.optString("extensionId").endsWith(":media")) {
				user.watchStatus = 1;
			}

			if (!stream.optString("extensionId").endsWith(":screen")) {
				user.watchStatus = 1;
			}
			if (!stream.optString("extensionId").endsWith(":file")) {
				user.watchStatus = 1;
			}

			JSONObject data = new JSONObject();
			try {
				data.put("streamId", streamid);
				data.put("browser", "chrome-stable");
				data.put("video", stream.optBoolean("video"));
				data.put("audio", stream.optBoolean("audio"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			XLog.i("subscribeFromPeer steamId = " + streamid + " ExtensionId = " + id, TAG,
					Thread.currentThread().getStackTrace()[2].getLineNumber());
			signal.sendMessage("subscribe", streamid, data, null);
		}
		return 0;
	}

	/**
	 * On error the stream is subscribed again for as long as it is still listed, with no retry
	 * count. On a true ack a receive offer (second argument false) is generated.
	 */
	private void ackSubscribe(Object[] args, String streamid) {
		int errorCode = (int) args[0];
		XLog.i("subscribeError=" + errorCode, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		if (errorCode != 0) {
			String errorDes = (String) args[1];
			if (getStreamByStreamId(streamid) != null) {
				subscribe(streamid);
			}
		} else {
			Object object = args[1];
			if (object instanceof Boolean) {
				boolean issuccess = (boolean) object;
				if (issuccess) {
					Stream stream1 = getStreamByStreamId(streamid);
					if (mediaEngine != null && stream1 != null) {
						mediaEngine.generateOffer(stream1.getExtensionId(), false, stream1.isAudio(),
								stream1.isVideo());
					}
				}
			}
		}
	}

	/**
	 * Like subscribeFromPeer but looks the stream up by id. Returns 3 for an unknown stream and 4
	 * for an unknown user. Only the ":media" suffix is stripped.
	 */
	private int subscribe(String streamid) {
		if (_status != STATUS_ALLREADY)
			return 2;

		Stream stream = getStreamByStreamId(streamid);
		if (stream == null) {
			return 3;
		} else {
			String id = stream.getExtensionId();
			if (id.endsWith(":media")) {
				id = id.replace(":media", "");
			}
			RoomUser user = roomUsers.get(id);
			if (user == null) {
				return 4;
			} else {
				JSONObject data = new JSONObject();
				try {
					data.put("streamId", streamid);
					data.put("browser", "chrome-stable");
					data.put("video", stream.isVideo());
					data.put("audio", stream.isAudio());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				XLog.i("subscribe steamId = " + streamid + " ExtensionId = " + stream.getExtensionId(), TAG,
						Thread.currentThread().getStackTrace()[2].getLineNumber());
				signal.sendMessage("subscribe", streamid, data, null);
			}
		}
		return 0;
	}

	private int unsubscribeFromPeer(JSONObject stream) {
		if (_status != STATUS_ALLREADY)
			return 2;

		String streamid = stream.optString("id");
		if (getStreamByStreamId(streamid) == null)
			return 2;
		String id = getStreamByStreamId(streamid).getExtensionId();
		Stream unsubstream = getStreamByStreamId(streamid);
		if (mediaEngine != null) {
			// The engine connection is closed under the full extension id, before any suffix is
			// stripped.
			mediaEngine.closeConnection(id);
		}

		if (id.endsWith(":media")) {
			id = id.replace(":media", "");
		}

		if (id.endsWith(":screen")) {
			id = id.replace(":screen", "");
		}
		if (id.endsWith(":file")) {
			id = id.replace(":file", "");
		}

		RoomUser user = roomUsers.get(id);
		if (user == null) {
			return 0;
		} else {
			// A camera stream whose user is not being watched (watchStatus 0) is not unsubscribed.
			// Media, screen and file streams always are.
			if (user.watchStatus == 0 && !unsubstream.getExtensionId().endsWith(":media")
					&& !unsubstream.getExtensionId().endsWith(":screen")
					&& !unsubstream.getExtensionId().endsWith(":file")) {
				return 2;
			} else {
				String sender = user.peerId + "_webcam";
				HashMap<String, Object> namedParameters = new HashMap<String, Object>();
				namedParameters.put("sender", sender);
				JSONObject objData = new JSONObject(namedParameters);

				XLog.i("unsubscribe streamId = " + streamid + objData.toString(), TAG,
						Thread.currentThread().getStackTrace()[2].getLineNumber());
				signal.sendMessage("unsubscribe", streamid, streamid);

				if (roomManagerObserver != null) {
					if (unsubstream.getExtensionId().endsWith(":media")) {
						if (unsubstream != null) {
							// Share-ended callbacks report state 0 to the observer. Media shares
							// also notify the whiteboard (1018) only when tk_hasWhiteboard is set.
							roomManagerObserver.onShareMediaState(
									getPeerIdBygetExtensionId(unsubstream.getExtensionId()),
									0, unsubstream.attrMap);
							if (tk_hasWhiteboard) {
								TKNotificationCenter.getInstance().postNotificationName(
										1018,
										getPeerIdBygetExtensionId(unsubstream.getExtensionId()),
										0, unsubstream.attrMap);
							}
						}
					} else if (unsubstream.getExtensionId().endsWith(":screen")) {
						if (unsubstream != null) {
							roomManagerObserver.onShareScreenState(
									getPeerIdBygetExtensionId(unsubstream.getExtensionId()),
									0);
						}
					} else if (unsubstream.getExtensionId().endsWith(":file")) {
						if (unsubstream != null) {
							roomManagerObserver.onShareFileState(
									getPeerIdBygetExtensionId(unsubstream.getExtensionId()),
									0);
						}
					}
				}
				user.watchStatus = 0;
			}
		}
		return 0;
	}

	private int unsubscribe(String streamid) {
		if (_status != STATUS_ALLREADY)
			return 2;
		if (getStreamByStreamId(streamid) == null)
			return 2;
		String id = getStreamByStreamId(streamid).getExtensionId();

		Stream unsubstream = getStreamByStreamId(streamid);

		mediaEngine.closeConnection(id);
		if (id.endsWith(":media")) {
			id = id.replace(":media", "");
		}
		if (id.endsWith(":screen")) {
			id = id.replace(":screen", "");
		}
		if (id.endsWith(":file")) {
			id = id.replace(":file", "");
		}

		RoomUser user = roomUsers.get(id);
		if (user == null) {
			return 0;
		} else {
			// Only ":media" streams bypass the unwatched check here.
			if (user.watchStatus == 0 && !unsubstream.getExtensionId().endsWith(":media")) {
				return 2;
			} else {
				String sender = user.peerId + "_webcam";
				XLog.i("unsubscribe streamId = " + streamid, TAG,
						Thread.currentThread().getStackTrace()[2].getLineNumber());
				signal.sendMessage("unsubscribe", streamid, streamid);
				user.watchStatus = 0;
			}
		}
		return 0;
	}

	private void ackUnSubscribe(Object[] args, String streamId) {
		int errorCode = (int) args[0];
		XLog.i("unsubscribe_Ack errorCode = " + errorCode, TAG,
				Thread.currentThread().getStackTrace()[2].getLineNumber());

		if (errorCode != 0) {
			String errorDes = (String) args[1];
			XLog.e("unsubscribe=" + errorDes, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
	}

	public void enableOtherAudio(boolean isMute) {
		XLog.i("enableOtherAudio  isMute = " + isMute, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		for (String key : completedStream.keySet()) {
			JSONObject dataRoot = new JSONObject();
			JSONObject dataMsg = new JSONObject();
			JSONObject dataConfig = new JSONObject();
			JSONObject dataMuteStream = new JSONObject();

			// The entry keyed by the user's own peer id is skipped.
			if (key.equals(myself.peerId)) {
				continue;
			}

			// A null entry ends the loop, so streams after it are not updated.
			if (completedStream.get(key) == null) {
				XLog.i("enableOtherAudio completedStream.get(key) = null ", TAG, 0);
				break;
			}

			try {
				dataRoot.put("streamId", completedStream.get(key).getStreamId());
				dataMsg.put("type", "updatestream");
				dataMuteStream.put("video", false);
				// Video mute is always sent as false. Only the audio flag follows the argument,
				// and the local Stream copy is updated to match.
				dataMuteStream.put("audio", isMute);
				dataConfig.put("muteStream", dataMuteStream);
				dataMsg.put("config", dataConfig);
				dataRoot.put("msg", dataMsg);
				completedStream.get(key).setMuteVideo(false);
				completedStream.get(key).setMuteAudio(isMute);
				XLog.i("enableOtherAudio==muteStream video=false audio = " + isMute, TAG, 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			signal.sendMessage("signaling_message", null, dataRoot);
		}
	}

    public void startRecordStream(final String peerid, final int convert, final StreamRecordCallBack callBack) {

        // Without a callback nothing is sent. A status other than 6, an empty peerid or a peer
        // whose stream is not in completedStream answers code 2.
        if (null != callBack) {
            if (_status != STATUS_ALLREADY) {

                callBack.callback(2, null);
            } else {
                if (null == peerid || "".equals(peerid) || myself == null) {
                    callBack.callback(2, null);
                } else if (peerid.equals(myself.peerId) && !completedStream.containsKey(peerid)) {
                    callBack.callback(2, null);

                } else if (!peerid.equals(myself.peerId) && !completedStream.containsKey(peerid)) {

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
            if (_status != STATUS_ALLREADY) {

                callBack.callback(2, "");
            } else {
                if (null == peerid || "".equals(peerid) || myself == null) {
                    callBack.callback(2, "");
                } else if (peerid.equals(myself.peerId) && !completedStream.containsKey(peerid)) {
                    callBack.callback(2, "");

                } else if (!completedStream.containsKey(peerid)) {
                    callBack.callback(2, "");

                } else {

                    final Stream stream = completedStream.get(peerid);
                    if (null != stream) {
                        JSONObject js = new JSONObject();
                        try {
                            js.put("streamId", stream.getStreamId());

                            XLog.i("stopRecordStream = " + js.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            signal.sendMessage("stopRecordStream", callBack, js);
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
        if (_status != STATUS_ALLREADY) {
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

        if (_status != STATUS_ALLREADY) {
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
        int maxShortSide = 720;
        if (screenWidth > screenHeight) {
            if (screenHeight > maxShortSide) {
                screenWidth = (int) ((double) dm.widthPixels * ((double) maxShortSide / (double) dm.heightPixels));
                screenHeight = maxShortSide;
            }
        } else {
            if (screenWidth > maxShortSide) {
                screenHeight = (int) ((double) dm.heightPixels * ((double) maxShortSide / (double) dm.widthPixels));
                screenWidth = maxShortSide;
            }
        }
        roomScreenMaxbps = getMaxBPS(screenWidth * screenHeight, 20);
    }

    /**
     * pixelCount is width times height. Tiers are by area. Up to 640x480 the split is at 20 fps;
     * above that there are three bands: under 15, 15 to 20, and over 20. For example, 640x480 at
     * 15 fps gives 384. The result becomes the SDP b=AS value, read as kilobits per second.
     */
    private int getMaxBPS(int pixelCount, int fr) {
        int dw;
        if (pixelCount <= 80 * 60) {
            if (fr < 20) {
                dw = 64;
            } else {
                dw = 96;
            }
        } else if (pixelCount <= 176 * 144) {
            if (fr < 20) {
                dw = 128;
            } else {
                dw = 192;
            }
        } else if (pixelCount <= 320 * 240) {
            if (fr < 20) {
                dw = 256;
            } else {
                dw = 384;
            }
        } else if (pixelCount <= 640 * 480) {
            if (fr < 20) {
                dw = 384;
            } else {
                dw = 512;
            }
        }
        else if (pixelCount <= 1280 * 720) {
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
    private void onRemoteMessage(boolean add, final boolean inList, final Map<String, Object> message, JSONObject response) {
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
                        roomManagerObserver.onInfo(INFO_SDK_CHANGE_PUBLISH_STATE, "sdk change publishstate");
                    }
                }
                if (getStreamByType(connectionIdToStream, "media") != null) {
                    Stream s = getStreamByType(connectionIdToStream, "media");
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
                        roomManagerObserver.onInfo(INFO_SDK_CHANGE_PUBLISH_STATE, "sdk change publishstate");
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
            TKNotificationCenter.getInstance().postNotificationName(1004, add, id, name, ts, data, inList, fromeId, associatedMsgID, associatedUserID, response);
        }

        if (!isWbMsg) {
            if (null != roomManagerObserver) {
                if (add) {
                    if (null != roomManagerObserver) {
                        // Both overloads are called for each message, first without and then with
                        // response, so an observer implementing both sees every message twice.
                        roomManagerObserver.onRemotePubMsg(id, name, ts, data, inList, fromeId, associatedMsgID, associatedUserID);
                        roomManagerObserver.onRemotePubMsg(id, name, ts, data, inList, fromeId, associatedMsgID, associatedUserID, response);
                    }

                } else {
                    if (null != roomManagerObserver) {
                        roomManagerObserver.onRemoteDelMsg(id, name, ts, data, inList, fromeId, associatedMsgID, associatedUserID);
                        roomManagerObserver.onRemoteDelMsg(id, name, ts, data, inList, fromeId, associatedMsgID, associatedUserID, response);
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
            temLong = (int) o;
        } else if (o instanceof String) {
            temLong = Long.valueOf((String) o);
        } else {
            temLong = (long) o;
        }

        return temLong;
    }

    //设置用户麦克、摄像头开关
    private void onChangeMyPublishState(int newState) {
        XLog.i("onChangeMyPublishState " + myself.publishState + " to " + newState, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (newState > 0) {
            if (!connectionIdToStream.containsKey(myself.peerId)) {
                if ((newState > 1) && (newState < 4))
                    enableLocalVideo(true);
                else
                    enableLocalVideo(false);
            }

            // While my own stream is published, checkDevice's rule decides video and audio.
            if (connectionIdToStream.containsKey(myself.peerId)) {
                checkDevice(newState);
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
                if (_status < STATUS_JOINING) {
                    setMediaStatus(MEDIASATUS_RUNNING);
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
                setMediaStatus(MEDIASATUS_IDLE);
                checkCurrentStatus();
                mediaEngine = null;
            }
        });
    }

    @Override
    public void onLocalSdpOfferGenerated(String sessionDescription, String connectionId) {
        XLog.i("onLocalSdpOfferGenerated connectionId = " + connectionId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

        // Offers are sent only when _status is 6.
        if (_status != STATUS_ALLREADY) {
            return;
        }
        String connectionStreamId = null;
        // Own publish connections, except ones ending in ":media", resolve through
        // publishStreamConnectionToStreamId. Others resolve through connectionIdToStream. With
        // no stream id, the offer is dropped.
        if (connectionId.startsWith(myself.peerId) && !connectionId.endsWith(":media"))
            connectionStreamId = publishStreamConnectionToStreamId.get(connectionId);
        else if (connectionIdToStream.containsKey(connectionId))
            connectionStreamId = connectionIdToStream.get(connectionId).getStreamId();
        else if (connectionIdToStream.containsKey(connectionId))
            connectionStreamId = connectionIdToStream.get(connectionId).getStreamId();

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

    /*
    ----------------------------------------------------TKMediaEngine.Observer----------------------------------------------------
    * */
    @Override
    public void onIceCandidate(final TKIceCandidate iceCandidate, final String connectionId) {
        XLog.i("onIceCandidate " + connectionId, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        // Candidates are forwarded only while _status is 6; in any other state they are dropped.
        if (_status == STATUS_ALLREADY) {
            String connectionStreamId = null;
            // Own published connections start with the local peerId and do not end with ":media".
            // They resolve through publishStreamConnectionToStreamId; every other connection
            // resolves through connectionIdToStream.
            if (connectionId.startsWith(myself.peerId) && !connectionId.endsWith(":media")) {
                connectionStreamId = publishStreamConnectionToStreamId.get(connectionId);
            } else if (connectionIdToStream.containsKey(connectionId)) {
                connectionStreamId = connectionIdToStream.get(connectionId).getStreamId();
            } else if (connectionIdToStream.containsKey(connectionId)) {
                connectionStreamId = connectionIdToStream.get(connectionId).getStreamId();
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
                if (_status == STATUS_ALLREADY) {
                    XLog.i("onIceStatusChanged " + connectionId + " " + iceConnectionState, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    String connectionStreamId = null;
                    if (connectionId.startsWith(myself.peerId) && !connectionId.endsWith(":media")) {
                        connectionStreamId = publishStreamConnectionToStreamId.get(connectionId);
                    } else if (connectionIdToStream.containsKey(connectionId)) {
                        connectionStreamId = connectionIdToStream.get(connectionId).getStreamId();
                    } else if (connectionIdToStream.containsKey(connectionId)) {
                        connectionStreamId = connectionIdToStream.get(connectionId).getStreamId();
                    }

                    if (iceConnectionState == IceState.COMPLETED) {
                        Stream stream = connectionIdToStream.get(connectionId);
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
                    // under peerId, but only once connectionIdToStream holds that peerId. Remote
                    // failures are counted under the stream's extension id, with the connection id
                    // as streamid.
                    if ((iceConnectionState == IceState.FAILED || iceConnectionState == IceState.DISCONNECTED) && connectionId != null) {
                        if (connectionId.equals(myself.peerId)) {
                            if (failCountMap.containsKey(myself.peerId)) {
                                ++failCountMap.get(myself.peerId).failCount;
                            } else {
                                if (connectionIdToStream.containsKey(myself.peerId)) {
                                    FailCountStruct failCountStruct = new FailCountStruct();
                                    failCountStruct.peerid = myself.peerId;
                                    failCountStruct.streamid = connectionIdToStream.get(myself.peerId).getStreamId();
                                    failCountStruct.failCount = 1;
                                    failCountMap.put(myself.peerId, failCountStruct);
                                }
                            }
                        } else {
                            Stream stream = connectionIdToStream.get(connectionId);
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
                                                    roomManagerObserver.onError(ERR_PUBLISH_FAILED, "connectionId = " + finalConnectionId1);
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
                                            roomManagerObserver.onError(ERR_PUBLISH_TIMEOUT, "connectionId = " + finalConnectionId1);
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
                                                    roomManagerObserver.onError(ERR_PUBLISH_FAILED, "connectionId = " + finalConnectionId1);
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
                                                        roomManagerObserver.onError(ERR_PUBLISH_FAILED, "connectionId = " + finalConnectionId1);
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
                        } else if (connectionIdToStream.containsKey(connectionId)) {
                            final Stream stream = connectionIdToStream.get(connectionId);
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
                                        roomManagerObserver.onError(ERR_SUBSCRIBE_FAILED, "subscribe failed reconnecting connectid = " + stream.getExtensionId());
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
            return p.waitFor() == 0;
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
                                js.put(getTs());
                            } else {
                                js = frameRateBadCountMap.get(connectionId);
                                js.put(getTs());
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

    @Override
    public void onVideoDeviceStateChanged(String cameraName, int state) {
        if (roomManagerObserver!=null)roomManagerObserver.onVideoDeviceStateChanged(cameraName,state);
    }

    @Override
    public void onVideoStateChange(String connnectid, TK_VIDEO_STATE state) {
        if (roomManagerObserver!=null){

            // Every ":tksmall" is removed; after that, an id of the
            // form "peer:camera" is split and the first two parts become the peer and camera id,
            // so "p1:cam2:tksmall" reports peer "p1" with camera "cam2".
            String peer=connnectid.replace(":tksmall","");
            if (peer.indexOf(":")!=-1){
                String[] temp = peer.split(":");
                peer = temp[0];
                String cameraId=temp[1];
                roomManagerObserver.onVideoStateChange(peer,cameraId,state);
            }
            else {

                roomManagerObserver.onVideoStateChange(peer,"",state);
            }

        }
    }

    @Override
    public void onAudioStateChange(String connnectid, TK_AUDIO_STATE state) {
        if (roomManagerObserver!=null){
            // The small-stream marker is removed, so big and small streams of the same peer report
            // audio state under the same peer id.
            String peer=connnectid.replace(":tksmall","");
            if (peer.indexOf(":")!=-1){
                String[] temp = peer.split(":");
                peer = temp[0];
                String  cameraId=temp[1];
                // The audio observer takes no camera id, so the camera part is dropped and only
                // the peer before the first colon is passed on.
                roomManagerObserver.onAudioStateChange(peer,state);
            }
            else {
             
                roomManagerObserver.onAudioStateChange(peer,state);
            }

        }
    }


    private void emitStreamStatus() {
        // Stats are sent only for the local peer, and only once a report for it has been stored in
        // statsMap.
        if (statsMap.containsKey(myself.peerId)) {
            float cpu = 0;
            // CPU load is sampled only on API level 25 and below; on newer devices cpuOccupancy is
            // always sent as 0. getRate blocks this thread for at least 50 ms.
            if (Build.VERSION.SDK_INT<=25){
                cpu = getRate();
            }
            TKWBStatsReport report = statsMap.get(myself.peerId);
            if (report != null) {
                long videoDelay = report.videoStatsReport.currentDelay;
                long videoWidth = report.videoStatsReport.farmeWidth;
                long videoHeight = report.videoStatsReport.farmeHeight;

                long audioDelay = report.audioStatsReport.currentDelay;
                JSONObject stats = new JSONObject();
                JSONObject video = new JSONObject();
                JSONObject audio = new JSONObject();
                JSONObject js = new JSONObject();
                try {
                    video.put("videoWidth", videoWidth);
                    video.put("videoHeight", videoHeight);
                    video.put("currentDelay", videoDelay);
                    audio.put("currentDelay", audioDelay);
                    stats.put("cpuOccupancy", cpu);
                    stats.put("video", video);
                    stats.put("audio", audio);
                    js.put("streamId", completedStream.containsKey(myself.peerId) ? completedStream.get(myself.peerId).getStreamId() : "");
                    js.put("peerId", myself.peerId);
                    js.put("stats", stats
                    );

                    signal.sendMessage("setStreamStats", null, js);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendFrameBadCount() {

        XLog.i("sendFrameBadCount ", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());


        // The endpoint is built from the same host and port as the other ClientAPI calls, with the
        // scheme chosen by getHttpOrHttps.
        String url = getHttpOrHttps() + _host + ":" + _port + WEBFUNC_NETWORKQUIPMENTCOUNT;
        JSONObject object = new JSONObject();
        JSONArray arr = new JSONArray();
        JSONArray failArr = new JSONArray();
        String jsonString = "";
        try {
            for (String key : frameRateBadCountMap.keySet()) {
                JSONObject obj = new JSONObject();
                obj.put("peerid", key);
                obj.put("time_ms", frameRateBadCountMap.get(key));
                arr.put(obj);
            }
            for (String key : failCountMap.keySet()) {
                JSONObject stat = new JSONObject();
                stat.put("peerID", failCountMap.get(key).peerid);
                stat.put("streamID", failCountMap.get(key).streamid);
                stat.put("failCount", failCountMap.get(key).failCount);
                failArr.put(stat);
            }
            object.put("serial", roomId);
            object.put("peerid", myself.peerId);
            object.put("type", 1);
            // If roomProperties is still null, this throws inside the try; the catch below then
            // leaves jsonString empty and the request is posted with "param=" and no value.
            object.put("companyid", roomProperties.optString("companyid"));
            object.put("statistics", arr);
            object.put("streamstat", failArr);
            jsonString = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        postParam(url, jsonString, "counter");

    }

    /**
     * Reports the statistics gathered per stream since the last report, in the same way as
     * sendFrameBadCount: one JSON text as the form field "param".
     */
    private void sendNetState(String companyId, String roomId, float cpu, ConcurrentHashMap<String, TKWBStatsReport> reportHashMap) {

        XLog.i("sendNetState ", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

        String url = getHttpOrHttps() + _host + ":" + _port + WEBFUNC_NETWORK;
        JSONObject object = new JSONObject();
        JSONArray arr = new JSONArray();
        String jsonString = "";
        try {
            for (TKWBStatsReport report : reportHashMap.values()) {
                JSONObject audio = new JSONObject();
                audio.put("currentDelay", report.audioStatsReport.currentDelay);
                audio.put("netLevel", report.audioStatsReport.audio_net_level);
                JSONObject video = new JSONObject();
                video.put("currentDelay", report.videoStatsReport.currentDelay);
                video.put("netLevel", report.videoStatsReport.video_net_level);
                video.put("frameRate", report.videoStatsReport.frameRate);
                video.put("frameWidth", report.videoStatsReport.farmeWidth);
                video.put("frameHeight", report.videoStatsReport.farmeHeight);
                JSONObject stat = new JSONObject();
                stat.put("streamid", report.streamId);
                stat.put("audio", audio);
                stat.put("video", video);
                stat.put("audiotimestamp", report.audiotimestamp);
                stat.put("videotimestamp", report.videotimestamp);
                arr.put(stat);
            }
            object.put("serial", roomId);
            object.put("peerid", myself.peerId);
            object.put("companyid", companyId);
            object.put("cpu", cpu);
            object.put("statistics", arr);
            jsonString = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postParam(url, jsonString, "network state");
    }

    /**
     * Posts a statistics report and logs whether it arrived; name tells the reports apart in the
     * log.
     */
    private void postParam(String url, String jsonString, final String name) {
        // The JSON is sent as the single form field "param".
        AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("POST", url, "param=" + jsonString,
                new AsyncHttpURLConnection.AsyncHttpEvents() {
                    @Override
                    public void onHttpError(String errorMessage) {
                        RunOnUIThread(new Runnable() {
                            @Override
                            public void run() {

                                XLog.i(name + " upload failed", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                        });

                    }

                    @Override
                    public void onHttpComplete(String response) {
                        RunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int nRet = new JSONObject(response).getInt("result");
                                    // Only a zero result is logged; any other result or a reply
                                    // that is not JSON produces no log entry.
                                    if (nRet == 0) {
                                        XLog.i(name + " upload success", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                });
        httpConnection.send();
    }

    @Override
    public void onFirstAudioFrame(String connectionId) {
        XLog.i("onFirstAudioFrame connectionId" + connectionId, TAG, 0);
        Stream stream = completedStream.get(connectionId);
        if (stream != null) {
            int type;
            // Type codes by stream suffix: ":media" 103, ":screen" 102, ":file" 101, any other id
            // 12. An id not found in completedStream reports nothing.
            if (stream.getExtensionId().endsWith(":media")) {
                type = 103;
            } else if (stream.getExtensionId().endsWith(":screen")) {
                type = 102;
            } else if (stream.getExtensionId().endsWith(":file")) {
                type = 101;
            } else {
                type = 12;
            }
            if (stream != null && roomManagerObserver != null) {
                roomManagerObserver.onFirstAudioFrame(stream.getExtensionId(), type);
            }
        }
    }

    @Override
    public boolean onRenderAudioFrame(TKAudioFrame audioFrame, String uid, int type) {
        // With no frame observer registered, false is returned for every frame.
        if (mediaFrameObserver != null) {
            return mediaFrameObserver.onRenderAudioFrame(audioFrame,uid, type);
        }
        return false;
    }

    @Override
    public boolean onCaptureAudioFrame(TKAudioFrame audioFrame, String uid, int type) {
        if (mediaFrameObserver != null) {
            return mediaFrameObserver.onCaptureAudioFrame(audioFrame, uid,  type);
        }
        return false;
    }

    @Override
    public void onFirstVideoFrame(String peerID, int mediaType, int width, int height) {
        XLog.i("onFirstVideoFrame peerId= " + peerID, TAG, 0);

        if (roomManagerObserver != null) {
            // The small-stream marker and any ":media", ":file" or ":screen" suffix are removed
            // first, so only a camera id can leave a colon in cpeer.
            String cpeer=peerID.replace(":tksmall","");
            if (cpeer.contains(":media")){
                cpeer=cpeer.replace(":media","");
            }
            if (cpeer.contains(":file")){
                cpeer=cpeer.replace(":file","");
            }
            if (cpeer.contains(":screen")){
                cpeer=cpeer.replace(":screen","");
            }
            if (cpeer.indexOf(":")!=-1){
                // The split runs on the unmodified peerID, so the peer and camera id are its first
                // two colon-separated parts.
                String[] temp = peerID.split(":");
                String peer = temp[0];
                String cameraId=temp[1];
                roomManagerObserver.onFirstVideoFrame(peer, mediaType, width, height, cameraId);
            }
            else {
                roomManagerObserver.onFirstVideoFrame(cpeer, mediaType, width, height);
                // Notification 1020 carries the original peerID, including any suffix, rather than
                // the stripped cpeer.
                if (tk_hasWhiteboard){
                    TKNotificationCenter.getInstance().postNotificationName(1020, peerID, mediaType, width, height);
                }
            }


        }
        String userpeer=peerID;
        RoomUser user=null;
        String temppeer="";
        boolean issmall=false;
        // temppeer becomes the id of the counterpart stream: "p1:cam:tksmall" gives "p1:cam" and
        // "p1:cam" gives "p1:cam:tksmall". userpeer is the part before the first colon, used to
        // look up the user.
        if (peerID.endsWith(":tksmall")){
            temppeer=peerID.replace(":tksmall","");
            userpeer=temppeer;
            if (temppeer.indexOf(":")!=-1){
                userpeer = temppeer.split(":")[0];
            }
            user= getUser(userpeer);
            issmall=true;
        }
        else {
            temppeer=peerID+":tksmall";
            userpeer=peerID;
            if (peerID.indexOf(":")!=-1){
                userpeer = peerID.split(":")[0];
            }
            user= getUser(userpeer);
            issmall=false;
        }

        // the stream of the other size (big or small) is muted once the wanted size renders
        if (user!=null){
            // Taken together the two conditions mute the big stream when a small frame arrives and
            // the user wants the small size, or the small stream when a big frame arrives and the
            // user does not want the small size. The user's preference is looked up by the id
            // without the small marker.
            if (!issmall || user.isSmall(peerID.replace(":tksmall",""))){

                if (issmall || !user.isSmall(peerID.replace(":tksmall",""))){
                    Stream stream = completedStream.get(temppeer);
                    if (stream!=null){
                        XLog.i("onfirstvideoframe==muteStream video=true audio =true ",TAG, 0);
                        muteStream(stream,true,true);
                        if (mediaEngine!=null)mediaEngine.removeRender(temppeer);
                    }
                }



            }
        }

    }

    @Override
    public boolean onRenderVideoFrame(TKVideoFrame videoFrame, String uid, int type) {
        if (mediaFrameObserver != null) {
            String peer=uid;
            String cpeer=uid.replace(":tksmall","");
            if (cpeer.contains(":media")){
                cpeer=cpeer.replace(":media","");
            }
            if (cpeer.contains(":file")){
                cpeer=cpeer.replace(":file","");
            }
            if (cpeer.contains(":screen")){
                cpeer=cpeer.replace(":screen","");
            }
            // With a camera id, the stripped peer and camera id are passed on separately.
            if (cpeer.indexOf(":")!=-1){
                String[] temp = cpeer.split(":");
                peer = temp[0];
                String cameraId=temp[1];
               return mediaFrameObserver.onRenderVideoFrame(videoFrame, peer, type,cameraId);
            }
            else {
             // without a camera id the uid is passed on unchanged
             return    mediaFrameObserver.onRenderVideoFrame(videoFrame, peer, type);
            }


        }
        return false;
    }

    /**
     * Busy share between two reads of /proc/stat taken 50 ms apart, as 100 * (change in total -
     * change in idle) / change in total. The division is on longs, so the result is a whole
     * percent: a total change of 200 with an idle change of 150 gives 100 * 50 / 200 = 25.
     */
    public static float getRate() {
        Map<String, String> map1 = getMap();
        float cpuRate = 0;
        if (map1 != null) {
            long totalTime1 = Long.parseLong(map1.get("user")) + Long.parseLong(map1.get("nice")) + Long.parseLong(map1.get("system")) + Long.parseLong(map1.get("idle")) + Long.parseLong(map1.get("iowait")) + Long.parseLong(map1.get("irq")) + Long.parseLong(map1.get("softirq"));
            long idleTime1 = Long.parseLong(map1.get("idle"));
            try {
                Thread.sleep(50);
            } catch (
                    Exception e) {
                e.printStackTrace();
            }
            Map<String, String> map2 = getMap();
            long totalTime2 = Long.parseLong(map2.get("user")) + Long.parseLong(map2.get("nice")) + Long.parseLong(map2.get("system")) + Long.parseLong(map2.get("idle")) + Long.parseLong(map2.get("iowait")) + Long.parseLong(map2.get("irq")) + Long.parseLong(map2.get("softirq"));
            long idleTime2 = Long.parseLong(map2.get("idle"));
            // Without a positive change in total, which is possible when both samples land in the
            // same clock tick, the rate is 0 instead of a division by zero.
            if (totalTime2 - totalTime1 <= 0) {
                cpuRate = 0;
            } else {
                cpuRate = 100 * ((totalTime2 - totalTime1) - (idleTime2 - idleTime1)) / (totalTime2 - totalTime1);
            }

        }
        return cpuRate;
    }


    private int getProcessCpuRate() {
        StringBuilder tv = new StringBuilder();
        int rate = 0;

        try {
            String Result;
            java.lang.Process p;
            p = Runtime.getRuntime().exec("top -n 1");


            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((Result = br.readLine()) != null) {
                if (Result.trim().length() < 1) {
                    continue;
                } else {
                    String[] CPUusr = Result.split("%");
                    tv.append("USER:" + CPUusr[0] + "\n");
                    String[] CPUusage = CPUusr[0].split("User");
                    String[] SYSusage = CPUusr[1].split("System");
                    tv.append("CPU:" + CPUusage[1].trim() + " length:" + CPUusage[1].trim().length() + "\n");
                    tv.append("SYS:" + SYSusage[1].trim() + " length:" + SYSusage[1].trim().length() + "\n");

                    rate = Integer.parseInt(CPUusage[1].trim()) + Integer.parseInt(SYSusage[1].trim());
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("" + rate);
        return rate;
    }

    /**
     * Returns the counters from the aggregate "cpu" line, or null when the file cannot be read or
     * the line has fewer than 9 space-separated tokens.
     */
    public static Map<String, String> getMap() {
        java.lang.String load;
        String[] cpuInfos = null;

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")));
            load = br.readLine(); // line 1
            br.close();
            cpuInfos = load.split(" ");

        } catch (IOException e) {
            e.printStackTrace();
        }

        Map<String, String> map = new HashMap<String, String>();
        if (cpuInfos != null && cpuInfos.length >= 9) {
            // The aggregate line begins with "cpu" followed by two spaces, so splitting on single
            // spaces leaves an empty token at index 1 and the counters start at index 2.
            map.put("user", cpuInfos[2]);
            map.put("nice", cpuInfos[3]);
            map.put("system", cpuInfos[4]);
            map.put("idle", cpuInfos[5]);
            map.put("iowait", cpuInfos[6]);
            map.put("irq", cpuInfos[7]);
            map.put("softirq", cpuInfos[8]);
        } else {
            map = null;
        }
        return map;
    }

    /**
     * Returns the first label of the URL's host, for example "rt1.example.com" gives "rt1", and a
     * host without a dot whole. A malformed URL is caught as an IOException and gives "".
     */
    private String getRouteName(String urlStr) {
        String route = "";
        try {
            URL url = new URL(urlStr);
            String host = url.getHost();
            route = host.indexOf('.') != -1 ? host.substring(0, host.indexOf('.')) : host;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return route;
    }

    private void sendDeviceInfo(String companyId, String roomId) {
        XLog.i("sendDeviceInfo ", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

        String url = getHttpOrHttps() + _host + ":" + _port + WEBFUNC_EQUIPMENT;
        getDeviceType();
        Map<String, String> data = new HashMap<>();
        data.put("serial", roomId);
        data.put("companyid", companyId);
        data.put("peerid", myself.peerId);
        data.put("peername", myself.nickName);
        data.put("peerrole", myself.role + "");
        data.put("ip", selfIp);
        data.put("country", country);
        data.put("region", region);
        data.put("city", city);
        data.put("osversion", Build.VERSION.RELEASE);
        data.put("devicemodel", Build.MODEL);
        data.put("cpuarchitecture", Build.CPU_ABI);
        data.put("sdkversion", SDKVERSION);
        data.put("sdkdate", VERSION);
        // Connect time in milliseconds between the recorded connect start and end.
        data.put("connecttime", (connectEndTime - connectStartTime) + "");
        data.put("reconnectcount", reconnectCount + "");
        data.put("isp", isp);
        data.put("redirectcount", redirectcount + "");
        routename = getRouteName(configRoomUri);
        data.put("routename", routename);
        data.put("videousable", myself.hasVideo + "");
        data.put("audiousable", myself.hasAudio + "");
        if (audioManager != null) {
            // Both the output and input entries report the default audio device.
            data.put("audiooutput", audioManager.getDefaultAudioDevice().toString());
            data.put("audioinput", audioManager.getDefaultAudioDevice().toString());
        }
        if (mediaEngine != null) {
            data.put("videoinput", mediaEngine.getCurrentCameraName());
        }

        boolean first = true;

        String object = "";
        // The body is built as key=value pairs joined by "&", in HashMap iteration order. Values
        // are URL-encoded, and a null field such as an unset ip is sent as the text "null".
        for (String key : data.keySet()) {
            if (first) {
                first = false;
            } else {
                object += "&";
            }
            object += key + "=" + Uri.encode(String.valueOf(data.get(key)));
        }
        AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("POST", url, object,
                new AsyncHttpURLConnection.AsyncHttpEvents() {
                    @Override
                    public void onHttpError(String errorMessage) {
                        RunOnUIThread(new Runnable() {
                            @Override
                            public void run() {

                                XLog.i("sendDeviceInfo errormsg = " + errorMessage, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                        });

                    }

                    @Override
                    public void onHttpComplete(String response) {
                        XLog.i("sendDeviceInfo success", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                        RunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    new JSONObject(response).getInt("result");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
        httpConnection.send();
    }

    public void requestServerList(String host, final RequestServerListCallback callback) {
        // While either request is in flight, the caller gets -2 at once and no new request is
        // started.
        if (serverListRequestIng || defaultServerRequestIng) {
            callback.callBack(-2, null);
            return;
        } else {
            // The cached list is returned with code 0 only when it is not empty and a default
            // server name is set; otherwise the list is fetched again.
            if ((services.size() > 0 && defaultServerName != null && !defaultServerName.equals(""))) {
                callback.callBack(0, services);
                return;
            }
            getServiceList(callback);
        }

    }

    private void getServiceList(final RequestServerListCallback callback) {
        XLog.i("getServiceList ", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

        // Set before the request is sent and cleared in both HTTP callbacks before work is posted
        // to the UI thread, so a call made after a result arrives is never rejected with -2.
        serverListRequestIng = true;

        String url = getHttpOrHttps() + _host + ":" + _port + WEBFUNC_GETSERVERAREA;
        AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("POST", url, null,
                new AsyncHttpURLConnection.AsyncHttpEvents() {
                    @Override
                    public void onHttpError(String errorMessage) {
                        XLog.i("getServiceList errormsg = " + errorMessage, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                        serverListRequestIng = false;

                        RunOnUIThread(new Runnable() {
                            @Override
                            public void run() {

                                // Any HTTP error is reported to the caller as -1 with no list.
                                callback.callBack(-1, null);
                            }
                        });
                    }

                    @Override
                    public void onHttpComplete(String response) {
                        XLog.i("getServiceList success", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                        serverListRequestIng = false;

                        RunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject response_json = new JSONObject(response);
                                    int nRet = response_json.getInt("result");
                                    if (nRet == 0) {

                                        JSONArray jsServiceList = response_json.optJSONArray("serverarealist");
                                        // The parsed entries replace the earlier list.
                                        services.clear();
                                        for (int i = 0; i < jsServiceList.length(); i++) {
                                            Service s = new Service(jsServiceList.optJSONObject(i));
                                            services.add(s);
                                        }
                                        // On result 0 the default server is marked when its
                                        // name is set; the list is passed either way.
                                        if (defaultServerName != null && !(defaultServerName.equals(""))) {
                                            changeDefaultServer(defaultServerName);
                                        }
                                        callback.callBack(nRet, services);

                                    } else {
                                        // A nonzero result is passed to the caller as it is, with
                                        // a null list.
                                        callback.callBack(nRet, null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // a reply that is not valid JSON is an error, as an HTTP error
                                    callback.callBack(-1, null);
                                }
                            }
                        });
                    }
                });
        httpConnection.send();
    }

	/***
	 * 默认服务
	 */
	private void getDefaultService(String host) {
		// Declares the where lookup in flight; the callbacks clear the flag unless the room is left.
		XLog.i("getDefaultService ", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		this.defaultServerRequestIng = true;
		// Port 8080 when tk_user_secure_socket is set, otherwise 81.
		String url = this.getHttpOrHttps() + host + ":" + (tk_user_secure_socket ? 8080 : 81) + "/where.html";
		AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("GET", url, null, new AsyncHttpURLConnection.AsyncHttpEvents() {
			@Override
			public void onHttpError(String errorMessage) {
				XLog.i("getDefaultService errormsg = " + errorMessage, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
				TKRoomManagerImpl.this.defaultServerRequestIng = false;
				if (TKRoomManagerImpl.this.isLeaveRoom) {
					return;
				}
				// With tk_max_reconnect_count at -1 this test never passes, so the where lookup
				// retries without limit. Otherwise it gives up once whereDelay reaches the limit,
				// reports error 11 with "where", and resets whereDelay to 0.
				if (TKRoomManagerImpl.this.whereDelay >= tk_max_reconnect_count && tk_max_reconnect_count != -1) {
					RunOnUIThread(new Runnable() {
						@Override
						public void run() {
							if (TKRoomManagerImpl.this.roomManagerObserver != null) {
								TKRoomManagerImpl.this.roomManagerObserver.onError(ERR_HTTP_REQUEST_FAILED, "where");
							}
							TKRoomManagerImpl.this.whereHandler.removeCallbacks(whereRunnable);
							TKRoomManagerImpl.this.whereDelay = 0;
							return;
						}
					});
				} else {
					// whereDelay is both the retry count and the delay in seconds, so the backoff
					// grows linearly: 1 s, 2 s, 3 s and so on.
					TKRoomManagerImpl.this.whereDelay += 1;
					whereHandler.postDelayed(whereRunnable = new Runnable() {
						@Override
						public void run() {
							// The captured host argument is used here, not the current value of
							// the static _host.
							_host = host;
							// The retry swaps the first host label for "global", so "abc.x.y"
							// becomes "global.x.y". A host with no '.' makes indexOf return -1,
							// and substring then throws.
							if (!_host.substring(0, _host.indexOf(".")).equals("global")) {
								_host = "global" + host.substring(host.indexOf('.'));
							}
							getDefaultService(_host);
						}
					}, TKRoomManagerImpl.this.whereDelay * 1000);
				}
				return;
			}

			@Override
			public void onHttpComplete(String response) {
				XLog.i("getDefaultService success", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
				// whereDelay is reset before the leave check, so a later lookup starts its backoff
				// at 1 s again.
				TKRoomManagerImpl.this.whereDelay = 0;
				if (TKRoomManagerImpl.this.isLeaveRoom) {
					return;
				}

				TKRoomManagerImpl.this.defaultServerRequestIng = false;
				RunOnUIThread(new Runnable() {
					@Override
					public void run() {
						JSONObject response_json;
						try {
							response_json = new JSONObject(response);
							TKRoomManagerImpl.this.defaultServerName = response_json.optString("name");
							if(!TextUtils.isEmpty(TKRoomManagerImpl.this.defaultServerName)) {
								myself.properties.put("servername", defaultServerName);
							}
							TKRoomManagerImpl.this.selfIp = response_json.optString("selfip");
							TKRoomManagerImpl.this.isWhereBack = true;
							if (TKRoomManagerImpl.this.isCheckRoomBack) {
								// The first label of _host is replaced by the server name from the
								// response. The config step runs here only if the room check
								// already came back; otherwise only isWhereBack records this
								// result.
								_host = TKRoomManagerImpl.this.defaultServerName + _host.substring(_host.indexOf("."));
								step2GetConfig(_host, _port, true, 0, new ClassRoomManagerAsyncHandler() {
									@Override
									public void onComplete(int error, Object value) {
										XLog.i("step2GetConfig ret=" + error, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
										if (error == 0 && TKRoomManagerImpl.this._status == STATUS_GETTINGCFG) {
											// Character 102 of chairmancontrol equal to '1', with
											// no recording path, means connecting waits on the
											// file list. In any other case step3Connect runs at
											// once.
											if (TKRoomManagerImpl.this.getChairmanConfigure(102) && TextUtils.isEmpty(recordFilePath)) {
												if (TKRoomManagerImpl.this.isGetFileListReady && TKRoomManagerImpl.this.isFirstConfig) {
													TKNotificationCenter.getInstance().addObserver(TKRoomManagerImpl.this, 1023);
													TKNotificationCenter.getInstance().postNotificationName(1022);
												}
												// This is set even when the file list is not ready
												// yet.
												TKRoomManagerImpl.this.isGetConfigReady = true;
											} else {
												step3Connect();
											}
										} else {
											RunOnUIThread(new Runnable() {
												@Override
												public void run() {
													if (TKRoomManagerImpl.this.roomManagerObserver != null) {
														TKRoomManagerImpl.this.roomManagerObserver.onError(error, "getconfig");
													}
												}
											});
										}
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

			}
		});
		httpConnection.send();
	}

	public void changeDefaultServer(String serverName) {
		this.defaultServerName = serverName;

		// Exactly the services whose name equals serverName are marked default; all others are
		// cleared, and none stay default if nothing matches.
		for (int i = 0; i < services.size(); i++) {
			services.get(i).setDefault(services.get(i).getServiceName().equals(serverName));
		}
	}

	public String getDefaultServerName() {
		return defaultServerName;
	}

	/***
	 * 切换音频房间，房间有视频但是客户端只接受音频
	 */
	public void switchOnlyAudioRoom(boolean isSwitch) {
		// 1 marks audio-only on and 2 marks it off; the int default of 0 means neither call has
		// been made.
		this.isAudioOnlyRoom = isSwitch ? 1 : 2;
		if (this.isAudioOnlyRoom == 1) {
			this.pubMsg("OnlyAudioRoom", "OnlyAudioRoom", "__all", new HashMap(), true, null, null);
		} else {
			this.delMsg("OnlyAudioRoom", "OnlyAudioRoom", "__all", new HashMap<>());
		}
	}

	/**
	 * Drops the last ":"-separated segment, so "a:b:c" gives "a:b". With no ':' in the input,
	 * lastIndexOf returns -1 and substring throws.
	 */
	private String getPeerIdBygetExtensionId(String extensionId) {
		int n = extensionId.lastIndexOf(":");
		return extensionId.substring(0, n);

	}

	/***
	 *  回放获取房间信息
	 */
	public void getPlayBackRoomJson(String url) {

		AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("GET", url, null, new AsyncHttpURLConnection.AsyncHttpEvents() {
			@Override
			public void onHttpError(String errorMessage) {
				TKRoomManagerImpl.this.defaultServerRequestIng = false;
				RunOnUIThread(new Runnable() {
					@Override
					public void run() {
						if(TKRoomManagerImpl.this.roomManagerObserver != null && TKRoomManagerImpl.this.roomManagerObserver instanceof TKPlayBackManagerObserver) {
							TKPlayBackManagerObserver _pk = (TKPlayBackManagerObserver) TKRoomManagerImpl.this.roomManagerObserver;
							_pk.onPlayBackRoomJson(1, errorMessage);
							if (TKRoomManagerImpl.tk_hasWhiteboard) {
								TKNotificationCenter.getInstance().postNotificationName(1001, 1, errorMessage);
							}
						}
					}
				});
			}

			@Override
			public void onHttpComplete(String response) {
				TKRoomManagerImpl.this.defaultServerRequestIng = false;
				RunOnUIThread(new Runnable() {
					@Override
					public void run() {
						JSONObject response_json;
						try {
							response_json = new JSONObject(response);
							int code = response_json.optInt("result");
							JSONObject room = response_json.optJSONObject("room");
							if (code == 0) {
								// A success code with no room object is reported as error 1 with
								// "{}".
								if (room == null) {
									if (TKRoomManagerImpl.this.roomManagerObserver != null && TKRoomManagerImpl.this.roomManagerObserver instanceof TKPlayBackManagerObserver) {
										TKPlayBackManagerObserver _pk = (TKPlayBackManagerObserver) roomManagerObserver;
										_pk.onPlayBackRoomJson(1, "{}");
										if (tk_hasWhiteboard) {
											TKNotificationCenter.getInstance().postNotificationName(1001, 1, "{}");
										}
										return;
									}
									return;
								}
								roomProperties = room;
								TKRoomManagerImpl.this.roomName = room.optString("roomname");
								TKRoomManagerImpl.this.roomType = room.optInt("roomtype");
								// The video config is applied only when width, height and frame
								// rate are all non-zero.
								if (room.optInt("videowidth") != 0 && room.optInt("videoheight") != 0 && room.optInt("videoframerate") != 0) {
									TKRoomManagerImpl.this.dealWithVideoConfig(room.optInt("videowidth"), room.optInt("videoheight"), room.optInt("videoframerate"));
								}
							}
							// The code, success or not, reaches the observer here, only if it is a
							// TKPlayBackManagerObserver. The 1001 notification mirrors the same
							// callback.
							if (TKRoomManagerImpl.this.roomManagerObserver != null && TKRoomManagerImpl.this.roomManagerObserver instanceof TKPlayBackManagerObserver) {
								TKPlayBackManagerObserver _pk = (TKPlayBackManagerObserver) TKRoomManagerImpl.this.roomManagerObserver;
								_pk.onPlayBackRoomJson(code, response);
								if (tk_hasWhiteboard) {
									TKNotificationCenter.getInstance().postNotificationName(1001, code, response);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
		httpConnection.send();
	}

	/***
	 * 获取房间人数
	 * @param search 关键词
	 */
	public void getRoomUserNum(int[] role, String search) {
		XLog.i("getRoomUserNum ", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		String url = this.getHttpOrHttps() + _host + ":" + _port + WEBFUNC_GETROOMUSERNUM;
		JSONObject data = new JSONObject();
		try {
			// roomProperties must already be set before this call.
			String companyId = roomProperties.optString("companyid");
			data.put("companyid", companyId);
			data.put("serial", roomId);
			data.put("search", TextUtils.isEmpty(search) ? "" : search);
			JSONArray rolearr = new JSONArray();
			for (int i = 0; i < role.length; i++) {
				rolearr.put(role[i]);
			}
			data.put("role", rolearr);
			boolean first = true;
			String params = "";
			// Values are joined as key=value with '&' in their URL-encoded JSON text form, so a role
			// array appears as role=%5B0%2C2%5D. Key order follows JSONObject iteration.
			for (Iterator<String> iterator = data.keys(); iterator.hasNext(); ) {
				String key = iterator.next();
				if (first) {
					first = false;
				} else {
					params += "&";
				}
				params += key + "=" + Uri.encode(String.valueOf(data.get(key)));
			}

			AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("POST", url, params, new AsyncHttpURLConnection.AsyncHttpEvents() {
				@Override
				public void onHttpError(String errorMessage) {
					// On failure nothing is reported to the observer; it is only logged.
					XLog.i("getRoomUserNum errormsg = " + errorMessage, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
				}

				@Override
				public void onHttpComplete(String response) {
					XLog.i("getRoomUserNum success", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

					RunOnUIThread(new Runnable() {
						@Override
						public void run() {
							JSONObject jsobj;
							try {
								jsobj = new JSONObject(response);
								int result = jsobj.optInt("result");

								int num = 0;
								// num stays 0 whenever result is non-zero.
								if (result == 0) {
									num = jsobj.optInt("num");
								}
								if (TKRoomManagerImpl.this.roomManagerObserver != null) {
									TKRoomManagerImpl.this.roomManagerObserver.onGetRoomUserNumBack(result, num);
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					});

				}
			});
			httpConnection.send();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/***
	 * 获取房间用户列表
	 * @param order 排序规则
	 */
	public void getRoomUsers(int[] role, int start, int max, String search, HashMap<String, Object> order) {
		XLog.i("getRoomUsers ", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
		String url = this.getHttpOrHttps() + _host + ":" + _port + WEBFUNC_GETROOMUSERS;
		JSONObject data = new JSONObject();
		if (roomProperties != null) {
			String companyId = roomProperties.optString("companyid");
			try {
				data.put("companyid", companyId);
				data.put("serial", roomId);
				data.put("start", start);
				data.put("max", max);
				data.put("search", TextUtils.isEmpty(search) ? "" : search);
				JSONArray rolearr = new JSONArray();
				for (int i = 0; i < role.length; i++) {
					rolearr.put(role[i]);
				}
				data.put("role", rolearr);
				JSONArray orderArr = new JSONArray();
				// Each order entry becomes its own single-key object. With no order given, the
				// default is [{"ts":"asc"}].
				if (order != null && order.size() > 0) {
					for (String key : order.keySet()) {
						JSONObject jo = new JSONObject();
						jo.put(key, order.get(key));
						orderArr.put(jo);
					}
				} else {
					JSONObject jo = new JSONObject();
					jo.put("ts", "asc");
					orderArr.put(jo);
				}
				data.put("order", orderArr);
				boolean first = true;
				String params = "";
				for (Iterator<String> iterator = data.keys(); iterator.hasNext(); ) {
					String key = iterator.next();
					if (first) {
						first = false;
					} else {
						params += "&";
					}
					params += key + "=" + Uri.encode(String.valueOf(data.get(key)));
				}
				AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("POST", url, params, new AsyncHttpURLConnection.AsyncHttpEvents() {
					@Override
					public void onHttpError(String errorMessage) {
						XLog.i("getRoomUsers errormsg = " + errorMessage, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
					}

					@Override
					public void onHttpComplete(String response) {
						XLog.i("getRoomUsers success", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

						RunOnUIThread(new Runnable() {
							@Override
							public void run() {
								JSONObject jsobj;
								try {
									jsobj = new JSONObject(response);
									int result = jsobj.optInt("result");

									// The observer is called only when result is 0 and a userlist
									// exists; otherwise the reply is dropped.
									if (result == 0 && jsobj.optJSONArray("userlist") != null) {
										ArrayList<RoomUser> userList = new ArrayList<>();
										for (int i = 0; i < jsobj.optJSONArray("userlist").length(); i++) {
											JSONObject user = jsobj.optJSONArray("userlist").optJSONObject(i);

											RoomUser roomUser = new RoomUser(user);
											XLog.i(user.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
											userList.add(roomUser);
										}
										if (TKRoomManagerImpl.this.roomManagerObserver != null) {
											TKRoomManagerImpl.this.roomManagerObserver.onGetRoomUsersBack(result, userList);
										}
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						});
					}
				});
				httpConnection.send();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/***
	 * 开始测试当前网络
	 */
	public void startNetworkTest() {
		// The flag makes repeated calls start only one where lookup.
		if (!isStartTestingNetSpeed) {
			isStartTestingNetSpeed = true;
			String url = this.getHttpOrHttps() + "global.roomhost.example:" + (tk_user_secure_socket ? 8080 : 81) + "/where.html";

			AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("GET", url, null, new AsyncHttpURLConnection.AsyncHttpEvents() {
				@Override
				public void onHttpError(String errorMessage) {
					RunOnUIThread(new Runnable() {
						@Override
						public void run() {
							// no test runs, so a later call may start one
							isStartTestingNetSpeed = false;
						}
					});
				}

				@Override
				public void onHttpComplete(String response) {
					RunOnUIThread(new Runnable() {
						@Override
						public void run() {
							JSONObject response_json;
							try {
								response_json = new JSONObject(response);
								TKRoomManagerImpl.this.defaultServerName = response_json.optString("name");
								TKRoomManagerImpl.this.selfIp = response_json.optString("selfip");
								final String tempHost = defaultServerName + ".roomhost.example";
								// The Timer is created lazily, because stopNetworkTest cancels and
								// nulls it and a cancelled java.util.Timer cannot schedule again.
								if (testSpeedTimer == null) {
									testSpeedTimer = new Timer();
								}
								// The speed test starts 3000 ms later on the Timer thread; its
								// result is handed to the UI thread.
								testSpeedTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										testSpeed(tempHost);
									}
								}, 3000);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					});
				}
			});
			httpConnection.send();
		}
	}

	private void testSpeed(String sighost) {
		final long startTestTime = System.currentTimeMillis();
		// Port 443 when secure, otherwise 80. The current time in the path gives each request a
		// distinct URL.
		String url = this.getHttpOrHttps() + sighost + ":" + (tk_user_secure_socket ? 443 : 80) + "/speed.php/ts/" + System.currentTimeMillis() + "/data/" + testSpeedData;
		AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("GET", url, null, new AsyncHttpURLConnection.AsyncHttpEvents() {
			@Override
			public void onHttpError(String errorMessage) {
			}

			@Override
			public void onHttpComplete(String response) {
				RunOnUIThread(new Runnable() {
					@Override
					public void run() {
						long finishTestTime = System.currentTimeMillis();
						// The time is counted from before the request is built, up to when the UI
						// runnable runs.
						long time = finishTestTime - startTestTime;
						int delay_level;
						// The levels are <80 ms → 1, <150 → 2, <300 → 3, <500 → 4, else 5; for
						// example, 120 ms gives level 2.
						if (time < 80) {
							delay_level = 1;
						} else if (time < 150) {
							delay_level = 2;
						} else if (time < 300) {
							delay_level = 3;
						} else if (time < 500) {
							delay_level = 4;
						} else {
							delay_level = 5;
						}
						if (roomManagerObserver != null) {
							roomManagerObserver.onNetworkQuality(delay_level, time);
						}
					}
				});
			}
		});
		httpConnection.send();
	}

	public void stopNetworkTest() {
		if (testSpeedTimer != null) {
			testSpeedTimer.cancel();
			testSpeedTimer = null;
		}
		isStartTestingNetSpeed = false;
	}

	/***
	 * 释放媒体资源
	 */
	public void destroy() {
		XLog.i("TKRoomManagerlpml destroy", TAG, 0);
		selfPeerId = "";
		stopNetworkTest();
		if (mediaEngine != null) {
			// The media status is set to 3 before the local tracks are stopped and the engine is
			// closed. mediaEngine itself is left assigned.
			this.setMediaStatus(MEDIASATUS_CLOSING);
			mediaEngine.stopLocalAudioTrack();
			mediaEngine.stopLocalMedia();
			mediaEngine.close();
		}
	}

	private boolean getChairmanConfigure(int index) {
		boolean configured = false;
		// The result is false when roomProperties is unset, chairmancontrol is empty, or the
		// string is too short. The index is 0-based, so index 102 needs at least 103 characters.
		if (roomProperties != null) {
			String chairMan = roomProperties.optString("chairmancontrol");
			if (!TextUtils.isEmpty(chairMan)) {
				if (chairMan.length() > index) {
					if (chairMan.charAt(index) == '1') {
						configured = true;
					}
				}
			}
		}

		return configured;
	}

	private String getIP(Context context) {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Returns the first non-loopback IPv4 address over all interfaces. It returns
					// null when there is none or when listing the interfaces fails.
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}


    /**
     * Returns an id greater than 0 for the new player, or -1 if the data source cannot be set.
     * Playback begins only once asynchronous preparation completes.
     */
    public int startPlayAudioFile(String url, boolean isLoop, final Progress progress) {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.setLooping(isLoop);
            Timer timer = new Timer();
            final int id = ++audioID;
            // Reports progress immediately and then every 200 ms until the timer is cancelled in
            // stopPlayAudioFile.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.onProgress(id, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                    }
                }
            }, 0, 200);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.prepareAsync();
            mediaPlayers.put(audioID, mediaPlayer);
            playerTimers.put(audioID, timer);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return audioID;
    }

    /**
     * Same contract as the URL overload. Below API 24 (N) the data source is set from the
     * descriptor's file, offset and length.
     */
    public int startPlayAudioFile(final AssetFileDescriptor fd, boolean isLoop, final Progress progress) {
        final MediaPlayer mediaPlayer = new MediaPlayer();


        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mediaPlayer.setDataSource(fd);
            } else {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            mediaPlayer.setLooping(isLoop);
            Timer timer = new Timer();
            final int id = ++audioID;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.onProgress(id, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                    }
                }
            }, 0, 200);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.prepareAsync();
            mediaPlayers.put(audioID, mediaPlayer);
            playerTimers.put(audioID, timer);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return audioID;
    }

    /**
     * MediaPlayer.create returns an already prepared player, so no prepareAsync call is made here.
     */
    public int startPlayAudioFile(int raw, boolean isLoop, final Progress progress) {
        final MediaPlayer mediaPlayer = MediaPlayer.create(ApplicationContext, raw);
        try {

            mediaPlayer.setLooping(isLoop);
            Timer timer = new Timer();
            final int id = ++audioID;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.onProgress(id, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                    }
                }
            }, 0, 200);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayers.put(audioID, mediaPlayer);
            playerTimers.put(audioID, timer);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return audioID;
    }

    /**
     * An id of -1 cancels every timer and stops and releases every player, then returns 0. A known
     * id is stopped, released and removed. An unknown id returns -1.
     */
    public int stopPlayAudioFile(int audioid) {
        int result = -1;
        if (audioid == -1) {
            result = 0;
            // Timers are cancelled before players are stopped, so no progress callback reads a
            // stopped player.
            for (Integer aid : playerTimers.keySet()) {
                playerTimers.get(aid).cancel();
            }
            playerTimers.clear();
            for (Integer aid : mediaPlayers.keySet()) {
                mediaPlayers.get(aid).stop();
                mediaPlayers.get(aid).release();
            }
            mediaPlayers.clear();
        } else if ((mediaPlayers.containsKey(audioid)) && playerTimers.containsKey(audioid)) {
            result = 0;
            playerTimers.get(audioid).cancel();
            mediaPlayers.get(audioid).stop();
            mediaPlayers.get(audioid).release();
            playerTimers.remove(audioid);
            mediaPlayers.remove(audioid);
        }
        return result;
    }

    /**
     * Returns 0 for any known id, even if the player was already paused.
     */
    public int pauseAudioFile(int audioid) {
        int result = -1;
        if ((mediaPlayers.containsKey(audioid)) && playerTimers.containsKey(audioid)) {
            result = 0;
            if (mediaPlayers.get(audioid).isPlaying()) {
                mediaPlayers.get(audioid).pause();
            }

        }
        return result;
    }

    public int resumeAudioFile(int audioid) {
        int result = -1;
        if ((mediaPlayers.containsKey(audioid)) && playerTimers.containsKey(audioid)) {
            result = 0;
            if (!mediaPlayers.get(audioid).isPlaying()) {
                mediaPlayers.get(audioid).start();
            }

        }
        return result;
    }

    /**
     * Volume is on a 0-100 scale and becomes a 0.0-1.0 gain, e.g. 50 gives 0.5 on both channels.
     * The gain is applied only while the player is playing, but a known id still returns 0.
     */
    public int setAudioFileVolume(int audioid, float volume) {
        int result;
        float gain = volume / 100.0F;
        if ((mediaPlayers.containsKey(audioid)) && playerTimers.containsKey(audioid)) {
           result = 0;
           if (mediaPlayers.get(audioid).isPlaying()){
               mediaPlayers.get(audioid).setVolume(gain,gain);
           }
        }else {
            result = -1;
        }
        return result;
    }

    public String[] getDeviceNames(){
        return mediaEngine != null ? mediaEngine.getDeviceNames() : new String[]{};
    }

    public void switchCameraByName(String camerName){
      if (mediaEngine != null){
          mediaEngine.switchCameraByName(camerName);
      }
    }

    /**
     * Requires status 6. Returns 6 when a screen stream is already published and 1506 below API
     * 21, where screen capture is unavailable. The intent is kept for ackPublishScreen to start
     * capture once the server acknowledges.
     */
    public int startShareScreen(Intent intent) {
        if (_status != STATUS_ALLREADY)
            return ErrorCode.ERR_INVALID_STATUS.getCode();
        if (!this.publishStream.containsKey(myself.peerId + ":screen")) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return 1506;        //版本小于5系统不支持
            }
            this.publishStream(myself.peerId + ":screen", "screen");
            this.screenIntent = intent;
            changeUserProperty(myself.peerId, "__all", "tk_screenstate", 1);
            return ErrorCode.ERR_OK.getCode();
        }
        return 6;
    }

    public int stopShareScreen() {
        if (_status != STATUS_ALLREADY)
            return ErrorCode.ERR_INVALID_STATUS.getCode();
        if (null == getStreamByType(this.completedStream, "screen"))
            return 6;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 1506;        //版本小于5系统不支持
        }

        this.unpublishStream(myself.peerId + ":screen", "screen");
        changeUserProperty(myself.peerId, "__all", "tk_screenstate", 0);
        this.screenIntent = null;
        return ErrorCode.ERR_OK.getCode();
    }

    /**
     * args[0] is the error code. On failure args[1] is a description; on success it is the server
     * stream id as a Long. Handling is moved to the UI thread.
     */
    private void ackPublishScreen(final Object[] args) {
        RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                int errorCode = (Integer) args[0];

                XLog.i("publishScreen_Ack errorCode = " + errorCode, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                if (errorCode != 0) {
                    String errorDes = (String) args[1];
                    XLog.e(errorDes, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    if (errorCode != ErrorCode.ERR_INVALID_STATUS.getCode()) {
                        // Only reported when a limit is configured (not -1) and the publish count
                        // has gone past it.
                        if (publishCount > tk_max_reconnect_count && tk_max_reconnect_count != -1) {
                            if (roomManagerObserver != null) {
                                roomManagerObserver.onError(ErrorCode.ERR_PUBLISH_ROOMMAXVIDEOLIMITED.getCode(), "Room video has reached the upper limit.");
                            }
                        }
                    }

                } else {
                    // The stream id is stored as a decimal string under the local screen
                    // connection id.
                    String screenStreamId = "" + ((Long) args[1]).longValue();
                    publishStreamConnectionToStreamId.put(myself.peerId + ":" + "screen", screenStreamId);
                    // Screen capture is started only when no record file path is set.
                    if (mediaEngine != null && TextUtils.isEmpty(recordFilePath)) {
                        mediaEngine.startScreenMedia(screenIntent);
                    }

                    if (!TextUtils.isEmpty(myself.peerId) && mediaEngine != null) {
                        mediaEngine.generateOffer(myself.peerId + ":screen", false, true, true);
                    }
                }
            }
        });

    }


    private void ackUnPublishScreen(final Object[] args) {
        int errorCode = (Integer) args[0];
        XLog.i("unPublishScreen_Ack errorCode = " + errorCode, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (errorCode != 0) {
            String errorDes = (String) args[1];
            XLog.e(errorDes, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());

        } else {
            // Capture is stopped only when the acknowledgment carries Boolean true.
            Object o = args[1];
            if ((o instanceof Boolean)) {
                boolean issuccess = (Boolean) o;
                if (issuccess) {
                    if (mediaEngine != null) {
                        mediaEngine.stopScreenMedia();
                    }
                }
            }
        }
    }




    public int startAudioRecording(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return ErrorCode.ERR_BAD_PARAMETERS.getCode();
        }
        int result;
        if (mediaEngine != null) {
            result = 0;
            mediaEngine.mp3RecorderStartRecord(filePath);
        } else {
            result = ErrorCode.ERR_INVALID_STATUS.getCode();
        }
        return result;
    }

    public int stopAudioRecording() {
        int result;
        if (mediaEngine != null) {
            result = 0;
            mediaEngine.mp3RecorderStopRecord();
        } else {
            result = ErrorCode.ERR_INVALID_STATUS.getCode();
        }
        return result;
    }

    public int pauseAudioRecording(boolean isPause) {
        int result;
        if (mediaEngine!=null) {
            result = 0;
            mediaEngine.mp3RecorderPause(isPause);
        }else {
            result = ErrorCode.ERR_INVALID_STATUS.getCode();
        }
        return result;
    }


    /**
     * Passing the current value returns ERR_BAD_PARAMETERS. The flag is stored before the
     * resolution and status checks, so it stays changed even when those checks fail.
     */
    public int enableDualStream(boolean enable) {
        if (enableDual == enable)
            return ErrorCode.ERR_BAD_PARAMETERS.getCode();

        enableDual = enable;
        // Enabling needs a main video of at least 1280*720 = 921600 pixels; 960x540 (518400) is
        // refused.
        if (roomVideoW * roomVideoH < 1280 * 720 && enable) {
            return ErrorCode.ERR_INVALID_STATUS.getCode();
        }
        if (_status != STATUS_ALLREADY)
            return ErrorCode.ERR_INVALID_STATUS.getCode();

        if (enable) {
            // The small stream is published only if the local user is already publishing;
            // otherwise only the flag is kept.
            if (myself.publishState > 0) {
                publishStream(myself.peerId + ":tksmall", "video");
            }
        } else {
            unpublishStream(myself.peerId + ":tksmall", "video");
        }

        return ErrorCode.ERR_OK.getCode();
    }

    public int setSmallStreamParameter(VideoProfile videoProfile) {


        XLog.i("setSmallVideoProfile = " + videoProfile.toString(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (_status != STATUS_ALLREADY)
            return ErrorCode.ERR_INVALID_STATUS.getCode();

        smallResultW = videoProfile.width;
        smallResultH = videoProfile.height;
        // Any profile of 320*240 = 76800 pixels or more is capped to 320x240, e.g. 640x480 gives
        // 320x240, while 160x120 is kept as given.
        if (videoProfile.width * videoProfile.height >= 320 * 240) {
            smallResultW = 320;
            smallResultH = 240;
        }

        // Frame rates below 10 become 10; otherwise the rate is capped at the room rate, e.g.
        // maxfps 15 with room 30 gives 15, and 60 gives 30.
        smallResultFps = 10;
        if (videoProfile.maxfps >= 10) {
            smallResultFps = videoProfile.maxfps > roomVideoFps ? roomVideoFps : videoProfile.maxfps;
        }

        if (mediaEngine != null)
            mediaEngine.setSmallVideoProfile(smallResultW, smallResultH, smallResultFps);

        return ErrorCode.ERR_OK.getCode();
    }

    /**
     * Setting the type that is already the default returns ERR_BAD_PARAMETERS.
     */
    public int setRemoteDefaultVideoStreamType(TK_VIDEO_STREAM_TYPE streamType) {
        if (streamType == remoteDefaultVideoStreamType)
            return ErrorCode.ERR_BAD_PARAMETERS.getCode();
        remoteDefaultVideoStreamType = streamType;
        return ErrorCode.ERR_OK.getCode();
    }

    public int setRemoteVideoStreamType(TK_VIDEO_STREAM_TYPE streamType, String peerID, String deviceID) {
        return this.setRemoteVideoStreamType_i(streamType, peerID, deviceID, true);
    }

    /**
     * For peer "p" and device "d": asking for small gives connectid "p:d" and target
     * "p:d:tksmall"; asking for big gives target "p:d" and connectid "p:d:tksmall". Without a
     * device id the same holds with "p".
     */
    private int setRemoteVideoStreamType_i(TK_VIDEO_STREAM_TYPE streamType, String peerID, String deviceID, boolean isSaveState) {

        XLog.i("setRemoteVideoStreamType_i streamType = " + streamType + "peerId=" + peerID + ",deviceId" + deviceID + "isSaveState" + isSaveState, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (TextUtils.isEmpty(peerID))
            return ErrorCode.ERR_BAD_PARAMETERS.getCode();

        RoomUser user = getUser(peerID);
        if (user == null) {
            return ErrorCode.ERR_SUBSCRIBE_STREAM_NOTFOUND.getCode();
        }
        String connectid = peerID;
        if (!TextUtils.isEmpty(deviceID)) {
            connectid = peerID + ":" + deviceID;
        } else {
            connectid = peerID;
        }
        String switchToConnectid = null;
        if (streamType == TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_SMALL) {
            switchToConnectid = connectid + ":tksmall";
        } else {
            switchToConnectid = connectid.replace(":tksmall", "");
            connectid = connectid + ":tksmall";
        }

        boolean isSmall = user.isSmall(TextUtils.isEmpty(deviceID) ? peerID : peerID + ":" + deviceID);

        // Already on the requested type returns ERR_INVALID_STATUS and changes nothing.
        if ((isSmall && streamType == TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_SMALL) ||
                (!isSmall && streamType == TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_BIG)) {
            return ErrorCode.ERR_INVALID_STATUS.getCode();
        }

        // The preference is recorded before the stream existence checks, so it is kept even when
        // the switch cannot happen yet.
        if (user != null && isSaveState) {
            String temp = connectid;
            if (TextUtils.isEmpty(deviceID)) {
                temp = peerID;
            } else {
                temp = peerID + ":" + deviceID;
            }
            user.putState(temp, switchToConnectid.endsWith(":tksmall"), false, false);
        }

        if (!completedStream.containsKey(connectid) || !completedStream.containsKey(switchToConnectid)) {
            return ErrorCode.ERR_SUBSCRIBE_STREAM_NOTFOUND.getCode();
        }

        if (!user.hasState(TextUtils.isEmpty(deviceID) ? peerID : peerID + ":" + deviceID)) {
            return ErrorCode.ERR_SUBSCRIBE_STREAM_NOTFOUND.getCode();
        }
        final Stream switchToStream = completedStream.get(switchToConnectid);
        Stream stream = completedStream.get(connectid);
        XLog.i("setRemoteVideoStreamType_i==muteStream", TAG, 0);
        // The target stream takes over the current stream's mute state before the render is
        // switched.
        muteStream(switchToStream, stream.isMuteVideo(), stream.isMuteAudio());

        // A current stream with muted video is fully muted once it is no longer rendered.
        if (stream.isMuteVideo()) {
            XLog.i("setRemoteVideoStreamType_i==muteStream video=true audio=true", TAG, 0);
            muteStream(stream, true, true);
        }

        if (mediaEngine != null) {
            mediaEngine.switchRender(connectid, switchToConnectid);
        }

        // The state is saved again with the target's mute flags after the switch.
        if (user != null & isSaveState) {
            user.putState(TextUtils.isEmpty(deviceID) ? peerID : peerID + ":" + deviceID, switchToConnectid.endsWith(":tksmall"), switchToStream.isMuteVideo(), switchToStream.isMuteAudio());
        }
        return ErrorCode.ERR_OK.getCode();
    }

    static public void setCameraOrientation(TKVideoRotation rotation) {
        CameraEnumerationAndroid.setCameraOrientation(rotation.getValue());
    }

    /**
     * Values are degrees passed straight to CameraEnumerationAndroid.
     */
    static public enum TKVideoRotation {
        RTCVideoRotation_0(0),               ///< Unrotated.
        RTCVideoRotation_90(90),             ///< Rotated 90 degrees.
        RTCVideoRotation_180(180),            ///< Rotated 180 degrees.
        RTCVideoRotation_270(270);            ///< Rotated 270 degrees.

        private final int value;

        TKVideoRotation(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }


    /**
     * Each check delegates to the platform's default X509 trust manager, looked up anew on every
     * call.
     */
    private class MyTrustManager implements X509TrustManager {
        public MyTrustManager() {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Returns an empty array, so no issuer list is offered.
            return new X509Certificate[0];
        }

        // Platform trust manager backed by the system key store
        private X509TrustManager defaultTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        return (X509TrustManager) trustManager;
                    }
                }
            } catch (GeneralSecurityException e) {
                // Lookup failures are wrapped so that callers only ever see CertificateException.
                throw new CertificateException(e);
            }
            throw new CertificateException("No default X509TrustManager");
        }
    }

    /**
     * Public methods return these codes through getCode; screen sharing also returns the bare
     * values 6 and 1506.
     */
    public enum ErrorCode {
        ERR_OK(0),
        ERR_INTERNAL_EXCEPTION(-1),
        ERR_NOT_INITIALIZED(1),
        ERR_INVALID_STATUS(2),
        ERR_BAD_PARAMETERS(3),
        ERR_NO_THIS_USER(4),
        ERR_HTTP_REQUEST_FAILED(11),
        ERR_USER_NOT_PUBLISHING(6),
        ERR_USER_NOT_PLAYING(7),
        RECONNECTATTEMPTFAILD(1502),

        ERR_OPENCAMERA_FAILED(21),
        ERR_INVALID_VIDEO_EDV_ID(22),
        ERR_CAMERA_LOST(23),

        ERR_INVALID_MIC_DEV_ID(26),
        ERR_INVALID_SPEAKER_DEV_ID(27),

        ERR_PUBLISH_FAILED(31),
        ERR_PUBLISH_TIMEOUT(32),
        ERR_PUBLISH_ROOMMAXVIDEOLIMITED(33),

        ERR_SUBSCRIBE_FAILED(41),
        ERR_SUBSCRIBE_TIMEOUT(42),
        ERR_SUBSCRIBE_STREAM_NOTFOUND(43),
        ERR_SWITCH_SERVER_FAILED(51),
        ERR_NETWORK_HASPROXY(112);
        private int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
