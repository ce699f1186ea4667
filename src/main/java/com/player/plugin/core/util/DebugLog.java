package com.player.plugin.core.util;

import android.util.Log;

/**
 * Static plugin logger writing to logcat under one tag.
 */
public class DebugLog {
	private static final String TAG="PlayerPlugin";

	public static void error(Exception e){
		// String.valueOf logs a null message as the text "null"; the stack trace still comes from
		// e.
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
