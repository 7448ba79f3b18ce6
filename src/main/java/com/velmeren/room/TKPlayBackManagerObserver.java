package com.velmeren.room;

/**
 * Playback callbacks. They reach the registered room observer only when it also implements this
 * interface.
 */
public interface TKPlayBackManagerObserver {

    void onPlayBackRoomJson(int code, String response);

    void onPlayBackDuration(long startTime, long endTime);

    void onPlayBackUpdateTime(long currentTime);

    void onPlayBackEnd();

    void onPlayBackClearAll();
}
