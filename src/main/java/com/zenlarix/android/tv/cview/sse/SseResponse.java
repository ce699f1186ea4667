/*
 * Streams one client's server-sent events. Producers call enqueue from any thread, while send, run
 * by the HTTP server, writes the headers itself and then drains the queue as message frames,
 * writing a ping frame whenever the queue stays empty. The loop runs until writing fails or the
 * thread is interrupted, and the connection then unregisters from its handler.
 */
package com.zenlarix.android.tv.cview.sse;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class SseResponse extends NanoHTTPD.Response {
    private static final String LOG_TAG = SseResponse.class.toString();
    /**
     * Created without a capacity, so put blocks only once Integer.MAX_VALUE messages are waiting.
     */
    private final LinkedBlockingQueue<JsonMessage> queue;
    private SseHandler handler;

    SseResponse(SseHandler h) {
        super(NanoHTTPD.Response.Status.OK, "text/event-stream", null, -1L);
        queue = new LinkedBlockingQueue<>();
        handler = h;
    }

    public void enqueue(JsonMessage info) {
        try {
            queue.put(info);
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Failed to put a message: " + e.toString());
        }
    }

    @Override
    protected void send(OutputStream output) {
        try {
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(output));
            out.write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache");
            out.write("\r\nConnection: keep-alive\r\n\r\n");
            out.flush();
            while (true) {
                try {
                    // a ping event is sent when no message arrives within 10 seconds
                    JsonMessage info = queue.poll(10, TimeUnit.SECONDS);
                    String format;
                    if (info != null) {
                        out.write("event: message\ndata: ");
                        // JSONObject.toString escapes line breaks inside strings, so the payload
                        // fits on the single data: line, and the blank line from format ends the
                        // frame.
                        out.write(info.toJsonString());
                        format = "\n\n";
                    } else {
                        format = "event: ping\n\n";
                    }
                    out.write(format);
                    out.flush();
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Failed to create JSON message: " + e.toString());
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to pull a message: " + e.toString());
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Failed to pull a message: " + e.toString());
        } finally {
            // Runs on every exit from send, so broadcast stops queuing to a closed client.
            handler.removeConnection(this);
        }
    }
}
