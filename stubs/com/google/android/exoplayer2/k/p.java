// Stand-in for ExoPlayer 2.8's DefaultHttpDataSourceFactory (obfuscated "k.p"), not served by any registry.
package com.google.android.exoplayer2.k;

import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public final class p implements g.a_2 {
    private final String userAgent;

    /**
     * This stub ignores the listener, unlike ExoPlayer, which reports its HTTP transfers to it.
     */
    public p(String userAgent, l listener) {
        this.userAgent = userAgent;
    }

    @Override
    public URLConnection open(Uri uri) throws IOException {
        URLConnection connection = new URL(uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        return connection;
    }
}
