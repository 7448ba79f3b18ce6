package com.velmeren.media.entity;

/**
 * An audio frame handed to a TKMediaFrameObserver.
 */
public class TKAudioFrame {
}
