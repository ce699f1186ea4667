// Stand-in for ExoPlayer 2.8's VideoRendererEventListener (obfuscated "m.h"), not served by any registry.
package com.google.android.exoplayer2.m;

import android.view.Surface;

public interface h {
    void a(com.google.android.exoplayer2.c.d_2 counters);

    void a(String decoderName, long initializedTimestampMs, long initializationDurationMs);

    void a(com.google.android.exoplayer2.n format);

    void a(int droppedFrames, long elapsedMs);

    void a(int width, int height, int rotationDegrees, float pixelRatio);

    void a(Surface surface);

    void b(com.google.android.exoplayer2.c.d_2 counters);
}
