package org.tkwebrtc;

/**
 * STAND-IN for WebRTC's MediaCodecVideoEncoder. TODO
 */
public class MediaCodecVideoEncoder {
    public static void disableVp8HwCodec() {
    }

    public static void disableH264HwCodec() {
    }
}
