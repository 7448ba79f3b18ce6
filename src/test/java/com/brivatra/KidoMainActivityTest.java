/*
 * Tests the main screen of a signed-in student. Each test starts from openMain, which signs in
 * through the sign-in screen and builds KidoMainActivity from the intent that sign-in started.
 * rows reads one child view's text from each visible list row and sorts the texts, so the order
 * the groups' answers arrive in does not matter. pull calls the refresh listener directly.
 * SchoolServer request counts, taken before and after, show which API calls a refresh makes.
 */
package com.brivatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivatra.items.RoomInfo;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.kidoabc.edu.R;
import com.kidoabc.edu.Wait;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.SchoolServer;
import stubserver.StubServers;

/**
 * The class schedule, its refresh, the profile with its feedbacks, logging out and the permissions
 * on the main screen of a signed-in student (mia of the stand-in data).
 */
@RunWith(RobolectricTestRunner.class)
public class KidoMainActivityTest {
    private KidoMainActivity main;

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        main = openMain("mia", "mia-2020");
    }

    /** Signs in and opens the main screen the sign-in starts, once its lists have loaded. */
    static KidoMainActivity openMain(String user, String password) throws Exception {
        KidoLoginActivity login = Robolectric.buildActivity(KidoLoginActivity.class).setup().get();
        Intent next = KidoLoginActivityTest.signIn(login, user, password);
        final KidoMainActivity main = Robolectric.buildActivity(KidoMainActivity.class, next).setup().get();
        // roomList being set is not enough on its own. remainGroupCount must also reach 0,
        // feedbacks must have arrived and the spinner must have stopped, so each test sees a
        // complete schedule.
        Wait.until("classes and feedbacks", () -> main.roomList != null && main.remainGroupCount == 0
                && !main.feedbackList.isEmpty() && !main.swlClassListLayout.isRefreshing());
        return main;
    }

    /** The texts of a view of each row the list shows, sorted (the groups' lists arrive in any order). */
    static List<String> rows(ListView list, int viewId) throws Exception {
        // The idle lets the adapter lay out its rows, and only rows that are list children, that
        // is on screen, are read.
        Wait.idle(50);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(viewId)).getText().toString());
        }
        Collections.sort(texts);
        return texts;
    }

    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // setRefreshing does not call the refresh listener, so the private mListener field is read
        // by reflection and invoked the way a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails the test at once when no alert is showing, instead of returning null.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    @Test
    public void scheduleListsTheSelectedDaysRooms() throws Exception {
        Set<String> ids = new HashSet<>();
        for (RoomInfo room : main.roomList) {
            ids.add(room.id);
        }
        assertEquals(7, main.roomList.size());
        // Seven rooms with seven distinct ids show that merging the groups' lists adds no
        // duplicates.
        assertEquals(7, ids.size());
        assertEquals("Level A", main.tvLevel.getText().toString());
        assertEquals("Course 3/7", main.tvCourse.getText().toString());

        // today: the pending classes first, the ended ones on the other toggle
        assertEquals(Arrays.asList("Conversation", "Guest Class"), rows(main.lvClassInfo, R.id.tvClassName));
        // The counts in the toggle labels cover the selected day only: 2 pending and 2 ended
        // today.
        assertEquals("Pending(2)", main.tgl_pending.getText().toString());
        assertEquals("Ended(2)", main.tgl_ended.getText().toString());
        assertEquals(main.getString(R.string.goto_classroom), rows(main.lvClassInfo, R.id.btnEnterRoom).get(0));
        main.tgl_ended.performClick();
        assertEquals(Arrays.asList("Phonics 1", "Story Time"), rows(main.lvClassInfo, R.id.tvClassName));
        assertEquals(main.getString(R.string.replay_recording), rows(main.lvClassInfo, R.id.btnEnterRoom).get(0));

        // the strip marks the coming days that have classes: tomorrow and in three days
        Set<Integer> marked = new HashSet<>();
        ViewGroup strip = (ViewGroup) main.findViewById(R.id.calendarView);
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView cell = (TextView) strip.getChildAt(i);
            // A bullet in a cell's text marks a day with classes. Each marked index becomes an
            // offset from the middle cell; for example, with 7 cells the middle index is 3, so
            // index 4 becomes +1, tomorrow.
            if (cell.getText().toString().contains("\u2022")) {
                marked.add(i - strip.getChildCount() / 2);
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(1, 3)), marked);

        main.nextDayButton.performClick();
        // On tomorrow the pending/ended toggle is hidden and its one class is listed.
        assertEquals(View.GONE, main.tgl_pending.getVisibility());
        assertEquals(Arrays.asList("Grammar Games"), rows(main.lvClassInfo, R.id.tvClassName));
        assertEquals(View.GONE, main.rlEmptyClass.getVisibility());
        // Two steps back from tomorrow land on yesterday, which has no classes, so the empty
        // placeholder shows.
        main.prevDayButton.performClick();
        main.prevDayButton.performClick();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), main.horizontalCalendar.getSelectedDate().get(Calendar.DAY_OF_YEAR));
        assertEquals(0, rows(main.lvClassInfo, R.id.tvClassName).size());
        assertEquals(View.VISIBLE, main.rlEmptyClass.getVisibility());
    }

    @Test
    public void pullToRefreshReloadsProfileThenRooms() throws Exception {
        int profiles = SchoolServer.requests("com_globaltalk/api.getProfile").size();
        int roomLists = SchoolServer.requests("com_globaltalk/api.getRoomList").size();
        final ArrayList<RoomInfo> before = main.roomList;
        // The spinner must show as soon as pull is called, before any answer arrives.
        pull(main.swlClassListLayout);
        assertTrue(main.swlClassListLayout.isRefreshing());
        // A refresh replaces roomList with a new list object, so inequality with the old reference
        // shows that the reload completed.
        Wait.until("rooms again", () -> main.roomList != before && main.roomList != null && main.remainGroupCount == 0);
        assertEquals(profiles + 1, SchoolServer.requests("com_globaltalk/api.getProfile").size());
        // One refresh makes one profile request and then two room-list requests, which matches the
        // two groups the sign-in reports.
        assertEquals(roomLists + 2, SchoolServer.requests("com_globaltalk/api.getRoomList").size());
        assertEquals(7, main.roomList.size());
        assertFalse(main.swlClassListLayout.isRefreshing());
    }

    @Test
    public void profileTabShowsTheStudentAndFeedbacks() throws Exception {
        main.bottomNavigationView.setSelectedItemId(R.id.tab_profile);
        assertEquals(View.VISIBLE, main.llProfileLayout.getVisibility());
        assertEquals(View.GONE, main.llClassLayout.getVisibility());
        assertEquals("Mia Chen", main.tvName.getText().toString());
        assertEquals("2019.09.02加入", main.tvJoinTime.getText().toString());
        assertEquals("Feedback(3)", ((TextView) main.findViewById(R.id.tvHeader)).getText().toString());

        assertTrue(rows(main.lvFeedbackInfo, R.id.tvFeedback).get(0).startsWith("Great energy today."));
        View first = main.lvFeedbackInfo.getChildAt(0);
        assertEquals(4f, ((SimpleRatingBar) first.findViewById(R.id.rbPronunciation)).getRating(), 0);
        assertEquals(5f, ((SimpleRatingBar) first.findViewById(R.id.rbParticipate)).getRating(), 0);
        assertEquals(3f, ((SimpleRatingBar) first.findViewById(R.id.rbSpeaking)).getRating(), 0);
        // The cover name comes from the feedback data, while the image cache fills later, so it is
        // waited for.
        assertEquals("red.png", main.feedbackList.get(0).lessoncoverUrl);
        Wait.until("lesson cover", () -> main.images.get("red.png") != null);

        int feedbacks = SchoolServer.requests("com_globaltalk/api.getFeedbacks").size();
        pull(main.swlFeedbackListLayout);
        // Both the new request and the stopped spinner are required before the count is checked.
        Wait.until("feedbacks again", () -> SchoolServer.requests("com_globaltalk/api.getFeedbacks").size() == feedbacks + 1
                && !main.swlFeedbackListLayout.isRefreshing());
        assertEquals(3, main.lvFeedbackInfo.getAdapter().getCount());
    }

    @Test
    public void logoutAsksFirstThenClosesTheScreen() throws Exception {
        main.civPhoto.performClick();
        AlertDialog dialog = alert();
        assertEquals("Do you want to logout?", shadowOf(dialog).getMessage().toString());
        // The negative button keeps the student signed in and the screen open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Wait.idle(100);
        assertFalse(main.isFinishing());

        int logouts = SchoolServer.requests("com_jbackend/logout").size();
        // Back shows the same confirmation. Confirming sends a logout request and finishes the
        // activity.
        main.onBackPressed();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("logout request", () -> SchoolServer.requests("com_jbackend/logout").size() > logouts);
        assertTrue(main.isFinishing());
    }

    @Test
    public void permanentlyDeniedPermissionLeadsToTheAppSettings() throws Exception {
        // The main screen requests permissions on start, and that request is answered here with
        // every permission denied.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertNotNull(request);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        AlertDialog dialog = alert();
        assertEquals(main.getString(R.string.permissions_prompt), shadowOf(dialog).getMessage().toString());
        // Drains the intents already started, so the next intent read after the tap comes from the
        // dialog's button.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the permission request itself
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idle(100);
        Intent settings = shadowOf(main).getNextStartedActivity();
        // The settings intent opens this app's details page, addressed by a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
    }
}
