// Stand-in for ExoPlayer 2.8 (obfuscated names as the app uses them), not served by any registry: DrmSession.DrmSessionException.
package com.google.android.exoplayer2.d.f;

public final class a_2 extends Exception {
    public a_2(Throwable cause) {
        super(cause);
    }
}
