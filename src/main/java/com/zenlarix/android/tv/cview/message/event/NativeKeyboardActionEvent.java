/*
 * Wraps one keyboard action string as the params of an MWNativeKeyboardEvent message, under the
 * key nativeKeyboardAction.
 */
package com.zenlarix.android.tv.cview.message.event;

import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeKeyboardActionEvent extends JsonMessage {

    public NativeKeyboardActionEvent(String action) throws JSONException {
        super("MWNativeKeyboardEvent", new JSONObject()
                .put("nativeKeyboardAction", action));
    }

}
