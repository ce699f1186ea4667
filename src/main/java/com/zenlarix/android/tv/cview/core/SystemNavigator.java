package com.zenlarix.android.tv.cview.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.service.NativeNotificationListenerService;

import java.util.ArrayList;

/**
 * Singleton responsible for navigating to specific Android content
 * like search, timezone settings, notifications, app management view, etc.
 */
public class SystemNavigator {

    private static final String TAG = SystemNavigator.class.toString();
    private static final Uri NOTIFICATION_COUNT_URI = Uri.parse("content://"
            + "com.android.tv.notifications.NotificationContentProvider"
            + "/notifications/count");

    private static SystemNavigator instance = null;

    /**
     * Set once by initialize; every open method and requestActiveNotifications dereference it, so
     * initialize must run first.
     */
    private Context context = null;

    private SystemNavigator() {}

    /**
     * Used to obtain instance
     *
     * @return Instance of class SystemNavigator
     */
    public static SystemNavigator getInstance() {
        // Lazy creation with a second check inside the lock, so two threads that both saw null
        // don't each create an instance.
        if (instance == null) {
            synchronized (SystemNavigator.class) {
                if (instance == null) {
                    instance = new SystemNavigator();
                }
            }
        }

        return instance;
    }

    public static Object lock = new Object();

    /**
     * Defines list of possible search types
     */
    public enum SearchType {
        VOICE(1),
        KEYBOARD(2);

        private final int value;
        SearchType(final int newValue) {
            value = newValue;
        }
        public int getValue() { return value; }
    }

    /**
     * Open search in specified mode
     *
     * @param searchType One of predefined search types
     * @return Integer representing error code (0-for success)
     */
    public int openSearch(SearchType searchType) {
        Log.d(TAG, "Open search " + searchType);
        final Intent intent = new Intent(Intent.ACTION_ASSIST);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an application
        // context, not from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extra carries the SearchType number: 1 for VOICE, 2 for KEYBOARD.
        intent.putExtra("search_type", searchType.getValue());
        context.startActivity(intent);

        // 0 means the intent was handed to the system, not that the search view actually opened.
        return 0;
    }

    /**
     * This method is not supported.
     *
     * @param packageName Not used. Method not supported
     * @return Error  code of operation (-1)
     */
    public int removeApp(String packageName) {
        Log.d(TAG, "removeApp: LAUNCHER not supported");

        return -1;
    }

    /**
     * Initializes instance of SystemNavigator
     *
     * @param activity Instance of parent activity which calls this function
     * @return Instance of SystemNavigator
     */
    public SystemNavigator initialize(NitroActivity activity) {
        Log.d(TAG, "Initialize native screen utils");
        /**
         * Make sure that context is set only once
         */
        if (context == null) {
            // The application context is stored rather than the activity, so this singleton keeps
            // no reference to the activity itself.
            context = activity.getApplicationContext();
        }

        return this;
    }

    /**
     * Open activity with list of all available applications
     *
     * @return Error code of operation (0-success. otherwise negative number)
     */
    public int openAllApps() {
        final Intent intent = new Intent(Intent.ACTION_ALL_APPS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        return 0;
    }

    /**
     * This method is not supported.
     * @param packageName Not used. Method not supported
     * @return Error  code of operation (-1)
     */
    public int openApp(String packageName) {
        Log.w(TAG, "openApp: LAUNCHER not supported");

        return -1;
    }

    /**
     * Open settings activity
     *
     * @return Error code of operation (0-success. otherwise negative number)
     */
    public int openSettings() {
        final Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        return 0;
    }

    /**
     * This method is not supported.
     * @param packageName Not used. Method not supported
     * @return Error  code of operation (-1)
     */
    public int showApplicationInfo(String packageName) {
        Log.w(TAG, "infoApplication: LAUNCHER not supported");

        return -1;
    }

    /**
     * Open notifications view
     *
     * @return Error code of operation (0-success. otherwise negative number)
     */
    public int openNotifications() {
        // Custom action string; if no activity on the device handles it, startActivity throws
        // ActivityNotFoundException to the caller.
        final Intent intent = new Intent("com.android.tv.NOTIFICATIONS_PANEL");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        return 0;
    }

    /**
     * Open timezone settings
     *
     * @return Error code of operation (0-success. otherwise negative number)
     */
    public int openTimeZoneSettings() {
        Log.d(TAG, "openTimeZoneChange()");
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        return 0;
    }

    /**
     * This method is not supported.
     *
     * @return Error  code of operation (-1)
     */
    public int getNotificationCount() {
        Log.d(TAG, "getNotificationCount: LAUNCHER not supported");

        return -1;
    }

    /**
     * Sends the notification listener service's broadcast action
     */
    public void requestActiveNotifications() {
        // Reuses the service's action constant so the service's receiver matches this broadcast.
        Intent intent = new Intent(NativeNotificationListenerService.ACTION_GET_ACTIVE_NOTIFICATIONS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    /**
     * This method is not supported.
     * @return Always null
     */
    public ArrayList<AppInfo> getAppList() {
        Log.d(TAG, "updateAppList: LAUNCHER not supported");

        // Callers get null, not an empty list, and must check for it.
        return null;
    }

}
