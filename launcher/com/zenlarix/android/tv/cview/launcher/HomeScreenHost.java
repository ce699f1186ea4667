package com.zenlarix.android.tv.cview.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.media.tv.TvContract;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: the home screen, which Robolectric does not have (nor the TV input service that
 * hands it the request). An app's request to show a channel is granted, as the home screen does
 * for the app's default channel, by marking the channel browsable in the TV provider.
 */
@Implements(TvContract.class)
public class HomeScreenHost {

    /**
     * Static like TvContract's own method, so Robolectric calls this in its place for every
     * caller. Nothing changes for a channel id the provider has no row for.
     */
    @Implementation
    protected static void requestChannelBrowsable(Context context, long channelId) {
        ContentValues browsable = new ContentValues();
        browsable.put(TvContract.Channels.COLUMN_BROWSABLE, 1);
        context.getContentResolver().update(TvContract.buildChannelUri(channelId), browsable, null, null);
    }
}
