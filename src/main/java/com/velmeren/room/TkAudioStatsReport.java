package com.velmeren.room;

/**
 * Audio statistics of a connection; a net level of 4 or more counts as a bad network.
 */
public class TkAudioStatsReport extends TKBaseStatsReport {
    public int audio_net_level;
}
