// Stand-in for ExoPlayer 2.8 (obfuscated names as the app uses them), not served by any registry: ExoPlaybackException (type 0 source, 1 renderer, 2 unexpected).
package com.google.android.exoplayer2;

import java.io.IOException;

public final class h_2 extends Exception {
    public final int a;

    public h_2(int type, Exception cause) {
        super(cause);
        a = type;
    }

    /**
     * No type check, unlike ExoPlayer.
     */
    public IOException a() {
        return (IOException) getCause();
    }

    public Exception b() {
        return (Exception) getCause();
    }

    public RuntimeException c() {
        return (RuntimeException) getCause();
    }
}
