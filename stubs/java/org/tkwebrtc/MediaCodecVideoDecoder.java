package org.tkwebrtc;

/**
 * STAND-IN for WebRTC's MediaCodecVideoDecoder. TODO
 */
public class MediaCodecVideoDecoder {
    public static void disableVp8HwCodec() {
    }

    public static void disableH264HwCodec() {
    }
}
