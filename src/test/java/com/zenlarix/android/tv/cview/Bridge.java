/*
 * Test client for the app's bridge HTTP server on the loopback port. request sends one plain
 * request and returns its status and body, call wraps it as a JSON-RPC POST to /ajax, and stream
 * opens an event stream whose data lines a daemon thread parses into a queue. next polls such a
 * queue for a given method, calling Launcher.idle between polls, so a test can wait for app events
 * without blocking the app's own work.
 */
package com.zenlarix.android.tv.cview;

import com.zenlarix.android.tv.cview.launcher.Launcher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Test helper: talks to the running app's bridge on 127.0.0.1 as the web UI does.
 */
public final class Bridge {
    /**
     * Static, so the single connection per path outlives each Bridge and each test; every access
     * goes through the lock on this map in stream.
     */
    private static final java.util.Map<String, BlockingQueue<JSONObject>> streams = new java.util.HashMap<>();
    private final int port;

    public Bridge(Launcher.App app) {
        this.port = app.port;
    }

    /** Response of a plain request: status code and body. */
    public static final class Reply {
        public int status;
        public String body;
    }

    public Reply request(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(5000);
        // The read timeout bounds a hung request at 15 s, so a test fails instead of blocking
        // forever.
        connection.setReadTimeout(15000);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply reply = new Reply();
        reply.status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for status 400 and above, so error bodies
        // come from getErrorStream, which may be null when there is no body.
        InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        reply.body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
        connection.disconnect();
        return reply;
    }

    /** A JSON-RPC call on /ajax, answered as JSON. */
    public JSONObject call(String method, JSONObject params) throws Exception {
        JSONObject request = new JSONObject().put("method", method).put("id", 1);
        if (params != null) {
            request.put("params", params);
        }
        Reply reply = request("POST", "/ajax", request.toString());
        // Any status other than 200 becomes an AssertionError carrying the body; JSON-RPC errors
        // sent with status 200 are returned for the caller to inspect.
        if (reply.status != 200) {
            throw new AssertionError(method + ": HTTP " + reply.status + " " + reply.body);
        }
        return new JSONObject(reply.body);
    }

    /**
     * The messages of an event stream ("/server-sent-events" or "/messaging-events"). One
     * connection per stream is kept for the whole run, as the UI keeps it.
     */
    public BlockingQueue<JSONObject> stream(final String path) throws Exception {
        synchronized (streams) {
            BlockingQueue<JSONObject> queue = streams.get(path);
            // A second call for the same path returns the same queue, even from another Bridge,
            // and opens no new connection.
            if (queue != null) {
                return queue;
            }
            final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
            final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            // Zero disables the read timeout, since an event stream can stay silent for long
            // stretches between events.
            connection.setReadTimeout(0);
            // getInputStream is called on the calling thread, so the connection is open before
            // stream returns.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            Thread thread = new Thread(() -> {
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Only lines with the "data: " prefix carry a message; its six characters
                        // are cut off before the rest is parsed as JSON, and all other lines are
                        // skipped.
                        if (line.startsWith("data: ")) {
                            messages.add(new JSONObject(line.substring(6)));
                        }
                    }
                } catch (Exception ignored) {
                    // The stream ends with the run.
                }
            }, "sse " + path);
            // Daemon, so the reader blocked on an open stream does not keep the JVM alive after
            // the tests end.
            thread.setDaemon(true);
            thread.start();
            streams.put(path, messages);
            return messages;
        }
    }

    /** The next message of the given method, skipping others; fails after the timeout. */
    public static JSONObject next(BlockingQueue<JSONObject> queue, String method, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            Launcher.idle();
            JSONObject message = queue.poll(50, TimeUnit.MILLISECONDS);
            // Messages of other methods are taken off the queue and dropped, not put back.
            if (message != null && method.equals(message.optString("method"))) {
                return message;
            }
        }
        throw new AssertionError("no " + method + " within " + seconds + " s");
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // The stream is closed only after a complete read; if read throws, it is left open.
        in.close();
        return out.toByteArray();
    }
}
