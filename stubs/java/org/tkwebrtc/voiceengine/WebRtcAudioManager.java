package org.tkwebrtc.voiceengine;

/**
 * STAND-IN for WebRTC's WebRtcAudioManager. TODO
 */
public class WebRtcAudioManager {
    public static void setStereoInput(boolean enable) {
    }
}
