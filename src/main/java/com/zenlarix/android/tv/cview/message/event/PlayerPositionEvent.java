/*
 * Reports a playback position for a stream as an MWPlayerPosition message; windowType is always
 * "main", so this message never names another window.
 */
package com.zenlarix.android.tv.cview.message.event;

import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerPositionEvent extends JsonMessage {
    public PlayerPositionEvent(long streamId, long position) throws JSONException {
        super("MWPlayerPosition",
                new JSONObject()
                        .put("position", position)
                        .put("streamId", streamId)
                        .put("windowType", "main"));
    }
}
