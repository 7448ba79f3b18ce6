/*
 * Callback contract of the room manager, covering the room's lifecycle, errors, users, room
 * messages, shared media, first frames, device state, statistics and user queries. In RoomClient,
 * onRoomJoined and join-step errors finish a join, onRoomLeaved releases a join waiting on a
 * leave, and published or deleted ClassBegin messages mark class start and dismissal.
 */
package com.velmeren.room;

import com.velmeren.media.entity.RtcStats;
import com.velmeren.media.entity.TK_AUDIO_STATE;
import com.velmeren.media.entity.TK_VIDEO_STATE;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Callbacks of the room manager. The SDK's caller implements it and registers it with
 * TKRoomManagerImpl.registerRoomObserver.
 */
public interface TKRoomManagerObserver {

    /**
     * RoomClient treats this as the successful end of a join, after which a leave must wait for
     * onRoomLeaved.
     */
    void onRoomJoined();

    /**
     * RoomClient runs any join parked behind a leave from here, posted to the main looper.
     */
    void onRoomLeaved();

    /**
     * RoomClient ends a pending join only when errMsg is checkroom or getconfig with a nonzero
     * code.
     */
    void onError(int errorCode, String errMsg);

    void onWarning(int warning);

    void onInfo(int infoCode, String message);

    /**
     * RoomClient clears its joined flag here, so its next join is not held back waiting for
     * onRoomLeaved.
     */
    void onConnectionLost();

    void onKickedout(int reason);

    void onUserJoined(RoomUser user, boolean inList);

    void onUserLeft(RoomUser user);

    void onUserPropertyChanged(RoomUser user, Map<String, Object> changedProperties, String fromId);

    void onUserAudioStatus(String peerId, int state);

    void onUserVideoStatus(String peerId, int state);

    void onUserVideoStatus(String peerId, int state, String cameraId);

    void onMessageReceived(RoomUser user, JSONObject message, long ts);

    /**
     * RoomClient acts on this overload and leaves the form with the JSONObject response empty.
     */
    void onRemotePubMsg(String id, String name, long ts, Object data, boolean inList, String fromId,
                        String associatedMsgID, String associatedUserID);

    void onRemotePubMsg(String id, String name, long ts, Object data, boolean inList, String fromId,
                        String associatedMsgID, String associatedUserID, JSONObject response);

    /**
     * Deletion counterpart of onRemotePubMsg; RoomClient reads a deleted ClassBegin as the class
     * being dismissed.
     */
    void onRemoteDelMsg(String id, String name, long ts, Object data, boolean inList, String fromId,
                        String associatedMsgID, String associatedUserID);

    void onRemoteDelMsg(String id, String name, long ts, Object data, boolean inList, String fromId,
                        String associatedMsgID, String associatedUserID, JSONObject response);

    void onAudioRoomSwitch(String fromId, boolean onlyAudio);

    void onShareMediaState(String peerId, int state, Map<String, Object> attrs);

    void onShareScreenState(String peerId, int state);

    void onShareFileState(String peerId, int state);

    void onUpdateAttributeStream(String peerId, long position, boolean isPause, Map<String, Object> attrs);

    void onAudioVolume(String peerId, int volume);

    void onFirstAudioFrame(String peerId, int mediaType);

    void onFirstVideoFrame(String peerId, int mediaType, int width, int height);

    void onFirstVideoFrame(String peerId, int mediaType, int width, int height, String cameraId);

    void onVideoStateChange(String peerId, String cameraId, TK_VIDEO_STATE state);

    void onAudioStateChange(String peerId, TK_AUDIO_STATE state);

    void onVideoDeviceStateChanged(String deviceId, int state);

    void onAudioStatsReport(String peerId, TkAudioStatsReport report);

    void onVideoStatsReport(String peerId, TkVideoStatsReport report);

    void onRtcStatsReport(RtcStats stats);

    void onNetworkQuality(int level, long delay);

    /**
     * RoomClient leaves both query results, count and list, unhandled.
     */
    void onGetRoomUserNumBack(int code, int num);

    void onGetRoomUsersBack(int code, ArrayList<RoomUser> userList);
}
