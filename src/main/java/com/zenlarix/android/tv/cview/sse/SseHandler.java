/*
 * Accepts server-sent-event connections on one path prefix, up to a fixed count, and fans each
 * broadcast message out to the queue of every open connection. Each SseResponse removes itself
 * once its send loop ends. handle, broadcast and removeConnection synchronize on the handler, so
 * additions and removals cannot interleave with a broadcast.
 */
package com.zenlarix.android.tv.cview.sse;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import com.zenlarix.android.tv.cview.bridge.IpRestrictedHandler;

import java.util.ArrayList;
import java.util.List;

class SseHandler extends IpRestrictedHandler {
    private static final String LOG_TAG = SseHandler.class.toString();
    private String path;
    private int maxConnections;
    private List<SseResponse> connections;

    SseHandler(int max, String path, boolean ipLimitation) {
        super(ipLimitation);
        maxConnections = max;
        this.path = path;
        this.connections = new ArrayList<>();
    }

    @Override
    public synchronized NanoHTTPD.Response handle(String urlPath, NanoHTTPD.IHTTPSession request) {
        Log.d(LOG_TAG, "handle: new SSE connection");

        SseResponse response = new SseResponse(this);
        // At the cap the client gets 409 Conflict with an empty body, and nothing is stored.
        if (connections.size() >= maxConnections) {
            Log.w(LOG_TAG, "handle: too many SSE connections");
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.CONFLICT, "text/html", "");
        }

        boolean success = connections.add(response);
        Log.d(LOG_TAG, "handle: added: " + success + ", connections: " + connections.size());
        return response;
    }

    @Override
    public Boolean matchesPath(String urlPath) {
        // This is a prefix match: "/messaging-events/x" matches the path "/messaging-events", but
        // "/messaging" does not.
        return urlPath.startsWith(path);
    }

    public synchronized void broadcast(JsonMessage info) {
        for (SseResponse c : connections) {
            c.enqueue(info);
        }
    }

    public synchronized void removeConnection(SseResponse conn) {
        connections.remove(conn);
        Log.d(LOG_TAG, "sendNotification: inactive SSE connection removed, " +
                "connections: " + connections.size());
    }
}
