/*
 * Performs one HTTP request off the caller's thread. send starts a new thread that runs
 * sendHttpMessage. That method opens the connection, writes the message as a UTF-8 form body only
 * for POST, and reads the whole reply. The outcome reaches one of the two AsyncHttpEvents
 * callbacks on that background thread, so a listener that updates UI has to post back to its own
 * thread itself.
 */
package com.velmeren.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request run on a background thread; a POST sends its message as a form body.
 */
public class AsyncHttpURLConnection {
    /**
     * Used for both the connect and each read, so a stalled server ends in onHttpError through a
     * SocketTimeoutException, which is an IOException.
     */
    private static final int TIMEOUT_MS = 8000;

    private final String method;
    private final String url;
    private final String message;
    private final AsyncHttpEvents events;

    public interface AsyncHttpEvents {
        void onHttpError(String errorMessage);

        void onHttpComplete(String response);
    }

    public AsyncHttpURLConnection(String method, String url, String message, AsyncHttpEvents events) {
        this.method = method;
        this.url = url;
        this.message = message;
        this.events = events;
    }

    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendHttpMessage();
            }
        }).start();
    }

    private void sendHttpMessage() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            if ("POST".equals(method)) {
                // A null message posts an empty body. Fixed-length streaming sends the exact byte
                // count up front instead of buffering; for example, "a=1&b=2" is 7 bytes.
                byte[] body = message == null ? new byte[0] : message.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, is reported as an error
            // without reading the body.
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                events.onHttpError("Non-200 response to " + method + " " + url + ": " + status);
                return;
            }
            InputStream in = connection.getInputStream();
            String response = readAll(in);
            in.close();
            connection.disconnect();
            events.onHttpComplete(response);
        } catch (IOException e) {
            // Malformed URLs, timeouts and write or read failures all arrive here as IOException
            // and become an error message.
            events.onHttpError("HTTP " + method + " " + url + " failed: " + e.getMessage());
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The bytes are collected before decoding, so a multi-byte UTF-8 character split across
        // two reads stays intact.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
