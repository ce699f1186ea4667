/*
 * Starts NAFService when the device finishes booting; any other broadcast action is only logged as
 * an error.
 */
package com.zenlarix.android.tv.cview.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Class for receiving boot completed notification.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = BootReceiver.class.toString();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: starting NAFService");

        // Comparing from the constant side keeps a null action from throwing; such an intent falls
        // to the error branch.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            NAFService.start(context);
        } else {
            Log.e(TAG, "onReceive: received invalid action, failed to start NAFService");
        }
    }
}
