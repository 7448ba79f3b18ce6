package com.velmeren.room;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import com.velmeren.media.TKMediaEngine;
import com.velmeren.room.entity.TK_VIDEO_STREAM_TYPE;
import com.velmeren.signaling.RoomListener;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import org.tkwebrtc.CameraEnumerationAndroid;
import thirdpatry.elvishew.xlog.XLog;

public class TKRoomManagerImpl implements TKMediaEngine.Observer, NetBroadcastReceiver.NetEvevt, RoomListener, TKNotificationCenter.NotificationCenterDelegate {

    /**
     * -1 means no limit: the room-video-limit error in ackPublishScreen is only raised when this
     * is not -1 and publishCount exceeds it.
     */
    public static String VERSION = "20200226";

    private static String TAG = "TKRoomManagerImpl";

    private static volatile Context ApplicationContext = null;

    /**
     * Static, so every instance shares the same local user; its peerId prefixes all local
     * connection ids such as peerId + ":screen".
     */
    private static RoomUser myself = new RoomUser();

    public static String recordFilePath = "";

    private static int tk_max_reconnect_count = -1;

    int audioID;
    private Intent screenIntent;
    private TKMediaEngine mediaEngine;
    private TKRoomManagerObserver roomManagerObserver;
    int roomVideoW;
    int roomVideoH;
    int smallResultW;
    int smallResultH;
    int smallResultFps;
    int roomVideoFps;
    private int _status;

    private HashMap<String, String> publishStream;
    private HashMap<String, String> publishStreamConnectionToStreamId;
    /**
     * Keyed by connection id (peerId, peerId:deviceId, or either with ":tksmall");
     * setRemoteVideoStreamType_i needs both the big and the small entry present before it can
     * switch.
     */
    private HashMap<String, Stream> completedStream;

    private int publishCount;
    private boolean enableDual;
    HashMap<Integer, MediaPlayer> mediaPlayers;
    /**
     * Holds one timer per entry in mediaPlayers under the same id; the pause, resume and volume
     * calls act only when both maps contain the id.
     */
    HashMap<Integer, Timer> playerTimers;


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
            audioID++;
            // Reports progress immediately and then every 200 ms until the timer is cancelled in
            // stopPlayAudioFile.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.onProgress(audioID, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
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
     * Same contract as the URL overload, but the data source is only set on API 24 (N) and later.
     */
    public int startPlayAudioFile(final AssetFileDescriptor fd, boolean isLoop, final Progress progress) {
        final MediaPlayer mediaPlayer = new MediaPlayer();


        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mediaPlayer.setDataSource(fd);
            }
            mediaPlayer.setLooping(isLoop);
            Timer timer = new Timer();
            audioID++;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.onProgress(audioID, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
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
            audioID++;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.onProgress(audioID, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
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
     * An id of -1 cancels every timer and stops every player, then returns 0. A known id is
     * stopped, released and removed. An unknown id returns -1.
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
        if (_status != 6)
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
        if (_status != 6)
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
        if (_status != 6)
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
        if (_status != 6)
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

    static TK_VIDEO_STREAM_TYPE remoteDefaultVideoStreamType = TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_BIG;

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

    interface ClassRoomManagerAsyncHandler {
        void onComplete(int errorCode, Object data);
    }

    class FailCountStruct {
        String peerid;
        String streamid;
        int failCount;
    }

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
