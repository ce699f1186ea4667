/*
 * Builds an MWNativeNotificationsList message listing the id and tag of status bar notifications
 * that have actions, plus a count supplied by the caller.
 */
package com.zenlarix.android.tv.cview.message.event;

import android.service.notification.StatusBarNotification;

import java.util.ArrayList;

import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsListEvent extends JsonMessage {
    public NotificationsListEvent(ArrayList<StatusBarNotification> notifications, int count) throws JSONException {
        // Null params are passed because super() must come first; the real params are attached
        // after the loop.
        super("MWNativeNotificationsList", null);

        // Notifications whose actions are null are skipped, so the count param need not match the
        // number of entries.
        JSONArray array = new JSONArray();
        for (StatusBarNotification notification : notifications) {
            if (notification.getNotification().actions != null) {
                array.put(new JSONObject()
                        .put("id", notification.getId())
                        .put("tag", notification.getTag())
                );
            }
        }

        JSONObject params = new JSONObject();
        params.put("notifications", array);
        params.put("count", count);

        setParams(params);
    }

}
