/*
 * Tests playing back a recorded room: loading its room description, joining the playback room,
 * pausing, resuming and seeking the playback clock until the recording ends, and the results
 * reported when a description is missing or answers with an error. Every SDK callback lands in the
 * recorder that Rooms.start returns, and the tests poll it through Wait.until; time reads the
 * latest clock position from it. tearDown leaves ROOM after each test, including the test that
 * never joins.
 */
package com.velmeren.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kidoabc.edu.Wait;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ClassroomServer;

/**
 * A recording's playback room, from its room description to the end of the recording.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomPlaybackTest {
    /**
     * The recording folder, used both to build the room description URL and as the path parameter
     * of the join.
     */
    private static final String FOLDER = "global.roomhost.example:8081/record/880101/1/";
    /**
     * Room id under which the server lists the viewer; it joins the serial and userid sent in the
     * join parameters.
     */
    private static final String ROOM = "880101_viewer-1:playback";

    @After
    public void tearDown() throws Exception {
        Rooms.leave(ROOM);
    }

    /**
     * Element 1 of the newest onPlayBackUpdateTime call is the position; -1 before any update, so
     * a wait for a positive time holds until the clock has ticked at least once.
     */
    private static long time(Wait.Recorder observer) {
        List<Object[]> updates = observer.of("onPlayBackUpdateTime");
        return updates.isEmpty() ? -1 : (long) updates.get(updates.size() - 1)[1];
    }

    @Test
    public void playbackRunsPausesSeeksAndEnds() throws Exception {
        final Wait.Recorder observer = Rooms.start();
        TKRoomManagerImpl sdk = Rooms.sdk();
        sdk.getPlayBackRoomJson("http://" + FOLDER + "room.json");
        Wait.until("room description", () -> observer.last("onPlayBackRoomJson") != null);
        // A found description answers 0 and makes its room name readable from the SDK.
        assertEquals(0, observer.last("onPlayBackRoomJson")[1]);
        assertEquals("Phonics 1", sdk.getRoomName());

        Map<String, Object> params = new HashMap<>();
        params.put("serial", "880101");
        params.put("type", 3);
        params.put("userid", "viewer-1");
        params.put("path", FOLDER);
        assertEquals(0, sdk.joinPlayBackRoom(Rooms.HOST, 80, "viewer", params, new HashMap<String, Object>()));
        // Both callbacks are needed, because the duration asserted below comes from the second
        // one.
        Wait.until("joined", () -> observer.last("onRoomJoined") != null && observer.last("onPlayBackDuration") != null);
        assertTrue(ClassroomServer.users(ROOM).containsKey("viewer-1"));
        // A second join while already joined answers 2, even with a null last map.
        assertEquals(2, sdk.joinPlayBackRoom(Rooms.HOST, 80, "viewer", params, null));
        // The recording spans 0 to 12000, so the seek to 11000 below leaves about a second before
        // the end.
        assertEquals(0L, observer.last("onPlayBackDuration")[1]);
        assertEquals(12000L, observer.last("onPlayBackDuration")[2]);
        Wait.until("clock runs", () -> time(observer) > 0);

        sdk.pausePlayback();
        // The short idle lets an update already under way land first, so the sample taken is the
        // paused position; the 1500 ms that follow must bring no change.
        Wait.idle(300);
        long paused = time(observer);
        Wait.idle(1500);
        assertEquals(paused, time(observer));
        sdk.resumePlayBack();
        Wait.until("clock runs again", () -> time(observer) > paused);

        sdk.seekPlayback(11000);
        // Seeking reports a clear-all before the clock resumes at or past the sought position.
        Wait.until("sought", () -> observer.last("onPlayBackClearAll") != null && time(observer) >= 11000);
        Wait.until("end", () -> observer.last("onPlayBackEnd") != null);
    }

    @Test
    public void aMissingRecordingIsReported() throws Exception {
        final Wait.Recorder observer = Rooms.start();
        Rooms.sdk().getPlayBackRoomJson("http://global.roomhost.example:8081/record/880101/9/room.json");
        Wait.until("answer", () -> observer.last("onPlayBackRoomJson") != null);
        // Folder 9 instead of 1 has no description and answers 1.
        assertEquals(1, observer.last("onPlayBackRoomJson")[1]);
        // an answer with an error result reports that result
        Rooms.sdk().getPlayBackRoomJson("http://global.roomhost.example/ClientAPI/getroomfile");
        // The first answer stays recorded, so the wait counts to two and last() then returns the
        // second answer.
        Wait.until("error answer", () -> observer.of("onPlayBackRoomJson").size() == 2);
        assertEquals(4007, observer.last("onPlayBackRoomJson")[1]);
    }
}
