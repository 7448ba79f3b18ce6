package com.velmeren.media;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Process;

import com.velmeren.media.entity.IceState;
import com.velmeren.media.entity.RtcStats;
import com.velmeren.media.entity.TKAudioFrame;
import com.velmeren.media.entity.TKIceCandidate;
import com.velmeren.media.entity.TKVideoFrame;
import com.velmeren.media.entity.TK_AUDIO_STATE;
import com.velmeren.media.entity.TK_VIDEO_STATE;
import com.velmeren.room.TKBaseStatsReport;
import com.velmeren.room.TKVideoMirrorMode;
import com.velmeren.room.TkAudioStatsReport;
import com.velmeren.room.TkVideoStatsReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.tkwebrtc.RendererCommon;
import org.tkwebrtc.SessionDescription;
import org.tkwebrtc.VideoRenderer;

/**
 * Stand-in for the room SDK's native WebRTC media engine, which is not available here: no media
 * is captured, sent or received. It keeps the state the SDK sets and reads back (flags, profiles,
 * cameras, connections) and answers through {@link Observer} as the engine would:
 * initialisation, capturer start and stop, a plain SDP offer with one host candidate, ICE
 * completion on an answer, a statistics report every second for each connected connection, and
 * close. The mp3 recorder writes silent MPEG audio frames to the given file.
 */
public class TKMediaEngine {

    public interface Observer {
        void onInitialize();

        void onClose();

        void onLocalSdpOfferGenerated(String sessionDescription, String connectionId);

        void onLocalSdpAnswerGenerated(String sessionDescription, String connectionId);

        void onIceCandidate(TKIceCandidate iceCandidate, String connectionId);

        void onIceStatusChanged(IceState iceConnectionState, String connectionId);

        void onPeerConnectionError(String msg);

        void CameraLost(String errMsg);

        void onCapturerStarted();

        void onCapturerStopped();

        boolean onCaptureVideoFrame(VideoRenderer.I420Frame i420Frame);

        void onLocalAudioVolume(int volume);

        void onAudioVolume(String connectionId, int volume);

        void onComplete(ArrayList<TKBaseStatsReport> reports, String connectionId, HashMap<String, Object> outData);

        void onSendNetState(RtcStats rtcStats);

        void onVideoDeviceStateChanged(String cameraName, int state);

        void onVideoStateChange(String connectionId, TK_VIDEO_STATE state);

        void onAudioStateChange(String connectionId, TK_AUDIO_STATE state);

        void onFirstAudioFrame(String connectionId);

        void onFirstVideoFrame(String connectionId, int mediaType, int width, int height);

        boolean onRenderVideoFrame(TKVideoFrame videoFrame, String connectionId, int type);

        boolean onRenderAudioFrame(TKAudioFrame audioFrame, String connectionId, int type);

        boolean onCaptureAudioFrame(TKAudioFrame audioFrame, String connectionId, int type);
    }

    private static final String HOST_IP = "127.0.0.1";
    private static final long STATS_PERIOD_MS = 1000;
    /** One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, mono, 1152 samples, 417 bytes. */
    private static final int MP3_FRAME_BYTES = 417;
    private static final double MP3_FRAME_MS = 1152 * 1000.0 / 44100;

    /** One peer connection as the SDK names it: a peer id, optionally with ":suffix". */
    private static class Connection {
        final String id;
        final boolean isLocal;
        final boolean audio;
        final boolean video;
        final int port;
        boolean connected;
        long connectedAt;

        Connection(String id, boolean isLocal, boolean audio, boolean video, int port) {
            this.id = id;
            this.isLocal = isLocal;
            this.audio = audio;
            this.video = video;
            this.port = port;
        }
    }

    private final TKMediaConfiguration config;
    private final Context context;
    private final Observer observer;
    private final int videoCodec;

    private final Object lock = new Object();
    private final Map<String, Connection> connections = new LinkedHashMap<String, Connection>();
    private final Map<String, Double> remoteVolumes = new HashMap<String, Double>();
    private int nextPort = 50000;
    private Timer timer;

    private String localId;
    private String currentCamera;
    private volatile boolean localVideoEnabled = true;
    private volatile boolean localAudioEnabled = true;
    private volatile boolean localSmallVideoEnabled = true;
    private volatile boolean capturing;
    private volatile boolean smallCapturing;
    private volatile boolean screenCapturing;
    private volatile boolean firstVideo = true;
    private int videoWidth;
    private int videoHeight;
    private int videoFps;
    private int smallVideoWidth;
    private int smallVideoHeight;
    private int smallVideoFps;
    private TKVideoMirrorMode mirrorMode = TKVideoMirrorMode.AUTO;

    private FileOutputStream recorder;
    private boolean recorderPaused;
    private long recorderMarkMs;
    private double recorderOwedMs;

    public TKMediaEngine(TKMediaConfiguration config, Context context, Observer observer, int videoCodec, boolean disableAgc) {
        this.config = config;
        this.context = context;
        this.observer = observer;
        this.videoCodec = videoCodec;
        videoWidth = config.receiverVideoFormat.width;
        videoHeight = config.receiverVideoFormat.height;
        videoFps = (int) config.receiverVideoFormat.frameRate;
    }

    public static void setAudioSource(int audioSource) {
        // no audio is captured here
    }

    public void initialize() {
        observer.onInitialize();
    }

    public void close() {
        synchronized (lock) {
            connections.clear();
            stopTimerIfIdle();
        }
        capturing = false;
        smallCapturing = false;
        screenCapturing = false;
        mp3RecorderStopRecord();
        observer.onClose();
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public boolean audioAuthorized() {
        return granted(Manifest.permission.RECORD_AUDIO);
    }

    public boolean videoAuthorized() {
        return granted(Manifest.permission.CAMERA);
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public String[] getDeviceNames() {
        int count = Camera.getNumberOfCameras();
        List<String> names = new ArrayList<String>();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            String name = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "Front Camera" : "Back Camera";
            names.add(names.contains(name) ? name + " " + i : name);
        }
        return names.toArray(new String[names.size()]);
    }

    public String getCurrentCameraName() {
        String[] names = getDeviceNames();
        for (String name : names) {
            if (name.equals(currentCamera)) {
                return name;
            }
        }
        // No camera chosen yet (or it is gone): the configured position, else the first one.
        String wanted = config.cameraPosition == TKMediaConfiguration.NBMCameraPosition.FRONT ? "Front Camera" : "Back Camera";
        for (String name : names) {
            if (name.startsWith(wanted)) {
                return name;
            }
        }
        return names.length > 0 ? names[0] : "";
    }

    public void switchCameraByName(String cameraName) {
        for (String name : getDeviceNames()) {
            if (name.equals(cameraName)) {
                currentCamera = name;
            }
        }
    }

    public void selectCameraPosition(boolean isFront) {
        String wanted = isFront ? "Front Camera" : "Back Camera";
        for (String name : getDeviceNames()) {
            if (name.startsWith(wanted)) {
                currentCamera = name;
                return;
            }
        }
    }

    public void setVideoProfile(int width, int height, int fps) {
        synchronized (lock) {
            videoWidth = width;
            videoHeight = height;
            videoFps = fps;
        }
    }

    public void setSmallVideoProfile(int width, int height, int fps) {
        synchronized (lock) {
            smallVideoWidth = width;
            smallVideoHeight = height;
            smallVideoFps = fps;
        }
    }

    public void setLocalVideoMirrorMode(TKVideoMirrorMode mirrorMode) {
        this.mirrorMode = mirrorMode;
    }

    public boolean isFirstVideo() {
        return firstVideo;
    }

    public void setFirstVideo(boolean firstVideo) {
        this.firstVideo = firstVideo;
    }

    public void setFirstAudio(boolean firstAudio) {
        // no audio is sent here
    }

    public void startLocalMedia() {
        if (capturing) {
            return;
        }
        capturing = true;
        observer.onCapturerStarted();
    }

    public void stopLocalMedia() {
        if (!capturing) {
            return;
        }
        capturing = false;
        observer.onCapturerStopped();
    }

    public void startLocalSmallMedia() {
        smallCapturing = true;
    }

    public void stopLocalSmallMedia() {
        smallCapturing = false;
    }

    public void stopLocalAudioTrack() {
        localAudioEnabled = false;
    }

    public void startScreenMedia(Intent intent) {
        screenCapturing = true;
    }

    public void stopScreenMedia() {
        screenCapturing = false;
    }

    public boolean localVideoEnabled() {
        return localVideoEnabled;
    }

    public boolean localAudioEnabled() {
        return localAudioEnabled;
    }

    public void enableLocalVideo(boolean enable) {
        localVideoEnabled = enable;
    }

    public void enableLocalAudio(boolean enable) {
        localAudioEnabled = enable;
    }

    public void enableLocalSmallVideo(boolean enable) {
        localSmallVideoEnabled = enable;
    }

    public void enableLocalSmallAudio(boolean enable) {
        // the small stream carries no audio here
    }

    public void generateOffer(String connectionId, boolean isLocal, boolean audio, boolean video) {
        Connection connection;
        synchronized (lock) {
            connection = new Connection(connectionId, isLocal, audio, video, nextPort++);
            connections.put(connectionId, connection);
            stopTimerIfIdle();
        }
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(System.currentTimeMillis()).append(" 2 IN IP4 ").append(HOST_IP).append("\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        if (audio) {
            sdp.append("m=audio ").append(connection.port).append(" UDP/TLS/RTP/SAVPF 111\r\n")
                    .append("c=IN IP4 ").append(HOST_IP).append("\r\n")
                    .append("a=mid:audio\r\n")
                    .append("a=rtpmap:111 opus/48000/2\r\n");
        }
        if (video) {
            boolean h264 = videoCodec == 2;
            sdp.append("m=video ").append(connection.port).append(" UDP/TLS/RTP/SAVPF ").append(h264 ? 102 : 96).append("\r\n")
                    .append("c=IN IP4 ").append(HOST_IP).append("\r\n")
                    .append("a=mid:video\r\n")
                    .append(h264 ? "a=rtpmap:102 H264/90000\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        observer.onLocalSdpOfferGenerated(sdp.toString(), connectionId);
        if (audio || video) {
            String candidate = "candidate:1 1 udp 2122260223 " + HOST_IP + " " + connection.port + " typ host";
            observer.onIceCandidate(new TKIceCandidate(candidate, audio ? "audio" : "video", 0), connectionId);
        }
    }

    /**
     * The answer's SDP is not applied: the connection counts as connected and ICE reports
     * COMPLETED at once. A WebRTC peer connection, by contrast, sets the answer as its remote
     * description and reaches COMPLETED only after its connectivity checks.
     */
    public void processAnswer(SessionDescription answer, String connectionId) {
        synchronized (lock) {
            Connection connection = connections.get(connectionId);
            if (connection == null) {
                return;
            }
            connection.connected = true;
            connection.connectedAt = System.currentTimeMillis();
            startTimer();
        }
        observer.onIceStatusChanged(IceState.COMPLETED, connectionId);
    }

    public void addRemoteIceCandidate(TKIceCandidate candidate, String connectionId) {
        // a connection completes on its answer alone here
    }

    public Object getConnection(String connectionId) {
        synchronized (lock) {
            return connections.get(connectionId);
        }
    }

    public void closeConnection(String connectionId) {
        synchronized (lock) {
            connections.remove(connectionId);
            stopTimerIfIdle();
        }
    }

    public void deleteConnection(String peerId) {
        synchronized (lock) {
            Iterator<String> ids = connections.keySet().iterator();
            while (ids.hasNext()) {
                String id = ids.next();
                if (id.equals(peerId) || id.startsWith(peerId + ":")) {
                    ids.remove();
                }
            }
            stopTimerIfIdle();
        }
    }

    public void closeAllConnection() {
        synchronized (lock) {
            connections.clear();
            stopTimerIfIdle();
        }
    }

    public void updateVideoTrack(String connectionId) {
    }

    public void attachRendererToPeer(Object renderer, String connectionId, RendererCommon.ScalingType scalingType, int type) {
        // nothing is drawn here
    }

    public void detachRendererFromPeer(String connectionId) {
    }

    public void removeRender(String connectionId) {
        detachRendererFromPeer(connectionId);
    }

    public void switchRender(String fromConnectionId, String toConnectionId) {
    }

    public void playAudio(String connectionId) {
        // no sound is played here
    }

    public void setRemoteAudioVolume(String connectionId, double volume) {
        synchronized (lock) {
            remoteVolumes.put(connectionId, volume);
        }
    }

    public void mp3RecorderStartRecord(String filePath) {
        mp3RecorderStopRecord();
        synchronized (lock) {
            try {
                File file = new File(filePath);
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                recorder = new FileOutputStream(file);
                // An empty ID3v2.4 tag as the file header.
                recorder.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0});
            } catch (IOException e) {
                recorder = null;
                observer.onPeerConnectionError("mp3 recorder: " + e.getMessage());
                return;
            }
            recorderPaused = false;
            recorderMarkMs = System.currentTimeMillis();
            recorderOwedMs = 0;
            startTimer();
        }
    }

    public void mp3RecorderStopRecord() {
        synchronized (lock) {
            if (recorder == null) {
                return;
            }
            writeSilence();
            try {
                recorder.close();
            } catch (IOException ignored) {
            }
            recorder = null;
            stopTimerIfIdle();
        }
    }

    public void mp3RecorderPause(boolean isPause) {
        synchronized (lock) {
            if (recorder == null) {
                return;
            }
            writeSilence();
            recorderPaused = isPause;
        }
    }

    /** Under lock: writes the silent frames due since the last write, unless paused. */
    private void writeSilence() {
        long now = System.currentTimeMillis();
        if (!recorderPaused) {
            recorderOwedMs += now - recorderMarkMs;
        }
        recorderMarkMs = now;
        int frames = (int) (recorderOwedMs / MP3_FRAME_MS);
        if (frames == 0) {
            return;
        }
        recorderOwedMs -= frames * MP3_FRAME_MS;
        byte[] frame = new byte[MP3_FRAME_BYTES];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC0;
        byte[] data = new byte[frames * MP3_FRAME_BYTES];
        for (int i = 0; i < frames; i++) {
            System.arraycopy(frame, 0, data, i * MP3_FRAME_BYTES, MP3_FRAME_BYTES);
        }
        try {
            recorder.write(data);
        } catch (IOException e) {
            observer.onPeerConnectionError("mp3 recorder: " + e.getMessage());
        }
    }

    /** Under lock: the tick timer runs while a connection is connected or the recorder is open. */
    private void startTimer() {
        if (timer != null) {
            return;
        }
        timer = new Timer("TKMediaEngine-stats", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, STATS_PERIOD_MS, STATS_PERIOD_MS);
    }

    /** Under lock. */
    private void stopTimerIfIdle() {
        if (timer == null || recorder != null) {
            return;
        }
        for (Connection connection : connections.values()) {
            if (connection.connected) {
                return;
            }
        }
        timer.cancel();
        timer = null;
    }

    private void tick() {
        List<String> ids = new ArrayList<String>();
        List<ArrayList<TKBaseStatsReport>> reports = new ArrayList<ArrayList<TKBaseStatsReport>>();
        synchronized (lock) {
            if (recorder != null) {
                writeSilence();
            }
            long now = System.currentTimeMillis();
            for (Connection connection : connections.values()) {
                if (connection.connected) {
                    ids.add(connection.id);
                    reports.add(stats(connection, now));
                }
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        for (int i = 0; i < ids.size(); i++) {
            HashMap<String, Object> outData = new HashMap<String, Object>();
            outData.put("audioTimestamp", (double) System.currentTimeMillis());
            outData.put("videoTimestamp", (double) System.currentTimeMillis());
            observer.onComplete(reports.get(i), ids.get(i), outData);
        }
        observer.onSendNetState(new RtcStats());
    }

    /**
     * Under lock. The delay starts high and settles as the connection ages (120 ms after 1 s,
     * 20 ms plus a little later on); the net level follows the delay (1 good .. 3 fair). Size and
     * frame rate come from the video profile for the own camera and screen connections (the small
     * profile for ":tksmall") and from the receive format for subscribed ones; video that is not
     * being captured or is disabled has frame rate 0.
     */
    private ArrayList<TKBaseStatsReport> stats(Connection connection, long now) {
        long seconds = Math.max(1, (now - connection.connectedAt) / 1000);
        long delay = 20 + 100 / seconds;
        int netLevel = delay < 50 ? 1 : delay < 100 ? 2 : 3;

        TkAudioStatsReport audio = new TkAudioStatsReport();
        audio.currentDelay = connection.audio ? delay : 0;
        audio.audio_net_level = netLevel;

        int width;
        int height;
        int fps;
        boolean sending;
        if (connection.isLocal && connection.id.endsWith(":tksmall")) {
            width = smallVideoWidth;
            height = smallVideoHeight;
            fps = smallVideoFps;
            sending = smallCapturing && localSmallVideoEnabled;
        } else if (connection.isLocal) {
            width = videoWidth;
            height = videoHeight;
            fps = videoFps;
            sending = capturing && localVideoEnabled;
        } else if (connection.id.equals(localId + ":screen")) {
            width = videoWidth;
            height = videoHeight;
            fps = videoFps;
            sending = screenCapturing;
        } else {
            width = config.receiverVideoFormat.width;
            height = config.receiverVideoFormat.height;
            fps = (int) config.receiverVideoFormat.frameRate;
            sending = true;
        }
        TkVideoStatsReport video = new TkVideoStatsReport();
        video.currentDelay = connection.video ? delay : 0;
        video.video_net_level = netLevel;
        video.farmeWidth = connection.video ? width : 0;
        video.farmeHeight = connection.video ? height : 0;
        video.frameRate = connection.video && sending ? fps : 0;

        ArrayList<TKBaseStatsReport> reports = new ArrayList<TKBaseStatsReport>();
        reports.add(audio);
        reports.add(video);
        return reports;
    }
}
