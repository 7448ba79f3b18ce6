package thirdpatry.elvishew.xlog.printer;

import android.content.Context;

import com.elvishew.xlog.LogLevel;
import com.velmeren.room.TKRoomManagerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the printer that the room SDK's copy of xlog adds (it is not in com.elvishew:xlog):
 * it collects the log lines and, while its timer runs, posts the waiting ones every 10 seconds to
 * the room server's log function (form fields serial, peerid and logs), dropping them once the
 * server has taken them.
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

    /** On the timer thread: posts the lines waiting now and drops them when the post succeeded. */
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
        HttpURLConnection connection = null;
        try {
            byte[] body = ("serial=" + encode(roomId) + "&peerid=" + encode(peerId) + "&logs=" + encode(logs.toString())).getBytes("UTF-8");
            connection = (HttpURLConnection) new URL("http://" + host + TKRoomManagerImpl.WEBFUNC_ANALYSISLOG).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                byte[] buffer = new byte[1024];
                while (in.read(buffer) != -1) {
                    // the reply is not used
                }
                in.close();
            }
            if (code >= 200 && code < 300) {
                synchronized (lines) {
                    // Lines logged during the post were appended after the sent ones.
                    lines.subList(0, sending.size()).clear();
                }
            }
        } catch (IOException e) {
            // kept for the next try
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
