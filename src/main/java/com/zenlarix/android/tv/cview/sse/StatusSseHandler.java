/*
 * Status event stream at /server-sent-events for up to three clients, created with the IP
 * limitation flag set. Each accepted connection is first sent the current readiness state, and
 * then the attached activity is told that a UI connected. attach and detach set and clear that
 * activity.
 */
package com.zenlarix.android.tv.cview.sse;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.bridge.ServiceLifecycle;
import com.zenlarix.android.tv.cview.core.AppReadiness;
import com.zenlarix.android.tv.cview.message.event.StatusEvent;

import org.json.JSONException;

public class StatusSseHandler extends SseHandler implements ServiceLifecycle {
    private static final String LOG_TAG = StatusSseHandler.class.toString();
    private NitroActivity activity = null;

    public StatusSseHandler() {
        super(3, "/server-sent-events", true);
    }

    @Override
    public synchronized NanoHTTPD.Response handle(String urlPath, NanoHTTPD.IHTTPSession request) {
        Log.d(LOG_TAG, "handle: new SSE connection");
        NanoHTTPD.Response response = super.handle(urlPath, request);

        // Anything other than an SseResponse is the base class's 409 reply for a full handler, and
        // it is returned untouched.
        if (!(response instanceof SseResponse)) {
            Log.d(LOG_TAG, "handle: response is not sse response, just return it, " +
                    "probably error response");
            return response;
        }

        try {
            SseResponse sseResponse = (SseResponse)response;
            JsonMessage info = new StatusEvent(AppReadiness.getInstance().getState().getValue());
            // handle is synchronized on the same handler as broadcast, so no broadcast can reach
            // this new connection first, and the status is always its first frame.
            sseResponse.enqueue(info);
            // The activity stays null until attach is called, and detach clears it again.
            if (activity != null) {
                activity.onUiConnected();
            } else {
                Log.e(LOG_TAG, "Context not ready");
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to send MWStatus message");
            e.printStackTrace();
        }

        return response;
    }

    @Override
    public void detach() {
        activity = null;
    }

    @Override
    public void attach(NitroActivity activity) {
        this.activity = activity;
    }
}
