/*
 * Builds a MsgSend message of type mediaSession with the action name in a nested value object.
 * setPosition and setPlayRate add keys to that object later, and take effect only if called before
 * toJsonString, which reads params when a connection writes the message.
 */
package com.zenlarix.android.tv.cview.message.event;

import android.util.Log;

import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaSessionEvent extends JsonMessage {
    private static final String LOG_TAG = MediaSessionEvent.class.toString();
    public MediaSessionEvent(MediaSessionAction action) throws JSONException {
        super("MsgSend", new JSONObject()
                .put("type", "mediaSession")
                .put("value", new JSONObject().put("action", action.getActionName())));
    }

    public void setPosition(long position) {
        try {
            // The catch only logs, so on failure the message goes out without position.
            params.getJSONObject("value").put("position", position);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "setPosition(): Failed to set " + e.getMessage());
        }
    }

    public void setPlayRate(Float playRate) {
        try {
            // A null playRate removes the key, and NaN or infinity makes put throw, which is
            // logged.
            params.getJSONObject("value").put("playRate", playRate);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "setPlayRate(): Failed to set " + e.getMessage());
        }
    }


    public enum MediaSessionAction {
        PLAY("play"),
        PAUSE("pause"),
        STOP("stop"),
        NEXT("next"),
        PREVIOUS("previous"),
        FORWARD("forward"),
        REWIND("rewind"),
        SEEK("seek");

        private final String actionName;

        MediaSessionAction(String a) {
            actionName = a;
        }

        public String getActionName() {
            return actionName;
        }
    }
}
