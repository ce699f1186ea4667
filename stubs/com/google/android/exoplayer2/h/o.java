// Stand-in for ExoPlayer 2.8's MediaSourceEventListener (obfuscated "h.o"), not served by any registry.
package com.google.android.exoplayer2.h;

import java.io.IOException;

public interface o {
    void a(int windowIndex, n.a_2 mediaPeriodId);

    void b(int windowIndex, n.a_2 mediaPeriodId);

    void c(int windowIndex, n.a_2 mediaPeriodId);

    void a(int windowIndex, n.a_2 mediaPeriodId, b_2 loadEventInfo, c_2 mediaLoadData);

    void b(int windowIndex, n.a_2 mediaPeriodId, b_2 loadEventInfo, c_2 mediaLoadData);

    void c(int windowIndex, n.a_2 mediaPeriodId, b_2 loadEventInfo, c_2 mediaLoadData);

    void a(int windowIndex, n.a_2 mediaPeriodId, b_2 loadEventInfo, c_2 mediaLoadData, IOException error, boolean wasCanceled);

    void a(int windowIndex, n.a_2 mediaPeriodId, c_2 mediaLoadData);

    void b(int windowIndex, n.a_2 mediaPeriodId, c_2 mediaLoadData);

    /** LoadEventInfo: data spec (its URI in a), elapsed real time, load duration, bytes loaded. */
    final class b_2 {
        public final DataSpec a;
        public final long b;
        public final long c;
        public final long d;

        /**
         * Takes a URI and wraps it in a DataSpec itself, where ExoPlayer's LoadEventInfo takes a
         * ready DataSpec.
         */
        public b_2(android.net.Uri uri, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
            a = new DataSpec(uri);
            b = elapsedRealtimeMs;
            c = loadDurationMs;
            d = bytesLoaded;
        }
    }

    /**
     * Holds only the URI, unlike ExoPlayer's DataSpec, which also carries position, length, key
     * and flags.
     */
    final class DataSpec {
        public final android.net.Uri a;

        DataSpec(android.net.Uri uri) {
            a = uri;
        }
    }

    /** MediaLoadData: data type, track type, format, selection reason, selection data, media times. */
    final class c_2 {
        public final int a;
        public final int b;
        public final com.google.android.exoplayer2.n c;
        public final int d;
        public final Object e;
        public final long f;
        public final long g;

        public c_2(int dataType, int trackType, com.google.android.exoplayer2.n format, int reason, Object data, long startMs, long endMs) {
            a = dataType;
            b = trackType;
            c = format;
            d = reason;
            e = data;
            f = startMs;
            g = endMs;
        }
    }
}
