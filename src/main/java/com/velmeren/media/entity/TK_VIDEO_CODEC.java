package com.velmeren.media.entity;

/**
 * Video codec forced through the "tk_videocodec" init option; the value is the room's vcodec
 * number (0 for VP8, 2 for H.264).
 */
public enum TK_VIDEO_CODEC {
    VP8(0),
    H264(2);

    private final int value;

    TK_VIDEO_CODEC(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
