/*
 * Pushes notification state to the web UI through SseManager: on the list-request broadcast, every
 * active notification with their count, and on each post or removal, an update with the current
 * active count and that notification's id and tag. The broadcast receiver lives from onCreate to
 * onDestroy. A JSONException while building an event is logged, and that event is not sent.
 */
package com.zenlarix.android.tv.cview.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.zenlarix.android.tv.cview.message.event.NotificationsListEvent;
import com.zenlarix.android.tv.cview.message.event.NotificationsUpdateEvent;
import com.zenlarix.android.tv.cview.sse.SseManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

/**
 * Reports the system's notifications to the web UI: the active list when asked by the
 * ACTION_GET_ACTIVE_NOTIFICATIONS broadcast, and each posted or removed one as it happens.
 */
public class NativeNotificationListenerService extends NotificationListenerService {
    private static final String TAG = NativeNotificationListenerService.class.getSimpleName();

    public static final String ACTION_GET_ACTIVE_NOTIFICATIONS =
            "com.zenlarix.android.tv.cview.action.GET_ACTIVE_NOTIFICATIONS";

    /**
     * Any broadcast matching the filter triggers a full list, regardless of the intent's extras.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StatusBarNotification[] active = getActiveNotifications();
            // A null array from getActiveNotifications becomes an empty list, giving a count of 0.
            ArrayList<StatusBarNotification> list = active == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(active));
            try {
                SseManager.getInstance().sendMessage(new NotificationsListEvent(list, list.size()));
            } catch (JSONException e) {
                Log.e(TAG, "Failed to send the notification list: " + e.getMessage());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching the receiver.
        registerReceiver(receiver, new IntentFilter(ACTION_GET_ACTIVE_NOTIFICATIONS), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, mirroring the registration in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        // true marks a posted notification, false a removed one.
        sendUpdate(true, notification);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        sendUpdate(false, notification);
    }

    private void sendUpdate(boolean posted, StatusBarNotification notification) {
        // The count is read when the callback runs; a null array counts as 0.
        StatusBarNotification[] active = getActiveNotifications();
        try {
            SseManager.getInstance().sendMessage(new NotificationsUpdateEvent(posted,
                    active == null ? 0 : active.length, notification.getId(), notification.getTag()));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to send the notification update: " + e.getMessage());
        }
    }
}
