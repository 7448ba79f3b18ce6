package com.velmeren.media.entity;

/**
 * Audio state of a connection, as the media engine reports it.
 */
public enum TK_AUDIO_STATE {
}
