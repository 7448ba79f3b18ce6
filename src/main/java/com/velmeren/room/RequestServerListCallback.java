package com.velmeren.room;

import java.util.ArrayList;

/**
 * Result of requestServerList: 0 with the server areas, -2 while a request is running, else an
 * error code.
 */
public interface RequestServerListCallback {
    void callBack(int code, ArrayList<Service> services);
}
