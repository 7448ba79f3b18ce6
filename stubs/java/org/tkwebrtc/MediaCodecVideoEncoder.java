package org.tkwebrtc;

/**
 * Stand-in for WebRTC's MediaCodecVideoEncoder, which is not available here: it only keeps whether
 * the hardware VP8 and H.264 codecs were disabled.
 */
public class MediaCodecVideoEncoder {
    private static volatile boolean vp8HwCodecDisabled;
    private static volatile boolean h264HwCodecDisabled;

    public static void disableVp8HwCodec() {
        vp8HwCodecDisabled = true;
    }

    public static void disableH264HwCodec() {
        h264HwCodecDisabled = true;
    }
}
