package com.velmeren.media.entity;

/**
 * Video state of a connection, as the media engine reports it.
 */
public enum TK_VIDEO_STATE {
}
