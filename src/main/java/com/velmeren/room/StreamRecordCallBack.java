package com.velmeren.room;

/**
 * Result of startRecordStream and stopRecordStream: 0 with the recording's path, else an error code.
 */
public interface StreamRecordCallBack {
    void callback(int code, String path);
}
