// Stand-in for ExoPlayer 2.8's upstream.DefaultHttpDataSourceFactory, not served by any registry:
// holds the user agent and timeouts that HttpMediaDrmCallback uses.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory {
    public final String userAgent;
    public final int connectTimeoutMillis;
    public final int readTimeoutMillis;

    public DefaultHttpDataSourceFactory(String userAgent, com.google.android.exoplayer2.k.l listener,
                                        int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        // Drops listener and redirect flag, unlike ExoPlayer.
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }
}
