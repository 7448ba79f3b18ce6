package com.velmeren.room;

/**
 * The latest audio and video statistics of one connection, collected until they are sent.
 */
public class TKWBStatsReport {
    public String streamId;
    public TkAudioStatsReport audioStatsReport;
    public TkVideoStatsReport videoStatsReport;
    public double audiotimestamp;
    public double videotimestamp;
}
