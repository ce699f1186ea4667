/*
 * Builds an MWClosedCaptionsAvailableEvent that reports whether closed captions exist for the
 * window and whether they are switched on. Params are set after construction and logged at verbose
 * level.
 */
package com.zenlarix.android.tv.cview.message.event;

import android.util.Log;

import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class ClosedCaptionsAvailableEvent extends JsonMessage {
    private static final String LOG_TAG = ClosedCaptionsAvailableEvent.class.toString();

    public ClosedCaptionsAvailableEvent(String windowType,
                                        boolean available,
                                        boolean enabled) throws JSONException {
        super("MWClosedCaptionsAvailableEvent", null);

        // The two flags are independent, so available false with enabled true is sent exactly as
        // given.
        JSONObject ccStatus = new JSONObject()
                .put("available", available)
                .put("enabled", enabled);

        JSONObject value = new JSONObject()
                .put("windowType", windowType)
                .put("closedCaptions", ccStatus);

        super.setParams(value);
        Log.v(LOG_TAG, "response: " + value.toString());
    }
}
