/*
 * Reports a change to one notification as an MWNativeNotificationsUpdate message with the posted
 * flag, the caller's count, and the notification's id and tag.
 */
package com.zenlarix.android.tv.cview.message.event;

import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsUpdateEvent extends JsonMessage {
    public NotificationsUpdateEvent(boolean posted, int count, int id, String tag) throws JSONException {
        super("MWNativeNotificationsUpdate",
                new JSONObject().put("posted", posted).put("count", count).put("id", id).put("tag", tag));
    }

}
