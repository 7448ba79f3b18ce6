/*
 * Tests sign-in on a freshly built KidoLoginActivity each time. signIn is shared with
 * KidoMainActivityTest: it fills the form, taps the button and waits until either a next activity
 * has started or the loading spinner is no longer visible. It then returns the started intent, or
 * null. Refusals are read from the latest showing alert, and SchoolServer request counts show that
 * an incomplete form sends no request.
 */
package com.brivatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.kidoabc.edu.R;
import com.kidoabc.edu.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.SchoolServer;
import stubserver.StubServers;

/**
 * Signing in and the portal banner on the sign-in screen, against the school API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KidoLoginActivityTest {
    private KidoLoginActivity activity;

    @Before
    public void setUp() {
        StubServers.start();
        activity = Robolectric.buildActivity(KidoLoginActivity.class).setup().get();
    }

    /** Types the user id and password and taps "Sign in"; returns the screen it opens, or null. */
    static Intent signIn(KidoLoginActivity activity, String user, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.login_user)).setText(user);
        ((EditText) activity.findViewById(R.id.login_pwd)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        final Intent[] next = new Intent[1];
        // The intent is kept through an assignment inside the condition, because
        // getNextStartedActivity removes it from Robolectric's queue, and a later call would
        // return null.
        Wait.until("sign-in answer", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                || activity.pbLoading.getVisibility() != View.VISIBLE);
        return next[0];
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    @Test
    public void signInOpensTheMainScreenWithTheProfile() throws Exception {
        Intent next = signIn(activity, "mia", "mia-2020");
        assertNotNull(next);
        assertEquals(KidoMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Mia Chen", activity.user.name);
        assertEquals("mia", activity.user.userName);
        assertEquals(2, activity.user.groupCount);
    }

    @Test
    public void emptyFieldAlertsWithoutRequest() throws Exception {
        // The count is taken before the tap, so login requests made by earlier tests do not affect
        // the comparison.
        int logins = SchoolServer.requests("com_jbackend/login").size();
        ((EditText) activity.findViewById(R.id.login_user)).setText("mia");
        activity.findViewById(R.id.btnLogin).performClick();
        // Only the user id is filled, and the alert appears synchronously without the spinner ever
        // showing.
        assertEquals("Please input userid or & password", alertMessage());
        assertEquals(View.GONE, activity.pbLoading.getVisibility());
        // The 300 ms wait gives a request sent late time to show up in the checks below.
        Wait.idle(300);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(logins, SchoolServer.requests("com_jbackend/login").size());
    }

    @Test
    public void wrongPasswordAndTeacherAreRefused() throws Exception {
        assertNull(signIn(activity, "mia", "wrong"));
        assertEquals(activity.getString(R.string.login_fail), alertMessage());
        // Resetting ensures the second check cannot read the first alert.
        ShadowAlertDialog.reset();
        // The second account's correct password is refused with the same login_fail message as a
        // wrong password.
        assertNull(signIn(activity, "anna", "anna-2020"));
        assertEquals(activity.getString(R.string.login_fail), alertMessage());
    }

    @Test
    public void bannerOpensThePortal() {
        activity.findViewById(R.id.tvBanner).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The banner opens a VIEW intent for the portal address, and the banner's own text
        // contains that address.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://learnportal.example", intent.getDataString());
        assertTrue(activity.tvBanner.getText().toString().contains("learnportal.example"));
    }
}
