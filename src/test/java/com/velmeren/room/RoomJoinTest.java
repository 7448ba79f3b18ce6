/*
 * Tests of the room SDK under Robolectric. Each test starts the SDK through Rooms, which returns a
 * Wait.Recorder that acts as the observer and records every callback. Most tests then join room
 * 880103. Each test checks the recorded callbacks and what ClassroomServer saw, such as its user
 * lists and its posted forms. Peers act as other users over their own sockets. SDK results arrive
 * later on the main looper, so each check on a callback goes through Wait.until, which runs the
 * paused looper until the condition holds.
 */
package com.velmeren.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.kidoabc.edu.Peer;
import com.kidoabc.edu.Wait;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ClassroomServer;

/**
 * Init options and logging, joining, and leaving, destroying, queries and server areas of the room
 * SDK, against the classroom server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomJoinTest {
    /**
     * All tests in this class share this room, and tearDown leaves it after each one, so counts
     * such as the server's user list start from this test's own users.
     */
    private static final String ROOM = "880103";

    @After
    public void tearDown() throws Exception {
        Rooms.leave(ROOM);
    }

    @Test
    public void joinBringsUsersStreamsAndStoredMessagesInOrder() throws Exception {
        // The teacher joins and publishes before the SDK starts, so the SDK can only learn of this
        // teacher from what the server hands over at join.
        Peer teacher = Rooms.peer("teacher-j", ROOM, 0);
        teacher.request("publish", new JSONObject().put("extensionId", "teacher-j").put("audio", true).put("video", true)
                .put("attributes", new JSONObject().put("type", "video")));
        // These are sent as slide-2 and then slide-1, against the order of their names, so the
        // replay check proves the order in which they were kept rather than a sort by id.
        for (String id : Arrays.asList("slide-2", "slide-1")) {
            teacher.send("pubMsg", new JSONObject().put("name", "ShowPage").put("id", id).put("toID", "__all")
                    .put("data", new JSONObject().put("page", id)));
        }
        // Waiting until both messages come back to the teacher's own socket ensures that the
        // server has handled them before the SDK joins.
        Wait.until("messages kept", () -> teacher.received.get("pubMsg").size() == 2);

        Wait.Recorder observer = Rooms.start();
        Rooms.join(observer, ROOM, "joiner", 2);
        TKRoomManagerImpl sdk = Rooms.sdk();
        assertEquals(6, sdk.getRoomStatus());
        // The Recorder puts the method name at index 0, so joined[1] is onUserJoined's first
        // argument, the user, and joined[2] is its second, which is true for this teacher met at
        // join time.
        Object[] joined = observer.last("onUserJoined");
        assertEquals("teacher-j", ((RoomUser) joined[1]).peerId);
        assertEquals(true, joined[2]);
        assertEquals(0, sdk.getUser("teacher-j").role);
        // stored messages come after onRoomJoined, in the order they were kept
        List<Object[]> replayed = observer.of("onRemotePubMsg");
        // For a replayed message, [1] is the message id and [5] matches the save flag given to
        // pubMsg, as RoomMessageTest also checks with an unsaved pointer.
        assertEquals("slide-2", replayed.get(0)[1]);
        assertEquals("slide-1", replayed.get(replayed.size() - 1)[1]);
        assertEquals(true, replayed.get(0)[5]);
        // Object arrays compare by identity, so indexOf finds the position of exactly these
        // recorded calls, and this proves that onRoomJoined came before the first replay.
        assertTrue(observer.calls.indexOf(observer.last("onRoomJoined")) < observer.calls.indexOf(replayed.get(0)));
        // the teacher's stream is subscribed and connected
        Wait.until("teacher's stream", () -> observer.last("onInfo") != null
                && String.valueOf(observer.last("onInfo")[2]).contains("subscribe secuess connectid = teacher-j"));
        // The server stores the nickname passed to Rooms.join under the SDK's own peer id.
        assertEquals("joiner", ClassroomServer.users(ROOM).get(sdk.getMySelf().peerId).get("nickname"));
        // Exactly one equipment form is expected for this peer, so a second device-info post for
        // the same join fails the test.
        assertEquals(1, ClassroomServer.posts("/ClientAPI/equipment").stream()
                .filter(form -> sdk.getMySelf().peerId.equals(form.get("peerid"))).count());
    }

    @Test
    public void aHostWithoutDomainAndASecondJoinAreRefused() throws Exception {
        Wait.Recorder observer = Rooms.start();
        Map<String, Object> params = new HashMap<>();
        params.put("serial", ROOM);
        // joinRoom answers at once: 1 for a host with no dot, and 2 for a join while already in
        // the room, whereas an accepted join returns 0 and reports later through the observer.
        assertEquals(1, Rooms.sdk().joinRoom("noDotHost", 80, "nobody", params, null));
        Rooms.join(observer, ROOM, "second try", 2);
        assertEquals(2, Rooms.sdk().joinRoom(Rooms.HOST, 80, "again", params, null));
    }

    @Test
    public void unreachableHostsAreRetriedOnTheGlobalHostUntilTheLimit() throws Exception {
        // without a limit, where and checkroom try again on the domain's "global" host, which answers
        final Wait.Recorder observer = Rooms.start();
        Map<String, Object> params = new HashMap<>();
        params.put("serial", ROOM);
        // The call still returns 0 for an unreachable area host, and the outcome only shows up in
        // the callbacks.
        assertEquals(0, Rooms.sdk().joinRoom("asia.rooms.example", 80, "far away", params, null));
        Wait.until("joined through global", () -> observer.last("onRoomJoined") != null);
        // checkroom's failure is recorded with code 0 even though the join then succeeds through
        // the global host.
        assertEquals(Arrays.asList("onError", 0, "checkroom"), Arrays.asList(observer.of("onError").get(0)));
        Rooms.leave(ROOM);

        // with a limit of 2, each step tries three times, 1 s and then 2 s apart, and reports 11
        final Wait.Recorder limited = Rooms.start(TKRoomManagerImpl.max_reconnect_count, 2);
        // Both checkroom and where are awaited together and timed from the same start, because
        // either may give up first.
        assertEquals(0, Rooms.sdk().joinRoom("asia.nowhere.example", 80, "lost", params, null));
        assertGivesUp(limited, "checkroom", "where");
        assertEquals(0, Rooms.sdk().getRoomStatus());

        // getconfig too, for a server area that can't be reached
        Rooms.join(limited, ROOM, "stuck", 2);
        Rooms.sdk().switchService("nowhere");
        assertGivesUp(limited, "getconfig");
    }

    /** Waits until each step has reported error 11, and checks that each did so after 3 s of retries. */
    private static void assertGivesUp(final Wait.Recorder observer, final String... steps) throws Exception {
        // Under Robolectric, SystemClock follows the main looper's clock, which each pump advances
        // by 10 ms, so these times are looper time. Retries 1 s and then 2 s apart add up to 3000
        // ms, which is the lower bound below.
        final long start = SystemClock.uptimeMillis();
        // Zero marks a step not yet reported. A step's elapsed time is kept the first time its
        // error 11 is seen and is never overwritten.
        final long[] waited = new long[steps.length];
        Wait.until("11 from " + Arrays.toString(steps), () -> {
            boolean all = true;
            for (int i = 0; i < steps.length; i++) {
                if (waited[i] == 0 && Rooms.called(observer, "onError", 11, steps[i])) {
                    waited[i] = SystemClock.uptimeMillis() - start;
                }
                all &= waited[i] > 0;
            }
            return all;
        });
        // A step that gives up at 3010 ms passes; one at 2000 ms fails because it retried too
        // briefly, and one at 6000 ms or later fails because it took too long.
        for (long millis : waited) {
            assertTrue(millis + " ms", millis >= 3000 && millis < 6000);
        }
    }

    @Test
    public void initOptionsLoggingAndJoinRoomEx() throws Exception {
        // A fresh empty directory lets the wait below demand exactly one log file.
        File logs = Files.createTempDirectory("tklogs").toFile();
        // joinRoomEx is given no host, so the host and the port must come from these init options.
        Wait.Recorder observer = Rooms.start(TKRoomManagerImpl.tkHost, "global.rooms.example", TKRoomManagerImpl.tkPort, 80);
        TKRoomManagerImpl.setLoggerInfo(Integer.MIN_VALUE, logs.getPath());
        // The third argument becomes the user's peer id, which is checked both in the SDK and on
        // the server.
        assertEquals(0, Rooms.sdk().joinRoomEx(ROOM, "ex user", "third-7", null));
        Wait.until("joined", () -> observer.last("onRoomJoined") != null);
        assertEquals("third-7", Rooms.sdk().getMySelf().peerId);
        assertTrue(ClassroomServer.users(ROOM).containsKey("third-7"));
        // The file is reread on every pump, so the wait ends only once the joinRoom line has
        // reached the disk.
        Wait.until("log file", () -> {
            File[] files = logs.listFiles();
            return files != null && files.length == 1 && new String(Files.readAllBytes(files[0].toPath())).contains("joinRoom host");
        });
        // the remote printer uploads the room's log lines to the classroom server
        Wait.until("remote log", 15000, () -> ClassroomServer.posts("/ClientAPI/androidlog").stream()
                .anyMatch(form -> "third-7".equals(form.get("peerid")) && form.get("logs").contains("joinRoom")));
    }

    @Test
    public void queriesLeaveAndDestroy() throws Exception {
        Wait.Recorder observer = Rooms.start();
        Rooms.join(observer, ROOM, "asker", 2);
        Rooms.peer("pupil-q", ROOM, 2);
        TKRoomManagerImpl sdk = Rooms.sdk();
        // The Peer constructor returns once its own join is acked, but the SDK hears of the pupil
        // later, so the wait is needed.
        Wait.until("pupil", () -> sdk.getUser("pupil-q") != null);
        assertEquals("Conversation", sdk.getRoomName());
        assertEquals("880103", sdk.getRoomProperties().optString("serial"));
        assertEquals(2, sdk.getMySelf().role);
        // There are two users, the asker and the pupil, and a null id gives null rather than an
        // error.
        assertEquals(2, sdk.getUsers().size());
        assertNull(sdk.getUser(null));

        // Both queries answer through the observer rather than by return value, and [2] holds the
        // answer. Both users have role 2, so the count is 2, but only pupil-q contains "pupil", so
        // the list has one entry.
        sdk.getRoomUserNum(new int[]{2}, "");
        sdk.getRoomUsers(new int[]{2}, 0, 10, "pupil", null);
        Wait.until("server counts", () -> observer.last("onGetRoomUserNumBack") != null && observer.last("onGetRoomUsersBack") != null);
        assertEquals(2, observer.last("onGetRoomUserNumBack")[2]);
        List<?> users = (List<?>) observer.last("onGetRoomUsersBack")[2];
        assertEquals(1, users.size());
        assertEquals("pupil-q", ((RoomUser) users.get(0)).peerId);

        // onRoomLeaved is already recorded when leaveRoom returns, and the status is 0 by then.
        assertEquals(2, sdk.leaveRoom());
        assertEquals(0, sdk.getRoomStatus());
        assertNotNull(observer.last("onRoomLeaved"));
        // The pupil stays on the server, so the user count there falls to 1, and three
        // onRoomLeaved calls are expected in all.
        Wait.until("gone from the server", () -> ClassroomServer.users(ROOM).size() == 1 && observer.of("onRoomLeaved").size() == 3);
        assertTrue(sdk.getDeviceNames().length > 0);
        sdk.destroy();
        // Idling the looper for 100 ms lets any work that destroy left on the looper run before
        // the device list is read.
        Wait.idle(100);
        assertEquals(0, sdk.getDeviceNames().length);
    }

    @Test
    public void serverAreasAndSwitchingService() throws Exception {
        Wait.Recorder observer = Rooms.start();
        Rooms.join(observer, ROOM, "traveller", 2);
        TKRoomManagerImpl sdk = Rooms.sdk();
        // The one-element array lets the callback, which runs on a later pump, hand its answer
        // back to the test.
        final Object[][] answer = new Object[1][];
        sdk.requestServerList(Rooms.HOST, (code, services) -> answer[0] = new Object[]{code, services});
        Wait.until("server list", () -> answer[0] != null);
        assertEquals(0, answer[0][0]);
        // Only the list is copied; the Service objects are shared, which is why their isDefault
        // flags change after changeDefaultServer.
        List<Service> services = new ArrayList<>((List<Service>) answer[0][1]);
        assertEquals(Arrays.asList("global", "asia", "europe"), Arrays.asList(services.get(0).getServiceName(),
                services.get(1).getServiceName(), services.get(2).getServiceName()));
        assertTrue(services.get(0).isDefault());
        sdk.changeDefaultServer("asia");
        assertFalse(services.get(0).isDefault());
        assertTrue(services.get(1).isDefault());
        // with no default server name the list is fetched again, and answered
        sdk.changeDefaultServer("");
        // The answer is cleared so that the wait below sees only the second reply.
        answer[0] = null;
        sdk.requestServerList(Rooms.HOST, (code, list) -> answer[0] = new Object[]{code, list});
        Wait.until("server list without a default", () -> answer[0] != null);
        assertEquals(0, answer[0][0]);

        // The count is taken before switching, so the wait ends on the rejoin through asia and not
        // on the first join.
        int joins = observer.of("onRoomJoined").size();
        sdk.switchService("asia");
        Wait.until("rejoined through asia", () -> observer.of("onRoomJoined").size() > joins);
        assertEquals("asia", sdk.getMySelf().properties.get("servername"));
        // After the switch, the host has the area name as its first label.
        assertEquals("asia.roomhost.example", sdk.get_host());
        assertTrue(ClassroomServer.users(ROOM).containsKey(sdk.getMySelf().peerId));
    }
}
