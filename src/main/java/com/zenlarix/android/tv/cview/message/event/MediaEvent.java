/*
 * Builds an MWMediaEvent that reports a playback milestone for a URL in a given window, with the
 * milestone sent as the wire string held by EventType.
 */
package com.zenlarix.android.tv.cview.message.event;

import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaEvent extends JsonMessage {
    /**
     * Each constant carries the string sent as eventType: EOS becomes "END_OF_CONTENT_EVENT",
     * while FIRST_FRAME is sent unchanged as "FIRST_FRAME".
     */
    public enum EventType {
        EOS("END_OF_CONTENT_EVENT"),
        BOS("BEGIN_OF_CONTENT_EVENT"),
        BUFFERING("BUFFERING"),
        FIRST_FRAME("FIRST_FRAME"),
        STOPPED("STOPPED");

        private final String eventName;

        EventType(String e) {
            eventName = e;
        }

        public String getEventName() {
            return eventName;
        }
    }

    public MediaEvent(String windowType, String url, EventType event) throws JSONException {
        super("MWMediaEvent", new JSONObject()
                .put("url", url)
                .put("eventType", event.getEventName())
                .put("windowType", windowType));
    }
}
