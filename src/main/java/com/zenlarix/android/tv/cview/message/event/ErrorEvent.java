/*
 * Builds an MWErrorEvent carrying the error text and the window type; either key is dropped from
 * params when its argument is null.
 */
package com.zenlarix.android.tv.cview.message.event;

import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorEvent extends JsonMessage {
    public ErrorEvent(String windowType, String error) throws JSONException {
        super("MWErrorEvent", new JSONObject().put("error", error).put("windowType", windowType));
    }
}
