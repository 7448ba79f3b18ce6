package com.velmeren.room;

/**
 * One statistics report of a media connection.
 */
public class TKBaseStatsReport {
    public long currentDelay;
}
