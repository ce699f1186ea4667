/*
 * Logs a throwable and then each of its causes at debug level, one numbered line per link starting
 * at 1, so `e` must not be null.
 */
package com.zenlarix.android.tv.cview.core.util;

import android.util.Log;

public class ExceptionLogger {
    public static void logCauseChain(String tag, Throwable e) {
        Throwable c = e;
        int i = 1;

        do {
            Log.d(tag, i + ": " + c.getClass().getSimpleName() + ": " + c.getMessage());
            ++i;
            c = c.getCause();
        } while (c != null);

    }
}
