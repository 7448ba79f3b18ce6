/*
 * Hosts the signed-in user's class schedule and profile tabs, switched by the bottom navigation,
 * and starts live or recorded class sessions through RoomClient. onCreate takes the user from
 * KidoLoginActivity.Instance, so that activity must have set its user first. It then builds the
 * schedule and profile views, which send room-list and feedback requests through ApiManager. Room
 * results are merged into roomList by setRoomList, one call per requested group, and that list
 * feeds the adapter, the course counter, the calendar marks and the feedback cover images.
 * setLoading shows both refresh spinners and blocks touch input until a result or callback clears
 * it.
 */
package com.brivatra;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.brivatra.adapter.FeedbackListAdapter;
import com.brivatra.adapter.RoomListAdapter;
import com.brivatra.api.ApiManager;
import com.brivatra.items.FeedbackInfo;
import com.brivatra.items.RoomInfo;
import com.brivatra.items.UserInfo;
import com.eduhdsdk.interfaces.JoinmeetingCallBack;
import com.eduhdsdk.interfaces.MeetingNotify;
import com.eduhdsdk.room.RoomClient;
import com.kidoabc.edu.R;

import de.hdodenhof.circleimageview.CircleImageView;

import devs.mulham.horizontalcalendar.HorizontalCalendar;
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KidoMainActivity extends Activity implements JoinmeetingCallBack, MeetingNotify {
    /**
     * Static handle to the most recently created instance, set in onCreate.
     */
    public static KidoMainActivity Instance;

    @BindView(R.id.llClassLayout) LinearLayout llClassLayout;
    @BindView(R.id.llProfileLayout) LinearLayout llProfileLayout;
    @BindView(R.id.bottom_navigation) BottomNavigationView bottomNavigationView;
    @BindView(R.id.swlClassListLayout) SwipeRefreshLayout swlClassListLayout;
    @BindView(R.id.lvClassInfo) ListView lvClassInfo;
    @BindView(R.id.swlFeedbackListLayout) SwipeRefreshLayout swlFeedbackListLayout;
    @BindView(R.id.lvFeedbackInfo) ListView lvFeedbackInfo;

    @BindView(R.id.tvName) TextView tvName;
    @BindView(R.id.tvJoinTime) TextView tvJoinTime;
    @BindView(R.id.tvCourse) TextView tvCourse;
    @BindView(R.id.tvLevel) TextView tvLevel;
    @BindView(R.id.civPhoto) CircleImageView civPhoto;

    @BindView(R.id.prevDayButton) ImageView prevDayButton;
    @BindView(R.id.nextDayButton) ImageView nextDayButton;
    HorizontalCalendar horizontalCalendar;

    @BindView(R.id.rlEmptyClass) RelativeLayout rlEmptyClass;
    @BindView(R.id.tgl_pending) ToggleButton tgl_pending;
    @BindView(R.id.tgl_ended) ToggleButton tgl_ended;

    Unbinder unbinder;

    /**
     * Copied from KidoLoginActivity in onCreate; its id, groups, groupCount, names and globaltalk
     * values drive the requests made here.
     */
    UserInfo user;                                              //user information

    RoomListAdapter roomListAdapter;
    /**
     * Merged rooms of all the user's groups; getRoomList resets it to null and setRoomList
     * recreates it on the next result, so readers must allow null in between.
     */
    public ArrayList<RoomInfo> roomList;

    FeedbackListAdapter feedbackListAdapter;
    /**
     * Bound to feedbackListAdapter at construction; setFeedbackList may replace it with an
     * incoming list, which reaches the adapter only through setFeedBackCoverURL.
     */
    ArrayList<FeedbackInfo> feedbackList;
    /**
     * Number of group room-list results still awaited; set from user.groupCount in getRoomList and
     * decremented by each setRoomList call, and loading ends when it reaches zero.
     */
    int remainGroupCount;

    /**
     * Public map of bitmaps by string key, created empty on each onCreate.
     */
    public Map<String, Bitmap> images;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    private final  int REQUEST_CODED = 4;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        images = new HashMap<>();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Instance = this;
        // Reads the user from the login activity's static instance; if that instance is null this
        // throws before any view is created.
        user = KidoLoginActivity.Instance.user;
        setContentView(R.layout.activity_main);
        // Binds the @BindView fields; initClassSchedule and initProfileLayout use them, so binding
        // must come first.
        unbinder = ButterKnife.bind(this);

        initClassSchedule();
        initProfileLayout();

        // Passes this activity for both SDK interfaces it implements.
        RoomClient.getInstance().regiestInterface(this, this);

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Switching tabs only toggles visibility; the profile tab also re-applies room
                // cover images to feedback items, since rooms may have loaded after the feedback
                // list.
                switch (item.getItemId()) {
                    case R.id.tab_class:
                        llClassLayout.setVisibility(LinearLayout.VISIBLE);
                        llProfileLayout.setVisibility(LinearLayout.GONE);
                        roomListAdapter.notifyDataSetChanged();
                        break;
                    case R.id.tab_profile: {
                        llClassLayout.setVisibility(LinearLayout.GONE);
                        llProfileLayout.setVisibility(LinearLayout.VISIBLE);
                        setFeedBackCoverURL();
                        feedbackListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                return true;
            }
        });

        // Tapping the profile photo opens the same logout confirmation as the back button.
        civPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutAlert();
            }
        });

        requestPermission();
    }

    /**
     * Collects the four runtime permissions not yet granted and asks for all of them in one
     * request; below Android 6.0 (API 23) nothing is asked, since those permissions are granted at
     * install there.
     */
    private void requestPermission() {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    permissions.add(Manifest.permission.CAMERA);
                }
            }
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                }
            }

            // The system dialog is skipped when everything is already granted.
            if (permissions.size() > 0) {
                String[] pers = permissions.toArray(new String[permissions.size()]);
                requestPermissions(pers, REQUEST_CODED);
            }
        }
    }

    /**
     * Builds the date strip, the day buttons, the pending/ended toggles and the class list, and
     * starts the first room load; the listeners set here call roomListAdapter, which is created
     * near the end.
     */
    void initClassSchedule() {
        Calendar startDate = Calendar.getInstance();
        // The range runs from ten years before today to ten years after, with nine dates visible
        // at once.
        startDate.add(Calendar.YEAR, -10);

        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.YEAR, 10);

        horizontalCalendar = new HorizontalCalendar.Builder(this, R.id.calendarView)
                .range(startDate, endDate)
                .datesNumberOnScreen(9)
                .configure()
                .showTopText(false)
                .textColor(Color.BLACK, Color.WHITE)
                .selectedDateBackground(getResources().getDrawable(R.drawable.selected_date))
                .selectTodayBackground(getResources().getDrawable(R.drawable.today_indicator))
                .textSize(15f, 15f, 15f)
                .selectorColor(Color.TRANSPARENT)
                .end()
                .build();

        horizontalCalendar.setCalendarListener(new HorizontalCalendarListener() {
            @Override
            public void onDateSelected(Calendar date, int position) {
                // Toggles are shown only when the selected day has the same year and day-of-year
                // as now; the selected date is then passed to the adapter.
                Calendar cDate = Calendar.getInstance();
                if (cDate.get(Calendar.YEAR) == date.get(Calendar.YEAR) && cDate.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) {
                    tgl_pending.setVisibility(View.VISIBLE);
                    tgl_ended.setVisibility(View.VISIBLE);
                } else {
                    tgl_pending.setVisibility(View.GONE);
                    tgl_ended.setVisibility(View.GONE);
                }
                roomListAdapter.setDate(date);
            }

        });

        // Each day button is one ninth of the screen width, matching one of the nine visible
        // calendar cells; e.g. a 1080-pixel wide display gives 120-pixel buttons. Without a window
        // service the layout widths stay as defined.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        if( windowManager != null) {
            Display d = windowManager.getDefaultDisplay();
            Point size = new Point();
            d.getSize(size);
            int width = size.x;

            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) prevDayButton.getLayoutParams();
            lParams.width = width / 9;
            prevDayButton.setLayoutParams(lParams);

            lParams = (RelativeLayout.LayoutParams) nextDayButton.getLayoutParams();
            lParams.width = width / 9;
            nextDayButton.setLayoutParams(lParams);
        }

        tgl_pending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two toggles act as a radio pair: tapping either checks it, unchecks the
                // other and tells the adapter which set to show (true for pending).
                tgl_pending.setChecked(true);
                tgl_ended.setChecked(false);
                roomListAdapter.togglePending(true);
            }
        });

        tgl_ended.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tgl_pending.setChecked(false);
                tgl_ended.setChecked(true);
                roomListAdapter.togglePending(false);
            }
        });

        swlFeedbackListLayout.setSize(SwipeRefreshLayout.LARGE);
        swlClassListLayout.setSize(SwipeRefreshLayout.LARGE);

        // Pull-to-refresh on the class list asks for the profile again rather than calling
        // getRoomList directly; the spinner and input block stay until a later setLoading(false).
        swlClassListLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ApiManager.getInstance().getProfile(true, String.valueOf(user.id));
                setLoading(true);
            }
        });

        // roomList starts empty, but getRoomList sets it to null at once and requests each group's
        // rooms.
        roomList = new ArrayList<>();
        setLoading(true);
        getRoomList();
        roomListAdapter = new RoomListAdapter(this, rlEmptyClass, tgl_pending, tgl_ended);
        lvClassInfo.setAdapter(roomListAdapter);             //room list view

        nextDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves the selection by one day through Calendar.add, which rolls over months and
                // years, e.g. the last day of a month goes to the first of the next.
                Calendar c = horizontalCalendar.getSelectedDate();
                c.add(Calendar.DATE, 1);
                horizontalCalendar.selectDate(c, true);
            }
        });

        prevDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar c = horizontalCalendar.getSelectedDate();
                c.add(Calendar.DATE, -1);
                horizontalCalendar.selectDate(c, true);
            }
        });
    }

    public String getGroupTitle() {
        return user.groupTitle;
    }

    /**
     * Sets up the feedback list, requests the user's feedback and fills in the name and join date;
     * the adapter is built on the feedbackList object created here.
     */
    void initProfileLayout() {
        feedbackList = new ArrayList<>();
        feedbackListAdapter = new FeedbackListAdapter(this, feedbackList, (TextView) findViewById(R.id.tvHeader));
        lvFeedbackInfo.setAdapter(feedbackListAdapter);             //feedback list view

        // Loading is switched on here and switched off in setFeedbackList.
        ApiManager.getInstance().getFeedbacks(user.id);
        setLoading(true);

        swlFeedbackListLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ApiManager.getInstance().getFeedbacks(user.id);
                setLoading(true);
            }
        });

        tvName.setText(user.name);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
        // registerDate is treated as epoch milliseconds and shown as yyyy.MM.dd in the device time
        // zone, followed by a fixed suffix.
        Date date = new Date(user.registerDate);
        String strDate = String.format("%s", dateFormat.format(date));
        tvJoinTime.setText(strDate + "加入");
    }

    /**
     * Joins a live room on RoomClient.webServer at port 80 as clientType "2" and userrole 2, using
     * the room serial and the user's userName as nickname. Loading stays on until
     * setLoading(false) is called, for example in callBack, which alerts on a nonzero code.
     */
    public void enterRoom(RoomInfo roomInfo) {
        HashMap<String, Object> params;
        params = new HashMap<>();

        setLoading(true);
        params.put("host", RoomClient.webServer);
        params.put("port", 80);
        params.put("serial", roomInfo.serial);
        params.put("nickname", user.userName);

        params.put("clientType", "2");
        params.put("userrole", 2);

        RoomClient.getInstance().joinRoom(this, params);
    }

    /**
     * Takes a recording lookup result: copies recordPath onto the room in roomList with the same
     * serial, refreshes the adapter and plays it. A null result ends loading with an alert; if no
     * room matches, nothing happens and loading stays on.
     */
    public void updateRecordingURL(RoomInfo recRoom) {
        if( recRoom != null) {
            for (final RoomInfo roomInfo : roomList) {
                if (roomInfo.serial.compareTo(recRoom.serial) == 0) {
                    roomInfo.recordPath = recRoom.recordPath;
                    roomListAdapter.setRoomList();
                    replayRecording(roomInfo);
                    break;
                }
            }
        } else {
            setLoading(false);
            alert("kidoABC", "There is no recorded file for this class.");
        }
    }

    /**
     * Without a recordPath it only requests the recording from ApiManager; updateRecordingURL,
     * given a result, stores the path and calls this again to play it.
     */
    public void replayRecording(RoomInfo roomInfo) {
        setLoading(true);
        if (roomInfo.recordPath != null) {
            // The playback URL uses port 8081 on the room server and is passed whole as the path
            // parameter. The user's values are URL-encoded, so '&', '=' or a space stays in its value.
            String url = RoomClient.webServer + ":8081" + roomInfo.recordPath;
            // For example, a recordPath of "/rec/1" gives path=<webServer>:8081/rec/1; type is
            // fixed at 3 and port at 80.
            String data = String.format("host=%s" + "&serial=%s" + "&clientType=%s" + "&type=%s" + "&nickname=%s" + "&port=%s" + "&userid=%s" + "&password=%s" + "&domain=%s" +
                            "&path=%s", RoomClient.webServer, roomInfo.serial, "2", 3, Uri.encode(user.userName), 80, Uri.encode(user.globaltalk_id),
                    Uri.encode(user.globaltalk_password), Uri.encode(user.globaltalk_domain), url);
            RoomClient.getInstance().joinPlayBackRoom(this, data);
        } else {
            ApiManager.getInstance().getRecording(user.globaltalk_URL, user.globaltalk_key, roomInfo.serial);
        }
    }

    /**
     * Sends one room-list request per integer value in user.groups, skipping keys whose value is
     * not an int. remainGroupCount is set from user.groupCount, and setRoomList ends loading once
     * that many results have arrived.
     */
    public void getRoomList() {
        // Cleared to null so setRoomList starts a fresh list on the first result.
        roomList = null;
        remainGroupCount = user.groupCount;

        JSONObject groups = user.groups;

        String keyValue;
        Iterator<String> keys = groups.keys();
        while  (keys.hasNext()) {
            keyValue = keys.next();
            try {
                int group = groups.getInt(keyValue);
                ApiManager.getInstance().getRoomList(group);
            } catch (JSONException e) {
                continue;
            }
        }
    }

    /**
     * Handles one group's result by adding only rooms whose id is not already present, so a room
     * shared by groups appears once, e.g. [A,B] then [B,C] gives [A,B,C]. A null argument still
     * counts as a finished group. Adapter, course counter and calendar are refreshed after every
     * call, not only the last.
     */
    public void setRoomList( ArrayList<RoomInfo> room_list) {
        remainGroupCount--;
        if( roomList == null) {
            roomList = new ArrayList<>();
        }
        if( room_list != null) {

            int i, j, size;
            size = room_list.size();

            for (i = 0; i < size; i++) {
                boolean exist = false;
                String id = room_list.get(i).id;
                for (j = 0; j < roomList.size(); j++) {
                    if (roomList.get(j).id.equals(id)) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    roomList.add(room_list.get(i));
                }
            }
        }

        roomListAdapter.setRoomList();
        setCourseStatus();
        updateCalendar();

        tvLevel.setText("Level "+ user.groupTitle);

        // Loading ends only after the last awaited group has reported.
        if( remainGroupCount == 0) {
            setLoading(false);
            // roomList was made above: loading failed when no room came and this last group failed
            if( roomList.isEmpty() && room_list == null) {
                alert("kidoABC", "Error while loading classes");
            }
        }
    }

    public void updateRoom() {
        roomListAdapter.setRoomList();
    }

    /**
     * Marks the days from tomorrow on that have a class. The cutoff is the start of tomorrow,
     * built by adding a day and zeroing AM_PM, HOUR, MINUTE and SECOND; rooms starting earlier are
     * skipped. Each kept start time is cut to 00:00:00 of its day, so two classes on one day add
     * the same value twice.
     */
    void updateCalendar() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.AM_PM, Calendar.AM);
        c.set(Calendar.HOUR, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        long tmrTime = c.getTimeInMillis();
        ArrayList<Long> scheduleList = new ArrayList<>();
        for (RoomInfo roomInfo : roomList) {
            if( roomInfo.startTime < tmrTime)
                continue;
            Date date = new Date(roomInfo.startTime);
            date.setHours(0);
            date.setMinutes(0);
            date.setSeconds(0);

            scheduleList.add(date.getTime());
        }

        horizontalCalendar.update( scheduleList);
    }

    /**
     * Shows finished/total, where finished counts rooms whose endTime is at or before now; e.g. 3
     * ended out of 10 rooms reads "<course> 3/10".
     */
    public void setCourseStatus() {

        long currentTime = Calendar.getInstance().getTimeInMillis();
        int finishedCount = 0;
        if( roomList != null) {
            for (RoomInfo roomInfo : roomList) {
                if (roomInfo.endTime <= currentTime) {
                    finishedCount++;
                }
            }
        }

        tvCourse.setText(getResources().getString(R.string.course)+" "+finishedCount+"/"+ roomList.size());
    }

    /**
     * Null means the load failed: it alerts and shows an empty list, keeping the same list object.
     * Otherwise the incoming list replaces feedbackList; while roomList is null the adapter keeps
     * its old list until setFeedBackCoverURL runs again, such as on opening the profile tab.
     * Loading ends either way.
     */
    public void setFeedbackList(ArrayList<FeedbackInfo> feedback_list) {
        if( feedback_list == null) {
            alert("kidoABC", "Load Feedback List Failed");
            feedbackList.clear();
            feedbackListAdapter.setFeedbackList(feedbackList);
        } else {
            feedbackList = feedback_list;
            setFeedBackCoverURL();
        }
        setLoading(false);
    }

    /**
     * Gives each feedback item the cover URL of the first room with the same serial; items without
     * a match keep their value. Does nothing while either list is null.
     */
    void setFeedBackCoverURL() {
        if( feedbackList != null && roomList != null) {
            for (FeedbackInfo fbInfo : feedbackList) {
                for (RoomInfo rInfo : roomList) {
                    if (fbInfo.serial.compareTo(rInfo.serial) == 0) {
                        fbInfo.lessoncoverUrl = rInfo.lessoncoverUrl;
                        break;
                    }
                }
            }
            feedbackListAdapter.setFeedbackList(feedbackList);
        }
    }

    /**
     * Meeting notifications are shown as long toasts using the SDK's strings.
     */
    @Override
    public void onKickOut(int ret) {
        Toast.makeText(this, getString(com.eduhdsdk.R.string.chairman_kick_out), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onWarning(int closeSecond) {

    }

    @Override
    public void onClassBegin() {
        Toast.makeText(this, getString(com.eduhdsdk.R.string.class_started), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClassDismiss() {
        Toast.makeText(this, getString(com.eduhdsdk.R.string.class_closeed), Toast.LENGTH_LONG).show();
    }

    /**
     * Back never leaves directly; it asks whether to log out, and only Yes finishes the activity.
     */
    @Override
    public void onBackPressed() {
        logoutAlert();
    }

    /**
     * Unbinds the views and logs out of ApiManager whenever the activity is destroyed, not only
     * through the logout dialog.
     */
    @Override
    protected void onDestroy() {
        unbinder.unbind();
        ApiManager.getInstance().logout();
        super.onDestroy();
    }

    /**
     * Title and message only, with no buttons; the dialog is cancelable, so back or an outside tap
     * dismisses it.
     */
    void alert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.show();
    }

    void logoutAlert() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        ApiManager.getInstance().logout();
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("kidoABC");
        builder.setMessage("Do you want to logout?");
        builder.setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener);
        builder.show();
    }

    /**
     * Drives both spinners together, whichever list is loading, and blocks touches on the whole
     * window while true. Calls are not counted, so the first false re-enables input even if other
     * requests are still open.
     */
    public void setLoading( boolean loading) {
        swlClassListLayout.setRefreshing(loading);
        swlFeedbackListLayout.setRefreshing(loading);
        if ( loading ) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);       //Block input while loading
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);      //Enable input
        }
    }

    /**
     * Clears loading and alerts on any nonzero ret; zero is treated as success.
     */
    @Override
    public void callBack(int ret) {
        setLoading(false);
        if( ret != 0) {
            alert("kidoABC", "Can not load room.");
        }
    }

    /**
     * Stops at the first denied permission. If the system would not show a rationale for it, as
     * after the user chose not to be asked again, it offers a dialog that opens this app's
     * settings page; the other buttons do nothing. When all are granted nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean hasAllGranted = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                hasAllGranted = false;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.remind))
                            .setMessage(getString(R.string.permissions_prompt))
                            .setPositiveButton(getString(com.eduhdsdk.R.string.Permissions_prompt), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the app details screen for this package, where
                                    // permissions can be granted by hand.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {

                                }
                            })
                            .show();
                }
                return;
            }
        }
    }
};
