/*
 * Immutable holder of one I420 frame: its size, the row stride and byte buffer of each plane, and
 * its rotation.
 */
package com.velmeren.media.entity;

import java.nio.ByteBuffer;

/**
 * An I420 video frame handed to a TKMediaFrameObserver.
 */
public class TKVideoFrame {
    public final int width;
    public final int height;
    /**
     * strides[i] is the row length in bytes of planes[i]; both arrays are kept as passed.
     */
    public final int[] strides;
    public final ByteBuffer[] planes;
    public final int rotation;

    public TKVideoFrame(int width, int height, int[] strides, ByteBuffer[] planes, int rotation) {
        this.width = width;
        this.height = height;
        this.strides = strides;
        this.planes = planes;
        this.rotation = rotation;
    }
}
