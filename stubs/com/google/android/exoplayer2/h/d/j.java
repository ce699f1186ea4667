// Stand-in for ExoPlayer 2.8's HlsMediaSource (obfuscated "h.d.j") and its Factory, not served by any registry.
package com.google.android.exoplayer2.h.d;

import android.net.Uri;

import com.google.android.exoplayer2.k.g;

public final class j extends com.google.android.exoplayer2.h.n {
    private j(Uri uri, g.a_2 dataSourceFactory) {
        super(uri, 2, dataSourceFactory);
    }

    public static final class a_2 implements com.google.android.exoplayer2.h.a.c_2.d_2 {
        private final g.a_2 dataSourceFactory;

        public a_2(g.a_2 dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        @Override
        public com.google.android.exoplayer2.h.n b(Uri uri) {
            return new j(uri, dataSourceFactory);
        }
    }
}
