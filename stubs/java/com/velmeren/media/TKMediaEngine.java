package com.velmeren.media;

import android.content.Context;
import android.content.Intent;

import com.velmeren.media.entity.IceState;
import com.velmeren.media.entity.RtcStats;
import com.velmeren.media.entity.TKAudioFrame;
import com.velmeren.media.entity.TKIceCandidate;
import com.velmeren.media.entity.TKVideoFrame;
import com.velmeren.media.entity.TK_AUDIO_STATE;
import com.velmeren.media.entity.TK_VIDEO_STATE;
import com.velmeren.room.TKBaseStatsReport;
import com.velmeren.room.TKVideoMirrorMode;

import java.util.ArrayList;
import java.util.HashMap;

import org.tkwebrtc.RendererCommon;
import org.tkwebrtc.SessionDescription;
import org.tkwebrtc.VideoRenderer;

/**
 * STAND-IN for the room SDK's WebRTC media engine (native code that is not available here).
 * TODO: behaviour.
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

    public TKMediaEngine(TKMediaConfiguration config, Context context, Observer observer, int videoCodec, boolean disableAgc) {
    }

    public static void setAudioSource(int audioSource) {
    }

    public void initialize() {
    }

    public void close() {
    }

    public void setLocalId(String localId) {
    }

    public boolean audioAuthorized() {
        return false;
    }

    public boolean videoAuthorized() {
        return false;
    }

    public String[] getDeviceNames() {
        return new String[0];
    }

    public String getCurrentCameraName() {
        return "";
    }

    public void switchCameraByName(String cameraName) {
    }

    public void selectCameraPosition(boolean isFront) {
    }

    public void setVideoProfile(int width, int height, int fps) {
    }

    public void setSmallVideoProfile(int width, int height, int fps) {
    }

    public void setLocalVideoMirrorMode(TKVideoMirrorMode mirrorMode) {
    }

    public boolean isFirstVideo() {
        return false;
    }

    public void setFirstVideo(boolean firstVideo) {
    }

    public void setFirstAudio(boolean firstAudio) {
    }

    public void startLocalMedia() {
    }

    public void stopLocalMedia() {
    }

    public void startLocalSmallMedia() {
    }

    public void stopLocalSmallMedia() {
    }

    public void stopLocalAudioTrack() {
    }

    public void startScreenMedia(Intent intent) {
    }

    public void stopScreenMedia() {
    }

    public boolean localVideoEnabled() {
        return false;
    }

    public boolean localAudioEnabled() {
        return false;
    }

    public void enableLocalVideo(boolean enable) {
    }

    public void enableLocalAudio(boolean enable) {
    }

    public void enableLocalSmallVideo(boolean enable) {
    }

    public void enableLocalSmallAudio(boolean enable) {
    }

    public void generateOffer(String connectionId, boolean isLocal, boolean audio, boolean video) {
    }

    public void processAnswer(SessionDescription answer, String connectionId) {
    }

    public void addRemoteIceCandidate(TKIceCandidate candidate, String connectionId) {
    }

    public Object getConnection(String connectionId) {
        return null;
    }

    public void closeConnection(String connectionId) {
    }

    public void deleteConnection(String peerId) {
    }

    public void closeAllConnection() {
    }

    public void updateVideoTrack(String connectionId) {
    }

    public void attachRendererToPeer(Object renderer, String connectionId, RendererCommon.ScalingType scalingType, int type) {
    }

    public void detachRendererFromPeer(String connectionId) {
    }

    public void removeRender(String connectionId) {
    }

    public void switchRender(String fromConnectionId, String toConnectionId) {
    }

    public void playAudio(String connectionId) {
    }

    public void setRemoteAudioVolume(String connectionId, double volume) {
    }

    public void mp3RecorderStartRecord(String filePath) {
    }

    public void mp3RecorderStopRecord() {
    }

    public void mp3RecorderPause(boolean isPause) {
    }
}
