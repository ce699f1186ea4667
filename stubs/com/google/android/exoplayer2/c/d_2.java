// Stand-in for ExoPlayer 2.8 (obfuscated names as the app uses them), not served by any registry: DecoderCounters.
package com.google.android.exoplayer2.c;

public final class d_2 {
}
