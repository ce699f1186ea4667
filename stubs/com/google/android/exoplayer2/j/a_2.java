// Stand-in for ExoPlayer 2.8's AdaptiveTrackSelection (obfuscated "j.a_2"), not served by any registry.
package com.google.android.exoplayer2.j;

public final class a_2 {
    public static final class a_3 {
        public a_3(com.google.android.exoplayer2.k.l bandwidthMeter, int minDurationForQualityIncreaseMs,
                   int maxDurationForQualityDecreaseMs, int minDurationToRetainAfterDiscardMs, float bandwidthFraction) {
        }
    }
}
