// Stand-in for ExoPlayer 2.8's MediaSource (obfuscated "h.n"), not served by any registry: the stream's URI,
// its type (0 DASH, 1 SmoothStreaming, 2 HLS, 3 other), how to open it, and its event listener.
package com.google.android.exoplayer2.h;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.k.g;

public abstract class n {
    public final Uri uri;
    public final int type;
    public final g.a_2 dataSourceFactory;
    public Handler eventHandler;
    public o eventListener;

    protected n(Uri uri, int type, g.a_2 dataSourceFactory) {
        this.uri = uri;
        this.type = type;
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * This replaces the listener; ExoPlayer's sources keep several.
     */
    public void a(Handler handler, o listener) {
        eventHandler = handler;
        eventListener = listener;
    }

    /** MediaPeriodId. */
    public static final class a_2 {
    }
}
