// Stand-in for ExoPlayer 2.8's TrackGroupArray (obfuscated "h.v"), not served by any registry.
package com.google.android.exoplayer2.h;

import java.util.List;

public final class v {
    public final int b;
    private final u[] groups;

    public v(List<u> groups) {
        this.groups = groups.toArray(new u[0]);
        b = this.groups.length;
    }

    public u a(int index) {
        return groups[index];
    }
}
