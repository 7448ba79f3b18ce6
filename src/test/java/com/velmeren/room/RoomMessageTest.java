/*
 * Tests of user properties, chat, room messages, the audio-only switch and eviction. Before each
 * test, the SDK joins room 880104 with role 0 and the Peer pupil-m joins with role 2. Each test
 * can therefore check both sides: the SDK's callbacks through the Recorder, and what the pupil's
 * socket received. After each test, the pupil's socket is closed and the SDK leaves, so a pupil
 * evicted or kicked out during a test needs no other cleanup.
 */
package com.velmeren.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kidoabc.edu.Peer;
import com.kidoabc.edu.Wait;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ClassroomServer;

/**
 * User properties, chat, room messages with the audio-only switch, and evicting a user, of the
 * room SDK, with a second user in the room.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomMessageTest {
    private static final String ROOM = "880104";
    private Wait.Recorder observer;
    private TKRoomManagerImpl sdk;
    /**
     * This is the SDK's own peer id, read once the join has finished, and it is compared with
     * senders and targets throughout.
     */
    private String me;
    private Peer pupil;

    @Before
    public void setUp() throws Exception {
        observer = Rooms.start();
        Rooms.join(observer, ROOM, "teacher", 0);
        sdk = Rooms.sdk();
        me = sdk.getMySelf().peerId;
        // The constructor returns once the pupil's join is acked, but the SDK hears of the pupil
        // only later, hence the wait.
        pupil = new Peer("pupil-m", ROOM, 2);
        Wait.until("pupil", () -> sdk.getUser("pupil-m") != null);
    }

    @After
    public void tearDown() throws Exception {
        pupil.close();
        Rooms.leave(ROOM);
    }

    /** The property changes the observer heard of for that user, oldest first. */
    private List<Map<?, ?>> changes(String peerId) {
        // Each recorded onUserPropertyChanged call holds the user at [1], the changed properties
        // at [2] and the sender at [3]; this method keeps those for one peer id.
        List<Map<?, ?>> found = new ArrayList<>();
        for (Object[] call : observer.of("onUserPropertyChanged")) {
            if (((RoomUser) call[1]).peerId.equals(peerId)) {
                found.add((Map<?, ?>) call[2]);
            }
        }
        return found;
    }

    private static HashMap<String, Object> map(String key, Object value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void userPropertiesReachEveryoneTheyAreToldTo() throws Exception {
        // The count is taken first, so the later checks measure only this test's changes to the
        // SDK's own user.
        int mine = changes(me).size();
        assertEquals(0, sdk.changeUserProperty("pupil-m", "__all", "candraw", true));
        Wait.until("candraw", () -> !changes("pupil-m").isEmpty());
        assertEquals(true, changes("pupil-m").get(0).get("candraw"));
        // The change also updates the RoomUser the SDK keeps, and the sender recorded at [3] is
        // this SDK.
        assertTrue(sdk.getUser("pupil-m").canDraw);
        assertEquals(me, observer.last("onUserPropertyChanged")[3]);

        // told to the pupil alone: stored by the server, not echoed to the sender
        sdk.changeUserProperty(me, "pupil-m", map("raisehand", true));
        Wait.until("raisehand", () -> Boolean.TRUE.equals(ClassroomServer.users(ROOM).get(me).get("raisehand")));
        // The pupil's count of 2 is the candraw sent to __all plus this raisehand sent to it
        // alone.
        Wait.until("pupil told", () -> pupil.received.get("setProperty").size() == 2);
        assertEquals(mine, changes(me).size());

        sdk.batchChangeUserProperty(new String[]{me, "pupil-m"}, "__all", map("score", 5));
        sdk.changeUserPropertyByRole(new int[]{2}, "__all", map("muted", true));
        // The batch gives each listed user one change: the SDK's user goes to mine + 1 and the
        // pupil to 2. The role-2 change reaches only the pupil, who is role 2 while the teacher is
        // role 0, which brings it to 3.
        Wait.until("batch and role", () -> changes("pupil-m").size() == 3 && changes(me).size() == mine + 1);
        assertEquals(5, changes(me).get(mine).get("score"));
        assertEquals(true, changes("pupil-m").get(2).get("muted"));
        assertEquals(5, sdk.getMySelf().properties.get("score"));

        // A null key and an empty map are both refused at once with 3.
        assertEquals(3, sdk.changeUserProperty(me, "__all", null, 1));
        assertEquals(3, sdk.changeUserProperty(me, "__all", new HashMap<String, Object>()));
    }

    @Test
    public void chatMessagesReachTheirReceivers() throws Exception {
        assertEquals(0, sdk.sendMessage("hello all", 0));
        // The sender's own chat comes back to it through onMessageReceived and reaches the pupil
        // once.
        Wait.until("own chat", () -> observer.last("onMessageReceived") != null && pupil.received.get("sendMessage").size() == 1);
        Object[] received = observer.last("onMessageReceived");
        assertEquals(me, ((RoomUser) received[1]).peerId);
        assertEquals("hello all", ((JSONObject) received[2]).getString("msg"));

        Map<String, Object> attrs = new HashMap<>();
        attrs.put("type", 1);
        sdk.sendMessage("just you", "pupil-m", attrs);
        Wait.until("private chat", () -> pupil.received.get("sendMessage").size() == 2);
        // The server wraps the chat as a JSON string under "message", so it is parsed a second
        // time here.
        JSONObject text = new JSONObject(((JSONObject) pupil.received.get("sendMessage").get(1)[0]).getString("message"));
        assertEquals("just you", text.getString("msg"));
        // A private message is not echoed to its sender, so the SDK still has only one
        // onMessageReceived.
        assertEquals(1, observer.of("onMessageReceived").size());

        // The pupil sends the chat in the same shape, with a JSON string under "message", which
        // the SDK parses into [2].
        pupil.send("sendMessage", new JSONObject().put("message", new JSONObject().put("msg", "hi teacher").put("type", 0).toString()));
        Wait.until("pupil's chat", () -> observer.of("onMessageReceived").size() == 2);
        received = observer.last("onMessageReceived");
        assertEquals("pupil-m", ((RoomUser) received[1]).peerId);
        // The nickname comes from the pupil's join properties, where Peer uses its id as the
        // nickname.
        assertEquals("pupil-m", ((RoomUser) received[1]).nickName);
        assertEquals("hi teacher", ((JSONObject) received[2]).getString("msg"));
        assertTrue((long) received[3] > 0);
    }

    @Test
    public void roomMessagesArePublishedKeptAndDeleted() throws Exception {
        HashMap<String, Object> data = map("page", 2);
        sdk.pubMsg("ShowPage", "page-1", "__all", data, true, "", "");
        sdk.pubMsg("Pointer", "pointer-1", "__all", data, false, "page-1", me, map("kind", "laser"));
        sdk.pubMsg("Timer", "timer-1", "__all", data, true, 0L);
        sdk.pubMsg("Answer", "answer-1", "__all", data, true, 0L, 60L);
        // These four publishes use four pubMsg overloads and are expected to produce 8 recorded
        // callbacks, with the pointer at index 2.
        Wait.until("four messages", () -> observer.of("onRemotePubMsg").size() == 8);
        Object[] pointer = observer.of("onRemotePubMsg").get(2);
        assertEquals("pointer-1", pointer[1]);
        assertEquals("Pointer", pointer[2]);
        // The pointer was published with save false, and [5] reflects that. [6] is the sender, [7]
        // is the message it is tied to, and [4] is the data map.
        assertEquals(false, pointer[5]);
        assertEquals(me, pointer[6]);
        assertEquals("page-1", pointer[7]);
        assertEquals(2, ((Map<?, ?>) pointer[4]).get("page"));

        sdk.delMsg("ShowPage", "page-1", "__all", data);
        Wait.until("deleted", () -> observer.last("onRemoteDelMsg") != null);
        assertEquals("page-1", observer.last("onRemoteDelMsg")[1]);

        // a later user is handed what is kept: not the unsaved pointer, not the deleted page
        Peer late = new Peer("late-m", ROOM, 2);
        // The constructor's join already happened and its ack was discarded, so a second joinRoom
        // on the same socket is sent to read the ack's msglist.
        JSONObject kept = ((JSONObject) late.request("joinRoom", new JSONObject().put("userId", "late-m").put("roomId", ROOM)
                .put("properties", new JSONObject().put("role", 2)))[1]).getJSONObject("msglist");
        late.close();
        assertTrue(kept.has("timer-1") && kept.has("answer-1"));
        assertFalse(kept.has("pointer-1") || kept.has("page-1"));
    }

    @Test
    public void audioOnlySwitchIsAnnouncedToTheRoom() throws Exception {
        sdk.switchOnlyAudioRoom(true);
        Wait.until("audio only", () -> observer.last("onAudioRoomSwitch") != null);
        assertEquals(true, observer.last("onAudioRoomSwitch")[2]);
        assertTrue(sdk.isAudioOnlyRoom());
        // While the room is audio only, publishVideo returns 3 instead of 0.
        assertEquals(3, sdk.publishVideo());
        sdk.switchOnlyAudioRoom(false);
        Wait.until("audio only off", () -> observer.of("onAudioRoomSwitch").size() == 2);
        assertEquals(false, observer.last("onAudioRoomSwitch")[2]);
        assertFalse(sdk.isAudioOnlyRoom());
    }

    @Test
    public void evictedUsersLeave() throws Exception {
        assertEquals(0, sdk.evictUser("pupil-m", 3));
        Wait.until("pupil evicted", () -> !pupil.received.get("participantEvicted").isEmpty() && sdk.getUser("pupil-m") == null);
        // The reason given to evictUser reaches the pupil unchanged inside participantEvicted.
        assertEquals(3, ((JSONObject) pupil.received.get("participantEvicted").get(0)[0]).getInt("reason"));
        assertEquals("pupil-m", ((RoomUser) observer.last("onUserLeft")[1]).peerId);

        Peer head = new Peer("head-m", ROOM, 0);
        head.send("evictParticipant", new JSONObject().put("id", me).put("reason", 1));
        // The role-0 peer evicts the SDK's own user with reason 1, which arrives as onKickedout's
        // [1]; three onRoomLeaved calls are expected in all.
        Wait.until("kicked out", () -> observer.last("onKickedout") != null && observer.of("onRoomLeaved").size() == 3);
        assertEquals(1, observer.last("onKickedout")[1]);
        Wait.until("gone", () -> !ClassroomServer.users(ROOM).containsKey(me));
        head.close();
        // Once the SDK is out of the room, evictUser and pubMsg both return 2.
        assertEquals(2, sdk.evictUser("head-m"));
        assertEquals(2, sdk.pubMsg("ShowPage", "page-1", "__all", null, true, 0L));
    }
}
