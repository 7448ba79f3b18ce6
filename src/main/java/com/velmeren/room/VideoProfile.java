package com.velmeren.room;

/**
 * Size and frame rate asked for the local video (setVideoProfile, setSmallStreamParameter).
 */
public class VideoProfile {
    public int width;
    public int height;
    public int maxfps;

    @Override
    public String toString() {
        return width + "x" + height + "@" + maxfps;
    }
}
