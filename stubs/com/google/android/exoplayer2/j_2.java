// Stand-in for ExoPlayer 2.8 (obfuscated names as the app uses them), not served by any registry: ExoPlayerFactory.
package com.google.android.exoplayer2;

public final class j_2 {
    public static af a(g_2 renderers, com.google.android.exoplayer2.j.c_2 trackSelector, e_2 loadControl,
                       com.google.android.exoplayer2.d.g<com.google.android.exoplayer2.d.k> drmSessionManager) {
        // Renderers and loadControl are ignored; ExoPlayer builds from them.
        return new af(trackSelector, (com.google.android.exoplayer2.d.d_2<?>) drmSessionManager);
    }
}
