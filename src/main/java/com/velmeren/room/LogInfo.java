package com.velmeren.room;

/**
 * Logging settings: the lowest level written, the log folder (empty for the default) and whether
 * lines also go to logcat.
 */
public class LogInfo {
    public int filter;
    public String logFilePath = "";
    public boolean isOutPutLogcat;
}
