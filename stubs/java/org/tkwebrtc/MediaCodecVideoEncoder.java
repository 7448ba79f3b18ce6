package org.tkwebrtc;

/**
 * Stand-in for WebRTC's MediaCodecVideoEncoder, which is not available here: there are no
 * hardware codecs to disable.
 */
public class MediaCodecVideoEncoder {
    public static void disableVp8HwCodec() {
    }

    public static void disableH264HwCodec() {
    }
}
