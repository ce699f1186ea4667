/*
 * Reports whether the native keyboard is enabled as an MWNativeKeyboardEnabledEvent message with a
 * single boolean param, nativeKeyboardEnabled.
 */
package com.zenlarix.android.tv.cview.message.event;

import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeKeyboardEnabledEvent extends JsonMessage {
    public NativeKeyboardEnabledEvent(boolean enabled) throws JSONException {
        super("MWNativeKeyboardEnabledEvent",
                new JSONObject().put("nativeKeyboardEnabled", enabled));
    }
}
