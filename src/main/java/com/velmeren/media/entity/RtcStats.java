package com.velmeren.media.entity;

/**
 * Periodic network statistics of the media engine, handed to the observer's onRtcStatsReport.
 */
public class RtcStats {
    /** Milliseconds since the room was joined, filled in by the room manager on the first report. */
    public long duration;
}
