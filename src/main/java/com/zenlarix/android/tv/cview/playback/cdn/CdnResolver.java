package com.zenlarix.android.tv.cview.playback.cdn;

import android.content.Context;

import com.google.android.exoplayer2.h.o;

public interface CdnResolver {

    /**
     * Invoked on the resolver's worker thread when resolution goes through it, otherwise on the
     * caller's thread.
     */
    interface UrlCallback {
        // May call back with null url if resolution has failed
        void onUrlResolved(String resolvedUrl);
    }

    o getEventListener();

    void getUrl(Context context, String url, UrlCallback callback);

    void release();
}
