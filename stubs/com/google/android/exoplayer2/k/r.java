// Stand-in for ExoPlayer 2.8's HttpDataSource (obfuscated "k.r"), not served by any registry.
package com.google.android.exoplayer2.k;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface r {
    /** InvalidResponseCodeException: the HTTP status and the response headers. */
    final class e extends IOException {
        public final int c;
        public final Map<String, List<String>> d;

        public e(int responseCode, Map<String, List<String>> headers) {
            super("Response code: " + responseCode);
            c = responseCode;
            d = headers;
        }
    }
}
