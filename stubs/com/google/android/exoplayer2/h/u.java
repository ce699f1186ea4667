// Stand-in for ExoPlayer 2.8's TrackGroup (obfuscated "h.u"), not served by any registry.
package com.google.android.exoplayer2.h;

import com.google.android.exoplayer2.n;

import java.util.List;

public final class u {
    public final int a;
    /** 1 audio, 2 video, 3 text. */
    public final int trackType;
    private final n[] formats;

    public u(int trackType, List<n> formats) {
        this.trackType = trackType;
        this.formats = formats.toArray(new n[0]);
        a = this.formats.length;
    }

    public n a(int index) {
        return formats[index];
    }
}
