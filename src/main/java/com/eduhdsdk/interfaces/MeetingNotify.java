package com.eduhdsdk.interfaces;

/**
 * What happens in the room that the app's screen shows.
 */
public interface MeetingNotify {
    void onKickOut(int ret);

    void onWarning(int closeSecond);

    void onClassBegin();

    void onClassDismiss();
}
