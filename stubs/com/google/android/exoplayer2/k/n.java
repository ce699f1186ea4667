// Stand-in for ExoPlayer 2.8's DefaultDataSourceFactory (obfuscated "k.n"), not served by any registry: http(s)
// through the given HTTP factory, other schemes (file://) through URLConnection.
package com.google.android.exoplayer2.k;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public final class n implements g.a_2 {
    private final g.a_2 httpFactory;

    public n(Context context, l bandwidthMeter, g.a_2 httpFactory) {
        this.httpFactory = httpFactory;
    }

    @Override
    public URLConnection open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return httpFactory.open(uri);
        }
        // content: URIs throw here; ExoPlayer reads them.
        return new URL(uri.toString()).openConnection();
    }
}
