// Stand-in for ExoPlayer 2.8's DefaultBandwidthMeter (obfuscated "k.l"), not served by any registry: keeps the bitrate
// estimate it was built with, which the app saves and hands to the next player.
package com.google.android.exoplayer2.k;

import android.os.Handler;

public final class l {
    private final long estimate;

    private l(long estimate) {
        this.estimate = estimate;
    }

    /**
     * Fixed; ExoPlayer's estimate changes with each transfer.
     */
    public long a() {
        return estimate;
    }

    public static final class a_2 {
        private long initialEstimate = 1000000;

        public a_2 a(Handler handler, d_2.a_2 listener) {
            return this;
        }

        public a_2 a(long initialBitrateEstimate) {
            initialEstimate = initialBitrateEstimate;
            return this;
        }

        public l a() {
            return new l(initialEstimate);
        }
    }
}
