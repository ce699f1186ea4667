// Stand-in for ExoPlayer 2.8's DefaultDashChunkSource (obfuscated "h.c.g"), not served by any registry.
package com.google.android.exoplayer2.h.c;

public final class g {
    public static final class a_2 {
        public a_2(com.google.android.exoplayer2.k.g.a_2 dataSourceFactory) {
        }
    }
}
