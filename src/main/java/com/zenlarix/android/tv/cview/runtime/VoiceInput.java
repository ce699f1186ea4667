/*
 * Forwards voice or typed text through SseManager as three MsgSendEvent messages: start, the text,
 * then confirm.
 */
package com.zenlarix.android.tv.cview.runtime;

import android.util.Log;

import com.zenlarix.android.tv.cview.sse.SseManager;
import com.zenlarix.android.tv.cview.message.event.MsgSendEvent;

import org.json.JSONException;

public class VoiceInput {
    private static final String TAG;

    static {
        TAG = VoiceInput.class.toString();
    }

    private void send(final String text, final boolean isVoice) {
        // Null or empty text sends nothing, so no input sequence is left open.
        if (text == null || text.isEmpty()) {
            Log.e(TAG, "Incorrect parameters!!");
            return;
        }
        try {
            // The order is fixed; start carries "1" for voice and "2" for typed, and a
            // JSONException stops the remaining messages.
            SseManager.getInstance().sendMessage(new MsgSendEvent("startTextInput", isVoice ? "1" : "2"));
            SseManager.getInstance().sendMessage(new MsgSendEvent("textInput", text));
            SseManager.getInstance().sendMessage(new MsgSendEvent("confirmTextInput"));
        } catch (JSONException ex) {
            Log.e(TAG, "Failed to send SSEVoiceInput: " + ex.getMessage());
        }
    }

    public void submitVoice(final String text) {
        this.send(text, true);
    }

    public void submitTyped(final String text) {
        this.send(text, false);
    }
}
