package com.velmeren.media.entity;

/**
 * ICE states of a media connection that the room manager acts on.
 */
public enum IceState {
    COMPLETED,
    DISCONNECTED,
    FAILED
}
