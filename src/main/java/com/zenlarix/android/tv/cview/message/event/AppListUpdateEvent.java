/*
 * Builds NativeAppListUpdate messages whose params carry an action and an app id, and optionally
 * the app item object.
 */
package com.zenlarix.android.tv.cview.message.event;

import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class AppListUpdateEvent extends JsonMessage {
    public AppListUpdateEvent(String action, String appId) throws JSONException {
        super("NativeAppListUpdate", new JSONObject().put("action", action).put("appId", appId));
    }

    /**
     * With a null appItem, JSONObject.put drops the key, so the params then match those of the
     * two-argument form.
     */
    public AppListUpdateEvent(String action, String appId, JSONObject appItem) throws JSONException {
        super("NativeAppListUpdate",
                new JSONObject().put("action", action).put("appId", appId).put("appItem", appItem));
    }
}
