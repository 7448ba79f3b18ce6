/*
 * Drives one room session at a time for the app's screens. joinRoom and joinPlayBackRoom both
 * initialise the SDK once through start, then hand the actual join to afterLeaving, which leaves
 * any room still held and either runs the join at once or parks it in pendingJoin until
 * onRoomLeaved. The outcome of a join reaches the registered JoinmeetingCallBack only through
 * endJoin, which the joining flag lets through once per join. Kicks and published or deleted
 * ClassBegin messages go to MeetingNotify; most other observer callbacks have empty bodies.
 */
package com.eduhdsdk.room;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.eduhdsdk.interfaces.JoinmeetingCallBack;
import com.eduhdsdk.interfaces.MeetingNotify;
import com.velmeren.media.entity.RtcStats;
import com.velmeren.media.entity.TK_AUDIO_STATE;
import com.velmeren.media.entity.TK_VIDEO_STATE;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKPlayBackManagerObserver;
import com.velmeren.room.TKRoomManagerImpl;
import com.velmeren.room.TKRoomManagerObserver;
import com.velmeren.room.TkAudioStatsReport;
import com.velmeren.room.TkVideoStatsReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Joins the app's screens to the room SDK: enters a class or replays its recording through
 * TKRoomManagerImpl, and hands what happens in the room to the screen's callbacks.
 */
public class RoomClient implements TKRoomManagerObserver, TKPlayBackManagerObserver {
    /** The classroom server's host name. */
    public static String webServer = "global.roomhost.example";

    /**
     * One shared client, created on the first getInstance, so every screen sees the same join
     * state and the same registered callbacks.
     */
    private static RoomClient mInstance;

    /**
     * Set only by regiestInterface and replaced by each call; null until then, and every use
     * checks for null.
     */
    private JoinmeetingCallBack callBack;
    private MeetingNotify notify;
    /**
     * Guards the one-time TKRoomManagerImpl.init in start; it is never set back to false.
     */
    private boolean started;
    /** A join has been asked for and has not ended yet. */
    private boolean joining;
    /** Joined and signaling still connected: leaving ends with a later onRoomLeaved. */
    private boolean inRoom;
    /**
     * True only for the duration of the sdk.leaveRoom() call in afterLeaving; onRoomLeaved ignores
     * pendingJoin while it is set, so a leave callback delivered inside that call cannot start a
     * join parked earlier.
     */
    private boolean leaving;
    /** Playback join parameters waiting for the recording's room description. */
    private Map<String, Object> playBackParams;
    /** A join waiting for the last room to be left. */
    private Runnable pendingJoin;

    /**
     * Returns the same object on every call after the first.
     */
    public static RoomClient getInstance() {
        if (mInstance == null) {
            mInstance = new RoomClient();
        }
        return mInstance;
    }

    /**
     * A later call replaces both callbacks; passing null silences them, since each use checks for
     * null.
     */
    public void regiestInterface(JoinmeetingCallBack callBack, MeetingNotify notify) {
        this.callBack = callBack;
        this.notify = notify;
    }

    /**
     * params: host, port, nickname and the room's checkroom fields (serial, userrole, ...).
     */
    public void joinRoom(Activity activity, final Map<String, Object> params) {
        // start runs first so the SDK exists and this client is its room observer before
        // afterLeaving asks for the room status.
        start(activity);
        afterLeaving(new Runnable() {
            @Override
            public void run() {
                // host and nickname are cast to String and port to Integer, so callers must put
                // those types in params; the whole map also goes to the SDK as the room's join
                // fields.
                int ret = TKRoomManagerImpl.getInstance().joinRoom((String) params.get("host"), (Integer) params.get("port"),
                        (String) params.get("nickname"), params, new HashMap<String, Object>());
                // A refused call is reported straight away through endJoin; a success waits for
                // onRoomJoined.
                if (ret != TKRoomManagerImpl.ERR_OK) {
                    endJoin(ret);
                }
            }
        });
    }

    /**
     * data: "key=value&..." with host, serial, type, nickname, port, userid and path, the
     * recording's folder on the classroom server.
     */
    public void joinPlayBackRoom(Activity activity, String data) {
        start(activity);
        final Map<String, Object> params = new HashMap<>();
        // Example: host=a&port=80&path=x%2Fy%2F gives host a, port 80 and path x/y/; pairs without
        // '=' or with an empty key (eq 0) are dropped, and a value may contain '=' since only the
        // first one splits.
        for (String pair : data.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), Uri.decode(pair.substring(eq + 1)));
            }
        }
        // type is the only value converted here; port stays a String and is parsed in
        // onPlayBackRoomJson.
        params.put("type", Integer.valueOf((String) params.get("type")));
        afterLeaving(new Runnable() {
            @Override
            public void run() {
                // Set inside the runnable, after afterLeaving has cleared playBackParams, so a
                // playback join parked behind a leave still finds its parameters when the room
                // description arrives.
                playBackParams = params;
                TKRoomManagerImpl.getInstance().getPlayBackRoomJson("http://" + params.get("path") + "room.json");
            }
        });
    }

    /**
     * Initialises the SDK only on the first call, with secure sockets turned off, but registers
     * this client as room observer on every call, making it the observer again even if another was
     * registered in between.
     */
    private void start(Activity activity) {
        if (!started) {
            started = true;
            HashMap<String, Object> options = new HashMap<>();
            options.put(TKRoomManagerImpl.useSecureSocket, false);
            TKRoomManagerImpl.init(activity.getApplicationContext(), "", options);
        }
        TKRoomManagerImpl.getInstance().registerRoomObserver(this);
    }

    /**
     * Runs join at once when no room is entered; else leaves the room first. A room whose
     * signaling is connected is left only when the SDK has handled the socket's close.
     */
    private void afterLeaving(Runnable join) {
        // joining lets one endJoin report reach the callback; clearing playBackParams makes a room
        // description from an earlier playback request be ignored until the new join stores its
        // own.
        joining = true;
        playBackParams = null;
        TKRoomManagerImpl sdk = TKRoomManagerImpl.getInstance();
        // Any status other than 0 is treated as a room still held, which is left before joining.
        if (sdk.getRoomStatus() != 0) {
            // Captured before leaveRoom because onRoomLeaved, if it runs inside that call, clears
            // inRoom.
            boolean waitForClose = inRoom;
            leaving = true;
            sdk.leaveRoom();
            leaving = false;
            // With signaling connected the join waits for onRoomLeaved; otherwise no leave
            // callback is awaited and the join runs at once.
            if (waitForClose) {
                pendingJoin = join;
                return;
            }
        }
        join.run();
    }

    /**
     * Reports ret only while a join is open: the first of onRoomJoined, a join-step error or a
     * failed SDK call wins, and later ones are dropped because joining is then false.
     */
    private void endJoin(int ret) {
        if (joining) {
            joining = false;
            if (callBack != null) {
                callBack.callBack(ret);
            }
        }
    }

    @Override
    public void onRoomJoined() {
        // From here on a leave in afterLeaving must wait for onRoomLeaved before the next join.
        inRoom = true;
        endJoin(TKRoomManagerImpl.ERR_OK);
    }

    @Override
    public void onRoomLeaved() {
        inRoom = false;
        // inRoom is cleared even for leaves this client did not ask for; a parked join runs only
        // when the callback comes outside leaveRoom.
        if (!leaving && pendingJoin != null) {
            // Taken out and cleared before posting, so a second onRoomLeaved cannot run the same
            // join twice.
            final Runnable join = pendingJoin;
            pendingJoin = null;
            // run after the SDK has finished its own clean-up of the closed room
            new Handler(Looper.getMainLooper()).post(join);
        }
    }

    @Override
    public void onConnectionLost() {
        // No onRoomLeaved is awaited after a lost connection, so the next afterLeaving runs its
        // join straight after leaveRoom.
        inRoom = false;
    }

    @Override
    public void onError(int errorCode, String errMsg) {
        // Only errors tagged with the checkroom or getconfig step end the join; other errors reach
        // no callback, and after joining endJoin ignores these too.
        if (errorCode != TKRoomManagerImpl.ERR_OK && ("checkroom".equals(errMsg) || "getconfig".equals(errMsg))) {
            endJoin(errorCode);
        }
    }

    @Override
    public void onPlayBackRoomJson(int code, String response) {
        // Taken and cleared at once, so a duplicate or late description cannot start a second
        // playback join; with none pending the description is ignored.
        Map<String, Object> params = playBackParams;
        playBackParams = null;
        if (params == null) {
            return;
        }
        // Any nonzero code ends the join with that code as the result.
        if (code != 0) {
            endJoin(code);
            return;
        }
        // The response text itself is not used here; only the saved params go to the SDK, with
        // port parsed from its String form.
        int ret = TKRoomManagerImpl.getInstance().joinPlayBackRoom((String) params.get("host"), Integer.parseInt((String) params.get("port")),
                (String) params.get("nickname"), params, new HashMap<String, Object>());
        if (ret != TKRoomManagerImpl.ERR_OK) {
            endJoin(ret);
        }
    }

    /**
     * The reason is passed on unchanged; joining and inRoom are not touched.
     */
    @Override
    public void onKickedout(int reason) {
        if (notify != null) {
            notify.onKickOut(reason);
        }
    }

    @Override
    public void onRemotePubMsg(String id, String name, long ts, Object data, boolean inList, String fromId,
                               String associatedMsgID, String associatedUserID) {
        // A published ClassBegin message marks the start of the class.
        if ("ClassBegin".equals(name) && notify != null) {
            notify.onClassBegin();
        }
    }

    @Override
    public void onRemoteDelMsg(String id, String name, long ts, Object data, boolean inList, String fromId,
                               String associatedMsgID, String associatedUserID) {
        // Deleting the ClassBegin message, not a separate message, marks the class as dismissed.
        if ("ClassBegin".equals(name) && notify != null) {
            notify.onClassDismiss();
        }
    }

    // The SDK calls both forms of each room message; the screen hears it through the first.
    @Override
    public void onRemotePubMsg(String id, String name, long ts, Object data, boolean inList, String fromId,
                               String associatedMsgID, String associatedUserID, JSONObject response) {
    }

    @Override
    public void onRemoteDelMsg(String id, String name, long ts, Object data, boolean inList, String fromId,
                               String associatedMsgID, String associatedUserID, JSONObject response) {
    }

    /**
     * SDK warnings are not passed to MeetingNotify.onWarning, so the screen gets no warning from
     * this client.
     */
    @Override
    public void onWarning(int warning) {
    }

    @Override
    public void onInfo(int infoCode, String message) {
    }

    @Override
    public void onUserJoined(RoomUser user, boolean inList) {
    }

    @Override
    public void onUserLeft(RoomUser user) {
    }

    @Override
    public void onUserPropertyChanged(RoomUser user, Map<String, Object> changedProperties, String fromId) {
    }

    @Override
    public void onUserAudioStatus(String peerId, int state) {
    }

    @Override
    public void onUserVideoStatus(String peerId, int state) {
    }

    @Override
    public void onUserVideoStatus(String peerId, int state, String cameraId) {
    }

    @Override
    public void onMessageReceived(RoomUser user, JSONObject message, long ts) {
    }

    @Override
    public void onAudioRoomSwitch(String fromId, boolean onlyAudio) {
    }

    @Override
    public void onShareMediaState(String peerId, int state, Map<String, Object> attrs) {
    }

    @Override
    public void onShareScreenState(String peerId, int state) {
    }

    @Override
    public void onShareFileState(String peerId, int state) {
    }

    @Override
    public void onUpdateAttributeStream(String peerId, long position, boolean isPause, Map<String, Object> attrs) {
    }

    @Override
    public void onAudioVolume(String peerId, int volume) {
    }

    @Override
    public void onFirstAudioFrame(String peerId, int mediaType) {
    }

    @Override
    public void onFirstVideoFrame(String peerId, int mediaType, int width, int height) {
    }

    @Override
    public void onFirstVideoFrame(String peerId, int mediaType, int width, int height, String cameraId) {
    }

    @Override
    public void onVideoStateChange(String peerId, String cameraId, TK_VIDEO_STATE state) {
    }

    @Override
    public void onAudioStateChange(String peerId, TK_AUDIO_STATE state) {
    }

    @Override
    public void onVideoDeviceStateChanged(String deviceId, int state) {
    }

    @Override
    public void onAudioStatsReport(String peerId, TkAudioStatsReport report) {
    }

    @Override
    public void onVideoStatsReport(String peerId, TkVideoStatsReport report) {
    }

    @Override
    public void onRtcStatsReport(RtcStats stats) {
    }

    @Override
    public void onNetworkQuality(int level, long delay) {
    }

    @Override
    public void onGetRoomUserNumBack(int code, int num) {
    }

    @Override
    public void onGetRoomUsersBack(int code, ArrayList<RoomUser> userList) {
    }

    /**
     * Playback duration, progress, end and clear-all are not forwarded, so the screen gets no
     * playback position from this client.
     */
    @Override
    public void onPlayBackDuration(long startTime, long endTime) {
    }

    @Override
    public void onPlayBackUpdateTime(long currentTime) {
    }

    @Override
    public void onPlayBackEnd() {
    }

    @Override
    public void onPlayBackClearAll() {
    }
}
