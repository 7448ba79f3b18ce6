package com.velmeren.room;

/**
 * Video statistics of a connection; a net level of 4 or more counts as a bad network.
 */
public class TkVideoStatsReport extends TKBaseStatsReport {
    public int video_net_level;
    public int frameRate;
    public int farmeWidth;
    public int farmeHeight;
}
