package com.velmeren.room;

/**
 * Whether the local video preview is mirrored.
 */
public enum TKVideoMirrorMode {
    AUTO,
    ENABLED
}
