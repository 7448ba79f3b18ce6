/*
 * Tests of how the SDK handles connectivity: the quality rating from its network test, losing and
 * regaining the device network through Robolectric's ConnectivityManager shadow, joining a room
 * through a backup signaling server, and the reconnect limit. Each test starts the SDK through
 * Rooms, sometimes with an init option. Each test then reads the outcome from the recorded
 * callbacks and from ClassroomServer.
 */
package com.velmeren.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.kidoabc.edu.Wait;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.ClassroomServer;

/**
 * The network test, losing and regaining the network while in a room, reconnect attempts
 * and the fallback to a backup signaling server.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomNetworkTest {
    private static final String ROOM = "880105";

    @After
    public void tearDown() throws Exception {
        Rooms.leave(ROOM);
    }

    /** Sets the device's network, or none, and lets the system announce the change. */
    private static void network(NetworkInfo info) {
        Context context = RuntimeEnvironment.getApplication();
        // Setting the active network changes only what ConnectivityManager reports, so the
        // connectivity broadcast is sent as well; null means no network. Receivers run when the
        // looper is pumped, so callers wait afterwards.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void networkTestRatesTheDelay() throws Exception {
        final Wait.Recorder observer = Rooms.start();
        Rooms.sdk().startNetworkTest();
        Wait.until("quality", () -> observer.last("onNetworkQuality") != null);
        // The first argument is the level and the second is the measured delay in milliseconds.
        int level = (int) observer.last("onNetworkQuality")[1];
        long delay = (long) observer.last("onNetworkQuality")[2];
        assertTrue(level >= 1 && level <= 5);
        // The delay is rated in bands: 120 ms is not below 80 but is below 150, so it gives level
        // 2, and 600 ms gives level 5.
        assertEquals(delay < 80 ? 1 : delay < 150 ? 2 : delay < 300 ? 3 : delay < 500 ? 4 : 5, level);
        Rooms.sdk().stopNetworkTest();
        // after a stop, a new test can be started
        Rooms.sdk().startNetworkTest();
        Wait.until("second quality", () -> observer.of("onNetworkQuality").size() == 2);
        Rooms.sdk().stopNetworkTest();
    }

    @Test
    public void losingTheNetworkRejoinsAndRegainingItKeepsTheRoom() throws Exception {
        // With isAutoDisconnect on, losing the network reports onConnectionLost and rejoins, so
        // onRoomJoined is recorded twice, the status returns to 6 and the server still lists this
        // user.
        final Wait.Recorder observer = Rooms.start(TKRoomManagerImpl.isAutoDisconnect, true);
        Rooms.join(observer, ROOM, "roamer", 2);
        final String me = Rooms.sdk().getMySelf().peerId;

        network(null);
        Wait.until("connection lost and rejoined", () -> observer.last("onConnectionLost") != null
                && observer.of("onRoomJoined").size() == 2);
        assertEquals(6, Rooms.sdk().getRoomStatus());
        assertTrue(ClassroomServer.users(ROOM).containsKey(me));

        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        // Getting the network back should change nothing, so the looper runs for 200 ms and the
        // status must still be 6.
        Wait.idle(200);
        assertEquals(6, Rooms.sdk().getRoomStatus());
    }

    @Test
    public void anUnreachableSignalingServerFallsBackToTheBackup() throws Exception {
        final Wait.Recorder observer = Rooms.start();
        Map<String, Object> params = new HashMap<>();
        params.put("serial", "880110");
        assertEquals(0, Rooms.sdk().joinRoom(Rooms.HOST, 80, "patient", params, null));
        // The backup is reached only after the first signaling server fails, so this wait allows
        // 40 s instead of the usual 10 s.
        Wait.until("joined through the backup", 40000, () -> observer.last("onRoomJoined") != null);
        final String me = Rooms.sdk().getMySelf().peerId;
        assertTrue(ClassroomServer.users("880110").containsKey(me));
        Wait.until("device info", () -> ClassroomServer.posts("/ClientAPI/equipment").stream()
                .anyMatch(form -> me.equals(form.get("peerid"))));
        Map<String, String> info = ClassroomServer.posts("/ClientAPI/equipment").stream()
                .filter(form -> me.equals(form.get("peerid"))).findFirst().get();
        // The device-info form records one redirect and the global route for this join.
        assertEquals("1", info.get("redirectcount"));
        assertEquals("global", info.get("routename"));
        Rooms.leave("880110");
    }

    @Test
    public void tooManyReconnectAttemptsLeaveTheRoom() throws Exception {
        final Wait.Recorder observer = Rooms.start(TKRoomManagerImpl.max_reconnect_count, 3);
        Rooms.join(observer, ROOM, "unlucky", 2);
        // Reconnect attempts are fed in directly. Attempt 2 is below the limit of 3 and leaves the
        // status at 6, while attempt 3 reaches the limit, reports 1502 and leaves the room.
        Rooms.sdk().onRoomReconnectAttempt(new Object[]{2});
        Wait.idle(100);
        assertEquals(6, Rooms.sdk().getRoomStatus());
        Rooms.sdk().onRoomReconnectAttempt(new Object[]{3});
        Wait.until("gave up", () -> observer.last("onError") != null && (int) observer.last("onError")[1] == 1502);
        Wait.until("left", () -> observer.of("onRoomLeaved").size() == 3);
    }
}
