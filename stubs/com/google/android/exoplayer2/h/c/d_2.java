// Stand-in for ExoPlayer 2.8's DashMediaSource (obfuscated "h.c.d_2") and its Factory, not served by any registry.
package com.google.android.exoplayer2.h.c;

import android.net.Uri;

import com.google.android.exoplayer2.k.g;

public final class d_2 extends com.google.android.exoplayer2.h.n {
    private d_2(Uri uri, g.a_2 dataSourceFactory) {
        super(uri, 0, dataSourceFactory);
    }

    public static final class c_2 implements com.google.android.exoplayer2.h.a.c_2.d_2 {
        private final g.a_2 manifestDataSourceFactory;

        /**
         * Ignores the chunk source factory, which ExoPlayer's factory uses to load media segments.
         */
        public c_2(com.google.android.exoplayer2.h.c.g.a_2 chunkSourceFactory, g.a_2 manifestDataSourceFactory) {
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        @Override
        public com.google.android.exoplayer2.h.n b(Uri uri) {
            return new d_2(uri, manifestDataSourceFactory);
        }
    }
}
