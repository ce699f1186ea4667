/*
 * Static wrappers that write to logcat under one fixed tag, one method per log level; logException
 * logs the exception's message, or the text "null" when it has none, with its stack trace.
 */
package com.talmetec.plugin.core.log;

import android.util.Log;

/**
 * Static plugin logger writing to logcat under one tag.
 */
public class DebugLog {
    private static final String TAG = "PluginCore";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void notice(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
