/*
 * Drives the app under Robolectric from launch through sign-in to the main screen, and reports
 * what each screen shows. start finds the launcher activity through the package manager, types the
 * user and password system properties into the sign-in form and taps sign-in. It then pumps the
 * main looper until another activity starts, an alert shows or 15 seconds pass. If an activity
 * started, it is built, shown once its class list stops refreshing, and shown again with the
 * profile tab selected. Each show pumps the looper, prints the visible texts and saves PNGs of the
 * window and of any alert.
 */
package com.kidoabc.edu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServers;

/**
 * The app's start under its host, Robolectric: the stand-in servers come up, the launcher activity
 * named by the manifest is created as a tap on the app's icon would, the user id and password are
 * typed in and the sign-in button is tapped. Each screen the app comes to (sign-in, class list,
 * profile) is printed with its texts and alerts and saved as target/screens/*.png.
 * Run on its own: mvn -B test -Dtest=StartApp -Duser=ID -Dpassword=PASSWORD
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServers.start();
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the launcher through the package manager follows whatever the manifest
        // declares, and the same intent a launcher tap sends is passed to the activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity login = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        show("sign-in", login);

        ((EditText) login.findViewById(R.id.login_user)).setText(System.getProperty("user", ""));
        ((EditText) login.findViewById(R.id.login_pwd)).setText(System.getProperty("password", ""));
        login.findViewById(R.id.btnLogin).performClick();
        Intent next = null;
        // The loop stops on whichever comes first: a started activity, a showing alert, or the
        // 15-second deadline.
        for (long end = System.currentTimeMillis() + 15000; next == null && !alertShown() && System.currentTimeMillis() < end; ) {
            pump();
            next = shadowOf(login).getNextStartedActivity();
        }
        // Without a next activity, the sign-in screen and any alert are captured, and the run ends
        // there.
        if (next == null) {
            show("sign-in answer", login);
            return;
        }

        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().visible().get();
        SwipeRefreshLayout classes = (SwipeRefreshLayout) main.findViewById(R.id.swlClassListLayout);
        // Waits while the class list shows its refresh spinner, for up to 15 seconds. A list still
        // refreshing at the deadline is shown as it is.
        for (long end = System.currentTimeMillis() + 15000; classes.isRefreshing() && System.currentTimeMillis() < end; ) {
            pump();
        }
        show("class list", main);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_profile);
        show("profile", main);
    }

    private static void pump() throws InterruptedException {
        // idle runs the tasks queued on the main looper. The short sleep gives background threads,
        // such as HTTP requests, time to post their results for the next round.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    private static boolean alertShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing();
    }

    /**
     * Prints the screen's texts and the alert on top of it, and saves both as pictures.
     */
    private static void show(String screen, Activity activity) throws Exception {
        // Ten rounds, about 200 ms, let posted updates and layout settle before the capture.
        for (int i = 0; i < 10; i++) {
            pump();
        }
        System.out.println("=== " + screen + " (" + activity.getClass().getSimpleName() + ")");
        View decor = activity.getWindow().getDecorView();
        printTexts(decor, "  ");
        String name = screen.replace(' ', '-');
        save(decor, name);
        if (alertShown()) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("  alert: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
            save(dialog.getWindow().getDecorView(), name + "-alert");
        }
    }

    private static void printTexts(View view, String indent) {
        // isShown is false when the view or any of its ancestors is not visible, so hidden
        // subtrees are skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint. A field with a transformation method, such as a
            // password field, prints the transformed text rather than the typed characters.
            CharSequence shown = text.getText().length() == 0 ? text.getHint()
                    : text.getTransformationMethod() == null ? text.getText()
                    : text.getTransformationMethod().getTransformation(text.getText(), text);
            if (shown != null && shown.length() > 0) {
                System.out.println(indent + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static void save(View view, String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        // A view not yet laid out has zero width or height, which createBitmap rejects, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  saved target/screens/" + name + ".png");
    }
}
