package com.velmeren.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Declared in the manifest for connectivity changes: hands the current connection type (-1 for
 * none) to the room manager.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

    public interface NetEvevt {
        void onNetChange(int netMobile);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && TKRoomManagerImpl.evevt != null) {
            TKRoomManagerImpl.evevt.onNetChange(TKRoomManagerImpl.getConnectedType(context));
        }
    }
}
