// Stand-in for ExoPlayer 2.8's DashManifest (obfuscated "h.c.a.b_2"), not served by any registry: d = dynamic.
package com.google.android.exoplayer2.h.c.a;

public final class b_2 {
    public final boolean d;

    public b_2(boolean dynamic) {
        d = dynamic;
    }
}
