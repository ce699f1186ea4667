/*
 * Stand-in for the Crashlytics crash-reporting SDK (not served by any registry): the calls the app
 * makes are written to the log; nothing is sent anywhere.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final Crashlytics instance = new Crashlytics();

    public static Crashlytics getInstance() {
        return instance;
    }

    /** Adds a line to the report log. */
    public static void a(String message) {
        Log.i(TAG, message);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    /** Records a non-fatal report. */
    public static void logException(Throwable throwable) {
        // Only logged here; the real SDK sends it as a non-fatal report.
        Log.e(TAG, "non-fatal report", throwable);
    }

    /** Forces a crash of the calling thread, as the SDK's test crash does. */
    public void crash() {
        throw new RuntimeException("This is a crash");
    }
}
