package com.velmeren.room;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;

import com.kidoabc.edu.Peer;
import com.kidoabc.edu.Wait;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import stubserver.ClassroomServer;
import stubserver.StubServers;

/**
 * Test support: the room SDK, started afresh against the classroom server stand-in with an
 * observer that records every callback.
 */
public final class Rooms {
    public static final String HOST = "global.roomhost.example";
    private static final List<Peer> peers = new ArrayList<>();

    private Rooms() {
    }

    public static TKRoomManagerImpl sdk() {
        return TKRoomManagerImpl.getInstance();
    }

    /**
     * Starts the servers and the SDK with these init options (plain sockets unless they say
     * otherwise); microphone and camera are allowed and one camera is present, and the media engine
     * is made anew so that it sees them.
     */
    public static Wait.Recorder start(Object... options) throws Exception {
        StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        sdk().destroy();
        HashMap<String, Object> init = new HashMap<>();
        init.put(TKRoomManagerImpl.useSecureSocket, false);
        for (int i = 0; i < options.length; i += 2) {
            init.put((String) options[i], options[i + 1]);
        }
        TKRoomManagerImpl.init(app, "", init);
        Wait.Recorder observer = new Wait.Recorder();
        sdk().registerRoomObserver(observer.as(TKRoomManagerObserver.class, TKPlayBackManagerObserver.class));
        return observer;
    }

    /** Joins the room with that serial as a user of that role, and waits until it is joined. */
    public static void join(final Wait.Recorder observer, String serial, String nickname, int role) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("serial", serial);
        params.put("userrole", role);
        assertEquals(0, sdk().joinRoom(HOST, 80, nickname, params, new HashMap<String, Object>()));
        Wait.until("joined " + serial, () -> observer.last("onRoomJoined") != null);
    }

    /**
     * Closes the other users made by peer, leaves the room (leaveRoom) and waits until the server
     * has let the user go, so that the next join starts clean.
     */
    public static void leave(final String roomId) throws Exception {
        for (Peer peer : peers) {
            peer.close();
        }
        peers.clear();
        final String me = sdk().getMySelf().peerId;
        leaveRoom();
        Wait.until("left " + roomId, () -> !ClassroomServer.users(roomId).containsKey(me));
    }

    /**
     * Leaves the room, if in one, and waits until the SDK has handled the close of its socket, also
     * after a leave of the test's own: else that would land in the next join.
     */
    public static void leaveRoom() throws Exception {
        if (sdk().getRoomStatus() != 0) {
            sdk().leaveRoom();
        }
        Wait.until("socket closed", () -> !(Boolean) field(sdk(), "isConnect"));
    }

    /** Another user in the room, who leaves it when the test leaves (Rooms.leave). */
    public static Peer peer(String id, String roomId, int role) throws Exception {
        Peer peer = new Peer(id, roomId, role);
        peers.add(peer);
        return peer;
    }

    /** Publishes a stream of the peer with this extension id and attribute type; its stream id. */
    public static String publish(Peer peer, String extensionId, String type) throws Exception {
        Object[] ack = peer.request("publish", new JSONObject().put("extensionId", extensionId).put("audio", true)
                .put("video", true).put("attributes", new JSONObject().put("type", type)));
        assertEquals(0, ack[0]);
        return String.valueOf(ack[1]);
    }

    /** Waits until the peer has heard of a stream; the stream id of the first it heard of. */
    public static String announced(final Peer peer) throws Exception {
        Wait.until("a stream announced to " + peer.id, () -> !peer.received.get("onAddStream").isEmpty());
        return String.valueOf(((JSONObject) peer.received.get("onAddStream").get(0)[0]).get("id"));
    }

    /** The mute flags {video, audio} of each "updatestream" the server received for a stream. */
    public static List<Map<?, ?>> mutes(String streamId) {
        List<Map<?, ?>> found = new ArrayList<>();
        for (List<Object> args : ClassroomServer.events("signaling_message")) {
            Map<?, ?> message = (Map<?, ?>) args.get(0);
            Map<?, ?> msg = (Map<?, ?>) message.get("msg");
            if (streamId.equals(String.valueOf(message.get("streamId"))) && "updatestream".equals(msg.get("type"))) {
                found.add((Map<?, ?>) ((Map<?, ?>) msg.get("config")).get("muteStream"));
            }
        }
        return found;
    }

    /** A private field (of an object, or a static one of a class): the SDK's media engine and what stand-ins keep. */
    public static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /** Whether the observer got a call of that name whose first arguments read the same as these. */
    public static boolean called(Wait.Recorder observer, String name, Object... args) {
        for (Object[] call : observer.of(name)) {
            boolean same = call.length > args.length;
            for (int i = 0; same && i < args.length; i++) {
                same = String.valueOf(args[i]).equals(String.valueOf(call[i + 1]));
            }
            if (same) {
                return true;
            }
        }
        return false;
    }
}
