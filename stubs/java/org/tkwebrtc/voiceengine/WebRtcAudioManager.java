package org.tkwebrtc.voiceengine;

/**
 * Stand-in for WebRTC's WebRtcAudioManager, which is not available here: there is no audio
 * device whose input could be set to stereo.
 */
public class WebRtcAudioManager {
    public static void setStereoInput(boolean enable) {
    }
}
