// Stand-in for ExoPlayer 2.8's AdsMediaSource (obfuscated "h.a.c_2"), not served by any registry; only its
// MediaSourceFactory interface is used.
package com.google.android.exoplayer2.h.a;

import android.net.Uri;

public final class c_2 {
    public interface d_2 {
        com.google.android.exoplayer2.h.n b(Uri uri);
    }
}
