/*
 * Routes script console output to Android's debug log under the tag NAF; dump logs an object's
 * string form, then its keys through DOMParser.printObj.
 */
package com.zenlarix.android.tv.cview.webapi;

import android.util.Log;

import com.eclipsesource.v8.V8Object;

public class Console {
    private final String TAG;

    public Console() {
        TAG = "NAF";
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void dump(V8Object obj) {
        Log.d(TAG, obj.toString());
        Log.d(TAG, "V8Object dump:");
        DOMParser.printObj(obj);
    }
}
