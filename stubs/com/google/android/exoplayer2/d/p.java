// Stand-in for ExoPlayer 2.8 (obfuscated names as the app uses them), not served by any registry: UnsupportedDrmException.
package com.google.android.exoplayer2.d;

public final class p extends Exception {
    public p(String message) {
        super(message);
    }
}
