/*
 * Builds an MWStatus message whose params are {status: ...}; StatusSseHandler queues one as the
 * first frame of each new connection.
 */
package com.zenlarix.android.tv.cview.message.event;

import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusEvent extends JsonMessage {
    public StatusEvent(String status) throws JSONException {
        super("MWStatus", null);

        setParams(new JSONObject().put("status", status));
    }
}
