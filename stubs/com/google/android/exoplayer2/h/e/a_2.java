// Stand-in for ExoPlayer 2.8's DefaultSsChunkSource (obfuscated "h.e.a_2"), not served by any registry.
package com.google.android.exoplayer2.h.e;

public final class a_2 {
    public static final class a_3 {
        public a_3(com.google.android.exoplayer2.k.g.a_2 dataSourceFactory) {
        }
    }
}
