/*
 * Handles the TV broadcast sent when a Watch Next program is no longer browsable by passing that
 * program's id to ChannelProvider.removeWatchNextItem. Broadcasts with any other action are logged
 * and ignored.
 */
package com.zenlarix.android.tv.cview.channels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.util.Log;

public class WatchNextProgramRemoved extends BroadcastReceiver {
    private static final String logTag = WatchNextProgramRemoved.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(logTag, "onReceive: " + intent.toString());
        if (!TvContract.ACTION_WATCH_NEXT_PROGRAM_BROWSABLE_DISABLED.equals(intent.getAction())) {
            Log.e(logTag, "onReceive: received invalid action, failed to remove watch next item");
            return;
        }
        // A missing id extra yields -1, which is still passed on to the provider.
        long programId = intent.getLongExtra(TvContract.EXTRA_WATCH_NEXT_PROGRAM_ID, -1L);
        Log.d(logTag, "onReceive: removed: " + programId);
        ChannelProvider provider = ChannelProvider.getInstance(context);
        provider.removeWatchNextItem(programId);
    }

}
