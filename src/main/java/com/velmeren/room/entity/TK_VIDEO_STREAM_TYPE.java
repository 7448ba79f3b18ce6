package com.velmeren.room.entity;

/**
 * Which of a publisher's two video streams is played: the main one or the small (":tksmall") one.
 */
public enum TK_VIDEO_STREAM_TYPE {
    TK_VIDEO_STREAM_BIG,
    TK_VIDEO_STREAM_SMALL
}
