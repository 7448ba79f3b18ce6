package com.velmeren.room;

import com.velmeren.utils.AppRTCUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user in the room. Publish states live in properties under "publishstate" (main camera) and
 * "publishstate:&lt;cameraId&gt;"; the play state of each of the user's streams is kept here too.
 */
public class RoomUser {
    public static final int PUBLISH_STATE_NONE = 0;
    public static final int PUBLISH_STATE_AUDIOONLY = 1;
    public static final int PUBLISH_STATE_VIDEOONLY = 2;
    public static final int PUBLISH_STATE_BOTH = 3;

    public String peerId = "";
    public String nickName = "";
    public int role;
    public int publishState;
    public ConcurrentHashMap<String, Object> properties = new ConcurrentHashMap<String, Object>();
    public boolean hasAudio;
    public boolean hasVideo;
    public boolean canDraw;
    public boolean disableaudio;
    public boolean disablevideo;
    public boolean enableDualStream;
    public int watchStatus;
    public int audioPublished;
    public int videoPublished;

    /** Play state of a stream: whether its small stream is played, and its mute flags. */
    private static class PlayState {
        boolean small;
        boolean muteVideo;
        boolean muteAudio;
    }

    private final Map<String, PlayState> playStates = new HashMap<String, PlayState>();

    public RoomUser() {
    }

    /**
     * Builds a user from the server's {id, properties} object.
     */
    public RoomUser(JSONObject json) {
        peerId = json.optString("id");
        JSONObject props = json.optJSONObject("properties");
        if (props == null) {
            return;
        }
        try {
            properties = AppRTCUtils.jsonToConcurrentMap(props);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        nickName = props.optString("nickname");
        role = props.optInt("role");
        publishState = props.optInt("publishstate");
        hasAudio = props.optBoolean("hasaudio");
        hasVideo = props.optBoolean("hasvideo");
        canDraw = props.optBoolean("candraw");
        disableaudio = props.optBoolean("disableaudio");
        disablevideo = props.optBoolean("disablevideo");
    }

    public synchronized void putState(String streamId, boolean small, boolean muteVideo, boolean muteAudio) {
        PlayState state = new PlayState();
        state.small = small;
        state.muteVideo = muteVideo;
        state.muteAudio = muteAudio;
        playStates.put(streamId, state);
    }

    public synchronized void removeState(String streamId) {
        playStates.remove(streamId);
    }

    public synchronized boolean hasState(String streamId) {
        return playStates.containsKey(streamId);
    }

    /**
     * True when the stream is played through its small (":tksmall") stream.
     */
    public synchronized boolean isSmall(String streamId) {
        PlayState state = playStates.get(streamId);
        return state != null && state.small;
    }

    /**
     * The publish state of the main camera ("publishstate"), or of the given camera.
     */
    public int getpublishstate(String cameraId) {
        Object state = properties.get(cameraId == null || cameraId.isEmpty() ? "publishstate" : "publishstate:" + cameraId);
        return state instanceof Number ? ((Number) state).intValue() : PUBLISH_STATE_NONE;
    }

    public int getPublishState() {
        return getpublishstate("");
    }

    /**
     * 1 while audio is published and not disabled, else 0.
     */
    public int audioStatus() {
        int state = getPublishState();
        return (state == PUBLISH_STATE_AUDIOONLY || state == PUBLISH_STATE_BOTH) && !disableaudio ? 1 : 0;
    }

    /**
     * 1 while the camera's video is published and not disabled, else 0.
     */
    public int videoStatus(String cameraId) {
        int state = getpublishstate(cameraId);
        return (state == PUBLISH_STATE_VIDEOONLY || state == PUBLISH_STATE_BOTH) && !disablevideo ? 1 : 0;
    }
}
