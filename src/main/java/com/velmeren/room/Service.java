package com.velmeren.room;

import org.json.JSONObject;

/**
 * A server area of /ClientAPI/getserverarea; the default one is the area the user is served from.
 */
public class Service {
    private final String serviceName;
    private boolean isDefault;

    public Service(JSONObject json) {
        serviceName = json.optString("serverareaname");
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
