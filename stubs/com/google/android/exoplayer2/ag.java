// Stand-in for ExoPlayer 2.8's Timeline (obfuscated "ag"), not served by any registry: one window
// over one period, as the stand-in player reads it from the manifest.
package com.google.android.exoplayer2;

public final class ag {
    private final long durationMs;
    private final long windowStartTimeMs;
    private final boolean dynamic;

    ag(long durationMs, long windowStartTimeMs, boolean dynamic) {
        this.durationMs = durationMs;
        this.windowStartTimeMs = windowStartTimeMs;
        this.dynamic = dynamic;
    }

    /**
     * Always one window and one period here; ExoPlayer's timelines can hold several.
     */
    public int b() {
        return 1;
    }

    public int c() {
        return 1;
    }

    public b_2 a(int windowIndex, b_2 window) {
        window.c = windowStartTimeMs;
        window.d = !dynamic || durationMs != af.TIME_UNSET;
        window.e = dynamic;
        window.durationMs = durationMs;
        return window;
    }

    public a_2 a(int periodIndex, a_2 period) {
        period.durationMs = durationMs;
        return period;
    }

    /** Window: start time (UTC ms, 0 if unknown), seekable, dynamic. */
    public static final class b_2 {
        public long c;
        public boolean d;
        public boolean e;
        long durationMs;

        public long c() {
            return durationMs;
        }

        /** The window's UTC start for a live stream, 0 otherwise. */
        public long d() {
            return e ? c : 0;
        }
    }

    /** Period. */
    public static final class a_2 {
        long durationMs;

        public long a() {
            return durationMs;
        }
    }
}
