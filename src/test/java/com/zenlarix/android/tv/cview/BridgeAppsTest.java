/*
 * Checks external apps, native screens and notifications through the running bridge. The first
 * test installs a package with a launcher activity in Robolectric's package manager, then expects
 * the app list to mark it installed and the open call to start an activity in that package. The
 * second adds an active notification to the listener service the host bound and expects it in a
 * MWNativeNotificationsList event.
 */
package com.zenlarix.android.tv.cview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * External apps, native screens and notifications through the running bridge.
 */
public class BridgeAppsTest extends RunningApp {

    @Test
    public void externalAppsAndSystemScreensOpen() throws Exception {
        // The system's part: YouTube (its Android TV package) is installed.
        Application application = RuntimeEnvironment.getApplication();
        // This package is the one the bridge is expected to list and open under the app name
        // "youtube".
        String youtube = "com.google.android.youtube.tv";
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = youtube;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = youtube;
        packages.installPackage(info);
        ComponentName main = new ComponentName(youtube, youtube + ".Main");
        packages.addActivityIfNotPresent(main);
        // A MAIN filter with LAUNCHER and DEFAULT categories gives the package a launchable
        // activity, as an installed app's launcher entry would have.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(main, launcher);

        JSONArray apps = bridge.call("AppGetExternalApplications", null).getJSONObject("result").getJSONArray("applications");
        boolean installed = false;
        for (int i = 0; i < apps.length(); i++) {
            // ORs over every entry, so the check passes if any entry has the name with isInstalled
            // true.
            installed |= apps.getJSONObject(i).getString("name").equals("youtube") && apps.getJSONObject(i).getBoolean("isInstalled");
        }
        // On failure the message shows the whole list that was returned.
        assertTrue(apps.toString(), installed);
        // A result of 0 means the app was opened, and the next started intent names the installed
        // package.
        assertEquals(0, bridge.call("AppOpenExternalApplication", new JSONObject().put("name", "youtube")).getInt("result"));
        assertEquals(youtube, shadowOf(application).getNextStartedActivity().getPackage());

        // The openSettings action starts the system settings screen.
        assertEquals(0, bridge.call("OpenNativeScreen", new JSONObject().put("action", "openSettings")).getInt("result"));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(application).getNextStartedActivity().getAction());
        // This build is not the launcher: the app list is not supported, and says so.
        assertEquals(12, bridge.call("NativeApplications", new JSONObject().put("action", "getApplications"))
                .getJSONObject("error").getInt("code"));
    }

    @Test
    public void activeNotificationsAreReportedByTheListenerService() throws Exception {
        // The notification listener that the host bound has one notification (with an action) to report.
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "c").setContentTitle("Update")
                .addAction(new Notification.Action.Builder(null, "Open", null).build()).build();
        // Registered under id 7, which must come back as the id of the first reported
        // notification.
        shadowOf(app.notifications.get()).addActiveNotification("com.example", 7, notification);
        // The stream is opened and cleared after the notification is added, so only events caused
        // by the request are read.
        BlockingQueue<JSONObject> events = bridge.stream("/server-sent-events");
        events.clear();
        assertEquals("No error", bridge.call("NativeNotifications", new JSONObject().put("action", "requestActiveNotifications")).getString("result"));
        JSONObject list = Bridge.next(events, "MWNativeNotificationsList", 10).getJSONObject("params");
        // The report counts exactly the one active notification.
        assertEquals(1, list.getInt("count"));
        assertEquals(7, list.getJSONArray("notifications").getJSONObject(0).getInt("id"));
    }
}
