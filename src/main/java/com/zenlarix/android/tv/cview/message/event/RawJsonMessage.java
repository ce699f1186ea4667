/*
 * Wraps a ready-made JSONObject and serializes it as is, without the method and params envelope
 * that JsonMessage adds.
 */
package com.zenlarix.android.tv.cview.message.event;

import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONObject;

public class RawJsonMessage extends JsonMessage {
    public RawJsonMessage(JSONObject value) {
        super(null, value);
    }

    @Override
    public String toJsonString() {
        return super.params.toString();
    }
}
