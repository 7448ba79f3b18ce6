package thirdpatry.elvishew.xlog.printer;

import android.content.Context;

import com.elvishew.xlog.LogLevel;
import com.velmeren.room.TKRoomManagerImpl;
import com.velmeren.utils.AsyncHttpURLConnection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the room SDK's own log printer, which cannot be had. com.elvishew:xlog's
 * RemotePrinter prints nothing, while the SDK's uploads its logs, so this one does: it collects
 * the log lines and, while its timer runs, posts the waiting ones every 10 seconds to the room
 * server's log function (form fields serial, peerid and logs), dropping them once the server has
 * taken them.
 */
public class RemotePrinter implements Printer {
    private static final RemotePrinter Instance = new RemotePrinter();
    private static final long UPLOAD_PERIOD_MS = 10000;

    private static volatile String peerId;
    private static volatile String roomId;
    private static volatile String host;

    private final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private final List<String> lines = new ArrayList<String>();
    private Timer timer;

    public static void setValue(Context context, String peerId, String roomId, String host) {
        RemotePrinter.peerId = peerId;
        RemotePrinter.roomId = roomId;
        RemotePrinter.host = host;
    }

    public static RemotePrinter getInstance() {
        return Instance;
    }

    @Override
    public void println(int logLevel, String tag, String msg) {
        String line = dateFormat.format(System.currentTimeMillis()) + " " + LogLevel.getShortLevelName(logLevel) + "/" + tag + ": " + msg;
        synchronized (lines) {
            lines.add(line);
        }
    }

    public synchronized void startUpLoadLogTimer() {
        if (timer != null) {
            return;
        }
        timer = new Timer("RemotePrinter-upload", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                upload();
            }
        }, UPLOAD_PERIOD_MS, UPLOAD_PERIOD_MS);
    }

    public synchronized void stopUpLoadLogTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** On the timer thread: posts the lines waiting now; they are dropped once the server has them. */
    private void upload() {
        List<String> sending;
        synchronized (lines) {
            sending = new ArrayList<String>(lines);
        }
        if (sending.isEmpty() || host == null) {
            return;
        }
        StringBuilder logs = new StringBuilder();
        for (String line : sending) {
            if (logs.length() > 0) {
                logs.append('\n');
            }
            logs.append(line);
        }
        String body;
        try {
            body = "serial=" + encode(roomId) + "&peerid=" + encode(peerId) + "&logs=" + encode(logs.toString());
        } catch (UnsupportedEncodingException e) {
            return;
        }
        final int sent = sending.size();
        new AsyncHttpURLConnection("POST", "http://" + host + TKRoomManagerImpl.WEBFUNC_ANALYSISLOG, body,
                new AsyncHttpURLConnection.AsyncHttpEvents() {
                    @Override
                    public void onHttpError(String errorMessage) {
                        // kept for the next try
                    }

                    @Override
                    public void onHttpComplete(String response) {
                        synchronized (lines) {
                            // Lines logged during the post were appended after the sent ones.
                            lines.subList(0, sent).clear();
                        }
                    }
                }).send();
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
