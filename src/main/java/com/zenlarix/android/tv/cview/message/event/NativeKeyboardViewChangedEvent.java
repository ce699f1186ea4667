/*
 * Carries the native keyboard's height in an MWNativeKeyboardViewChangedEvent message; the int
 * goes through unchanged as keyboardHeight.
 */
package com.zenlarix.android.tv.cview.message.event;

import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeKeyboardViewChangedEvent extends JsonMessage {

    public NativeKeyboardViewChangedEvent(int keyboardHeight) throws JSONException {
        super("MWNativeKeyboardViewChangedEvent",
                new JSONObject().put("keyboardHeight", keyboardHeight));
    }
}
