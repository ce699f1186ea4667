/*
 * Launches external applications chosen by a short name. It maps names to package names read from
 * a string-array resource, and the resource is picked by whether the device runs in television UI
 * mode. initialize must run before launchApp or getApplications, because both dereference context
 * and packageNames, which stay null until then. Only the first initialize call fills them; later
 * calls just return the singleton. launchApp starts the package's launch intent when the package
 * is installed. Otherwise it opens the package's store page and shows a repeated toast, which is
 * posted through MainThreadExecutor.
 */
package com.zenlarix.android.tv.cview.core;

import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.newteksavvy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton responsible for launching external applications (e.g.: Netflix, Youtube)
 */
public class ExternalAppLauncher {

    private static final String TAG = ExternalAppLauncher.class.toString();
    /**
     * Logs about individual app launches and entries use this tag instead of TAG.
     */
    private static final String appTag = AppEntry.class.toString();

    private static ExternalAppLauncher instance = null;

    /**
     * The application context, not the activity, so the singleton does not hold on to an activity.
     */
    private Context context = null;
    /**
     * Maps short name to package name, for example "foo" to "com.example.foo". Only names present
     * here may be launched.
     */
    private Map<String, String> packageNames = null;

    private ExternalAppLauncher() {}

    /**
     * Used to obtain instance
     *
     * @return Instance of class ExternalAppLauncher
     */
    public static ExternalAppLauncher getInstance() {
        if (instance == null) {
            synchronized (ExternalAppLauncher.class) {
                if (instance == null) {
                    instance = new ExternalAppLauncher();
                }
            }
        }

        return instance;
    }

    /**
     * Checks if specified application (package) is installed on device
     *
     * @param packageName Name of the package to check
     * @param pm Instance of current package manager
     * @return true if package is installed, otherwise false
     */
    private boolean isInstalled(String packageName, PackageManager pm ) {
        // A package counts as launchable only if it has a launch intent and at least one activity
        // matches that intent with MATCH_DEFAULT_ONLY.
        final Intent intent = pm .getLaunchIntentForPackage(packageName);

        if (intent == null) {
            return false;
        }
        final List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return !activities.isEmpty();
    }

    /**
     * Launches specified external app (like: Youtube, Netflix, etc).
     *
     * @param appObject JSON object containing name and optional set of params
     * @return Error code of the operation
     */
    public int launchApp(JSONObject appObject) {
        // optString returns an empty string when "name" is missing, and that lookup finds no
        // package unless the resource defines an empty name.
        final String name = appObject.optString("name"); // The name of the app
        final JSONObject params = appObject.optJSONObject("params");

        final String packageName = packageNames.get(name);

        if (packageName != null) {
            final PackageManager pm = context.getPackageManager();

            if (isInstalled(packageName, pm)) {
                Log.d(appTag, "Launching " + name);

                // This cannot be null here, because isInstalled has just confirmed a launch intent
                // exists.
                final Intent mLaunchIntent = pm.getLaunchIntentForPackage(packageName);

                if (params != null) {
                    Log.d(appTag, "Launching " + packageName + " with parameters: " + params.toString());

                    // Parameters are applied for this one name only. For every other app they are
                    // logged and the plain launch intent is used.
                    if (name.equals("netflix")) {
                        final String url = params.optString("url");

                        if (url != null) {
                            Log.d(appTag, "Url of Netflix movie: " + url);

                            // The launch intent is turned into a VIEW of the given URL, and the
                            // flags replace the existing ones so that any existing task of the
                            // target is cleared.
                            mLaunchIntent.setAction(Intent.ACTION_VIEW);
                            mLaunchIntent.setData(Uri.parse(url));
                            mLaunchIntent.putExtra("source", "30");
                            mLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }
                    }
                } else {
                    Log.d(appTag, "Launching " + packageName + " without parameters.");
                }

                this.context.startActivity(mLaunchIntent);
            } else {
                // The market: scheme is tried first. If no activity handles it,
                // ActivityNotFoundException falls through to the https store page, which a browser
                // can open. If that also has no handler, the second startActivity throws out of
                // launchApp.
                try {
                    Log.d(appTag, "Application is not installed, launching google play market");
                    Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse("market://details?id=" + packageName));
                    // Starting an activity from a non-activity context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Log.d(appTag, "Application 'google play' not installed, launching via http");
                    Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(intent);
                }

                Log.d(TAG, "Scheduling task to UI thread from startExternalApplication()");
                // The Toast and the CountDownTimer are created inside this task, so they are built
                // on the thread MainThreadExecutor runs it on. Both need a thread with a Looper.
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Executing task on UI thread from startExternalApplication()");
                        final Toast toast = Toast.makeText(context,
                                "You are in Google Play Store. Please note that some applications have " +
                                        "regionalisation restrictions and might not be available in your country.",
                                Toast.LENGTH_SHORT);
                        toast.show();

                        // Show the toast again every second for five seconds
                        new CountDownTimer(5000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                toast.show();
                            }

                            @Override
                            public void onFinish() {
                                toast.show();
                            }
                        }.start();
                    }
                });
            }
        } else {
            // Names missing from the resource map are rejected with -1 before the package manager
            // is consulted.
            Log.e(appTag, "Application: " + name + "is not allowed to be launched");

            return -1;
        }

        // 0 is also returned after the store fallback, so success means an activity was started,
        // not that the requested app itself opened.
        return 0;
    }

    /**
     * Initializes the ExternalAppLauncher singleton instance
     *
     * @param activity Active NitroActivity context
     * @return Instance of ExternalAppLauncher
     */
    public ExternalAppLauncher initialize(NitroActivity activity) {
        int appPackages = 0;
        UiModeManager uiModeManager = null;

        // This guard makes the resource read happen once. The activity passed on later calls is
        // ignored.
        if (context == null) {
            context = activity.getApplicationContext();

            packageNames = new HashMap<>();

            uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

            // Getting list of application package names, which depends on device type
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                Log.d(TAG, "Getting ATV specific package names of supported external applications");

                appPackages = R.array.appPackageNamesATV;
            } else {
                Log.d(TAG, "Getting regular Android (non-ATV) specific package names of supported external applications");
                appPackages = R.array.appPackageNamesNonATV;
            }

            // Each item must look like "name:package". "foo:com.example.foo" splits into "foo" and
            // "com.example.foo". An item without a colon throws ArrayIndexOutOfBoundsException,
            // and any text after a second colon is dropped. A repeated name keeps the last item's
            // package.
            for (String item : context.getResources().getStringArray(appPackages)) {
                String name = item.split(":")[0];
                String pack = item.split(":")[1];

                Log.d(TAG,"reading " + name + " " + pack);
                packageNames.put(name, pack);
            }
        }

        return this;
    }

    /**
     * Lists supported applications and whether each is installed on device
     *
     * @return List of supported applications
     */
    public ArrayList<AppEntry> getApplications() {
        final ArrayList<AppEntry> mApps = new ArrayList<>();

        for (Map.Entry<String, String> entry : packageNames.entrySet()) {
            String name = entry.getKey();
            String pkg = entry.getValue();
            boolean installed = false;

            PackageManager packageManager = context.getPackageManager();
            List <ApplicationInfo> packages;
            // The full installed list is fetched again for every entry.
            packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            for(ApplicationInfo packageInfo : packages) {
                if (pkg.equals(packageInfo.packageName)) {
                    installed = true;
                    break;
                }
            }

            Log.d(appTag, "adding name: " + name + ", installed: " + installed);
            mApps.add(new AppEntry(name, installed));
        }

        return mApps;
    }

    /**
     * Internal class used to define application entry
     */
    public class AppEntry {
        private String name;
        private boolean installed;

        private AppEntry(String name, boolean installed) {
            this.name = name;
            this.installed = installed;
        }

        public String getName() {
            return name;
        }

        public boolean isInstalled() {
            return installed;
        }
    }
}
