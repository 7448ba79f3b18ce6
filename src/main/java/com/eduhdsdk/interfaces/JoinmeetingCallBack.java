package com.eduhdsdk.interfaces;

/**
 * Result of entering a room: 0 once joined, else the SDK's error code.
 */
public interface JoinmeetingCallBack {
    void callBack(int ret);
}
