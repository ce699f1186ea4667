/*
 * Reports the outcome of tuning a window to a URL as an MWTuneEvent message with the stream id and
 * a SUCCESS or FAILED status.
 */
package com.zenlarix.android.tv.cview.message.event;

import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class TuneEvent extends JsonMessage {

    public TuneEvent(String windowType, String url, long streamId, TuneStatus status) throws JSONException {
        super("MWTuneEvent",
                new JSONObject()
                        .put("url", url)
                        .put("streamId", streamId)
                        .put("status", status.getValue())
                        .put("windowType", windowType));
    }

    /**
     * Each constant's wire string equals its name; getValue is package-private, so only this
     * package reads it.
     */
    public enum TuneStatus {
        SUCCESS("SUCCESS"),
        FAILED("FAILED");

        private final String value;

        TuneStatus(String v) {
            value = v;
        }

        String getValue() {
            return value;
        }
    }
}
