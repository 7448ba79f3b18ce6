/*
 * Immutable set of media settings: the audio and video codecs with their bandwidths, the format
 * received video is asked in, and the starting camera, all fixed at construction.
 */
package com.velmeren.media;

/**
 * Codecs, bandwidths, receive format and camera the media engine is created with.
 */
public class TKMediaConfiguration {

    /**
     * Each codec and camera enum has a single constant, so these fields can only hold OPUS, VP8
     * and FRONT.
     */
    public enum NBMAudioCodec {
        OPUS
    }

    public enum NBMVideoCodec {
        VP8
    }

    public enum NBMCameraPosition {
        FRONT
    }

    /**
     * Size, image format and frame rate of received video.
     */
    public static class NBMVideoFormat {
        public final int width;
        public final int height;
        public final int imageFormat;
        /**
         * A double, so fractional frame rates can be given.
         */
        public final double frameRate;

        public NBMVideoFormat(int width, int height, int imageFormat, double frameRate) {
            this.width = width;
            this.height = height;
            this.imageFormat = imageFormat;
            this.frameRate = frameRate;
        }
    }

    public final NBMAudioCodec audioCodec;
    public final int audioBandwidth;
    public final NBMVideoCodec videoCodec;
    public final int videoBandwidth;
    public final NBMVideoFormat receiverVideoFormat;
    public final NBMCameraPosition cameraPosition;

    /**
     * Stores the values without checks, so zero or negative bandwidths pass through unchanged.
     */
    public TKMediaConfiguration(NBMAudioCodec audioCodec, int audioBandwidth, NBMVideoCodec videoCodec, int videoBandwidth,
                                NBMVideoFormat receiverVideoFormat, NBMCameraPosition cameraPosition) {
        this.audioCodec = audioCodec;
        this.audioBandwidth = audioBandwidth;
        this.videoCodec = videoCodec;
        this.videoBandwidth = videoBandwidth;
        this.receiverVideoFormat = receiverVideoFormat;
        this.cameraPosition = cameraPosition;
    }
}
