/*
 * Builds a "MsgSend" JSON message whose params hold a type and, in the two-argument form, a value;
 * both constructors pass the name and params to JsonMessage.
 */
package com.zenlarix.android.tv.cview.message.event;

import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgSendEvent extends JsonMessage {
    public MsgSendEvent(String type) throws JSONException {
        super("MsgSend", new JSONObject()
                .put("type", type));
    }

    public MsgSendEvent(String type, String value) throws JSONException {
        super("MsgSend", new JSONObject()
                .put("type", type)
                .put("value", value));
    }
}
