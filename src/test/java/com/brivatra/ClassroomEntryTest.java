/*
 * Each test signs in through KidoMainActivityTest.openMain and taps a class's enter button in the
 * list. It then checks both the SDK state and the classroom server's record of who is in which
 * room. enter returns the message of an alert left showing after the list stops refreshing, or
 * null when the join raised none. A Peer connected to the room sends room messages that start the
 * class, end it and evict the student, which the test sees through toasts and the room status.
 * leave runs after each test, so no test ends inside a room.
 */
package com.brivatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.kidoabc.edu.Peer;
import com.kidoabc.edu.R;
import com.kidoabc.edu.Wait;
import com.velmeren.room.Rooms;
import com.velmeren.room.TKRoomManagerImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ClassroomServer;
import stubserver.StubServers;

/**
 * Entering a class, and what happens in it, and replaying a recording, from the
 * class list through RoomClient and the room SDK to the classroom server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassroomEntryTest {
    private KidoMainActivity main;
    private final TKRoomManagerImpl sdk = TKRoomManagerImpl.getInstance();

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        main = KidoMainActivityTest.openMain("mia", "mia-2020");
    }

    @After
    public void leave() throws Exception {
        Rooms.leaveRoom();
    }

    /** Taps the button of the listed class with that name and waits for the answer. */
    private String enter(String className) throws Exception {
        // Clearing earlier dialogs first means a returned message always belongs to this tap.
        ShadowAlertDialog.reset();
        ListView list = main.lvClassInfo;
        Wait.idle(50);
        // Only rows currently laid out as list children are searched, so the class has to be on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvClassName)).getText().toString().equals(className)) {
                list.getChildAt(i).findViewById(R.id.btnEnterRoom).performClick();
            }
        }
        // The tap must start the spinner at once, and the spinner's end marks the join as
        // answered.
        assertTrue(main.swlClassListLayout.isRefreshing());
        Wait.until(className + " answered", () -> !main.swlClassListLayout.isRefreshing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private void waitForToast(int text) throws Exception {
        final String expected = main.getString(text);
        Wait.until(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void enteringAClassJoinsItsRoomAndTellsWhatHappensThere() throws Exception {
        assertNull(enter("Conversation"));
        // Every successful join in these tests expects status 6, and the eviction check below
        // expects 0 after leaving.
        assertEquals(6, sdk.getRoomStatus());
        String me = sdk.getMySelf().peerId;
        assertEquals("mia", ClassroomServer.users("880103").get(me).get("nickname"));

        Peer teacher = new Peer("teacher-1", "880103", 0);
        JSONObject classBegin = new JSONObject().put("name", "ClassBegin").put("id", "ClassBegin")
                .put("toID", "__all").put("data", new JSONObject());
        // The same message object is published to start the class and deleted to end it.
        teacher.send("pubMsg", classBegin);
        waitForToast(com.eduhdsdk.R.string.class_started);
        teacher.send("delMsg", classBegin);
        waitForToast(com.eduhdsdk.R.string.class_closeed);
        teacher.send("evictParticipant", new JSONObject().put("id", me).put("reason", 1));
        waitForToast(com.eduhdsdk.R.string.chairman_kick_out);
        // Leaving after the eviction is asynchronous, so both the SDK status and the server's user
        // list are polled.
        Wait.until("left", () -> sdk.getRoomStatus() == 0 && !ClassroomServer.users("880103").containsKey(me));
        teacher.close();
    }

    @Test
    public void aFailedJoinAlertsAndAnotherClassLeavesTheLastOne() throws Exception {
        assertNull(enter("Conversation"));
        final String me = sdk.getMySelf().peerId;
        // A failed join of a second class must still have taken the student out of the first room,
        // and entering that room again must succeed.
        assertEquals("Can not load room.", enter("Guest Class"));
        assertFalse(ClassroomServer.users("880103").containsKey(me));
        assertNull(enter("Conversation"));
        assertEquals(6, sdk.getRoomStatus());
        assertTrue(ClassroomServer.users("880103").containsKey(sdk.getMySelf().peerId));
    }

    @Test
    public void replayingARecordingJoinsItsPlaybackRoom() throws Exception {
        main.tgl_ended.performClick();
        // After switching to ended classes, a class without a recording alerts, while one with a
        // recording joins a playback room that holds the user id checked below.
        assertEquals("There is no recorded file for this class.", enter("Story Time"));
        assertNull(enter("Phonics 1"));
        assertEquals(6, sdk.getRoomStatus());
        assertTrue(ClassroomServer.users("880101_gt1001:playback").containsKey("gt1001"));
    }
}
