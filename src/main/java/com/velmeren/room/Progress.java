package com.velmeren.room;

/**
 * Position and length, in milliseconds, of a local audio file being played.
 */
public interface Progress {
    void onProgress(int audioId, long currentTime, long totalTime);
}
