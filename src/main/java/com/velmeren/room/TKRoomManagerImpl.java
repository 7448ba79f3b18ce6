package com.velmeren.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import com.velmeren.media.TKMediaEngine;
import com.velmeren.media.entity.TKVideoFrame;
import com.velmeren.room.entity.TK_ROOM_TYPE;
import com.velmeren.room.entity.TK_VIDEO_STREAM_TYPE;
import com.velmeren.signaling.RoomListener;
import com.velmeren.signaling.SignalConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tkwebrtc.VideoRenderer;
import thirdpatry.elvishew.xlog.XLog;

/**
 * <br>
 * description:教室管理 操作主类
 * <br>
 */
public class TKRoomManagerImpl implements TKMediaEngine.Observer, NetBroadcastReceiver.NetEvevt, RoomListener,
        TKNotificationCenter.NotificationCenterDelegate {

	/**
	 * This callback receives a result code and a response object of any type. The callbacks are
	 * kept in _callBackHandlers, keyed by Integer.
	 */
	interface ClassRoomManagerAsyncHandler {
		void onComplete(int code, Object response);
	}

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

	private SignalConnection signal;

	public static NetBroadcastReceiver.NetEvevt evevt = null;

	static int logLevel = 2;
	static String localAppId = "";
	private static boolean tk_audio_stereo = false;

	/**
	 * These fields are volatile, so a value assigned on one thread is seen by reads on other
	 * threads.
	 */
	private static volatile Handler ApplicationHandler = null;
	private static volatile Context ApplicationContext = null;

	private static String stats = "Hi3798CV200,nb6797_6c_m";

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
	private static boolean _ut = false;

	protected static boolean autoSubscribeAV = false;
	private static int tk_max_reconnect_count = -1;
	private static boolean tk_user_secure_socket = true;
	private static boolean tk_encrypt_media_data = false;
	private static boolean tk_is_autio_disconnect = false;
	private static boolean tk_is_disable_agc = false;

	private static String tk_host = "global.roomhost.example";
	private static int tk_port = 443;
	private static TK_ROOM_TYPE tk_room_type = TK_ROOM_TYPE.TK_ROOM_ONE_TO_MANY;
	private static boolean tk_hasWhiteboard = true;
	private static boolean tk_multistream = false;
	private static int tk_videocodec = -1;
	private static boolean tk_auto_close_camera = false;

	private static String _host;
	private int _port;

	/**
	 * Width/height pairs run in ascending order, from 80x60 up to 1920x1080.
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
	private String roomUri = null;
	private String configRoomUri = null;

	private int connectTime = 0;

	private String roomId = null;
	private String tempRoomId = null;

	private int roomType = 0;
	private String roomName = null;

	static TK_VIDEO_STREAM_TYPE remoteDefaultVideoStreamType = TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_BIG;
	/**
	 * 房间的IP：String
	 */
	private String roomIp = null;

	private Object roomFileList = null;

	/**
	 * 房间视频宽：Int
	 */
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
     private static RoomUser myself = new RoomUser();
     private static JSONObject roomProperties = null;
 	
 	private static String selfPeerId = "";
	/**
	 * 房间帧率：Int
	 */
	int roomVideoFps = 22;

	/**
	 * 房间码率：Int
	 */
	int roomVideoMaxbps = 256, roomScreenMaxbps = 256;

	int screenWidth = 640;
	int screenHeight = 480;

	private int videoCodec = 0;

	private boolean roomMsglistok = false;
	private List<Object> roomEarlyMegs = null;

	private AppRTCAudioManager audioManager = null;

	/**
	 * ConcurrentHashMap rejects null keys and null values. A null peer id or user throws instead
	 * of being stored.
	 */
	private ConcurrentHashMap<String, RoomUser> roomUsers = new ConcurrentHashMap<String, RoomUser>();

	private HashMap<String, String> publishStream = new HashMap<String, String>();
	private HashMap<String, String> publishStreamConnectionToStreamId = new HashMap<String, String>();

	private HashMap<String, Stream> completedStream = new HashMap<String, Stream>();
	private HashMap<String, Stream> streamidToConnectionid = new HashMap<String, Stream>();

	private boolean isControlMedia = false;
	private boolean isMuteAllStream = false;
	private int publishCount = 0;

	/**
	 * The connection state starts at STATUS_IDLE, and the media state below starts at
	 * MEDIASATUS_IDLE.
	 */
	private int _status = STATUS_IDLE;

	private int mediaStatus = MEDIASATUS_IDLE;

	private String testSpeedData = "bstaanoeduyhjmwxgosojyxsfvvruztlwttlrlrextorsmerxiohvxfukqcbmxhqikspjtdlacmnqsvxyjbjygfvjlzqxswhnfiqadyiyjomytpwtaatdufbzhngtkamhmqhcudoaxeevhgrlfvvspqdjpiqfxdixewvqhjigavrahgxbpgpbrqkvetajgtblnspfubhyoyuneeeyespqoeamvrrnkgbcjqdjvqggvfyfhylfihmnumskccinkxfiokgsxqevyycddwmbrgjbsmsmugxffflnggcyjmuqxvtxmtxixurvtuglhiahiyreocdfjmtedqicblixamyrqjghlwfhtrridrnjlbxzzqwrzmgwiiqaowjwfdgcimghrfzseqjkybvipobpgcsjyijscbfdryczwqiezaomgrymlbztucsfikvadgozfelhvfmxlcpdqznvkdrlvykjwytyknklzklumtikfsjcbchbvgianvnvxjffqckgaaq";
	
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
	private int getConfigDelay;
	private Runnable getConfigRunnable;

	private Intent screenIntent;

	private int publishTime = 1;
	private int screenPublishTime = 1;
	private int smallPublishTime = 1;

	private boolean isDisconnect = false;
	private int reconnectCount = 0;
	private int redirectcount = 0;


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

}
