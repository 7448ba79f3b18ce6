package com.velmeren.room;

import com.velmeren.utils.AppRTCUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A media stream of the room, built from the server's stream object
 * {id, extensionId, audio, video, attributes}. The extension id names the connection: the
 * publisher's peer id, with ":media", ":screen", ":file" or ":tksmall" for its other streams.
 */
public class Stream {
    private final String streamId;
    private final String extensionId;
    private final boolean audio;
    private final boolean video;
    private boolean muteAudio;
    private boolean muteVideo;
    private boolean local;
    private boolean firstAudio = true;

    public Map<String, Object> attrMap = new HashMap<String, Object>();
    public boolean isConnected;
    /** Seconds to wait before the next subscribe retry; doubles after each failure while below 4. */
    public int subTime = 1;

    public Stream(JSONObject js) {
        streamId = js.optLong("id") + "";
        extensionId = js.optString("extensionId");
        audio = js.optBoolean("audio");
        video = js.optBoolean("video");
        JSONObject attributes = js.optJSONObject("attributes");
        if (attributes != null) {
            try {
                attrMap = AppRTCUtils.jsonToMap(attributes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getStreamId() {
        return streamId;
    }

    public String getExtensionId() {
        return extensionId;
    }

    public boolean isAudio() {
        return audio;
    }

    public boolean isVideo() {
        return video;
    }

    public boolean isMuteAudio() {
        return muteAudio;
    }

    public void setMuteAudio(boolean muteAudio) {
        this.muteAudio = muteAudio;
    }

    public boolean isMuteVideo() {
        return muteVideo;
    }

    public void setMuteVideo(boolean muteVideo) {
        this.muteVideo = muteVideo;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setFirstAudio(boolean firstAudio) {
        this.firstAudio = firstAudio;
    }
}
