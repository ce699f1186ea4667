// Stand-in for ExoPlayer 2.8's BandwidthMeter (obfuscated "k.d_2"), not served by any registry.
package com.google.android.exoplayer2.k;

public interface d_2 {
    interface a_2 {
        void b(int elapsedMs, long bytes, long bitrate);
    }
}
