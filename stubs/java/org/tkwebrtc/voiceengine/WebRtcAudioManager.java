package org.tkwebrtc.voiceengine;

/**
 * Stand-in for WebRTC's WebRtcAudioManager, which is not available here: it only keeps whether
 * stereo input was asked for.
 */
public class WebRtcAudioManager {
    private static volatile boolean stereoInput;

    public static void setStereoInput(boolean enable) {
        stereoInput = enable;
    }
}
