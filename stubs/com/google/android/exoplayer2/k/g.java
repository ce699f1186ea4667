// Stand-in for ExoPlayer 2.8's DataSource (obfuscated "k.g"), not served by any registry; its Factory opens the
// connection that the stand-in player reads a manifest from.
package com.google.android.exoplayer2.k;

import android.net.Uri;

import java.io.IOException;
import java.net.URLConnection;

public interface g {
    interface a_2 {
        /**
         * Takes a URI and gives a URLConnection; ExoPlayer's createDataSource takes nothing and
         * gives a DataSource.
         */
        URLConnection open(Uri uri) throws IOException;
    }
}
