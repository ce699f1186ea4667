// Stand-in for ExoPlayer 2.8's TrackSelection (obfuscated "j.f"), not served by any registry.
package com.google.android.exoplayer2.j;

import com.google.android.exoplayer2.h.u;

public final class f {
    private final u group;
    private final int[] tracks;

    public f(u group, int[] tracks) {
        this.group = group;
        this.tracks = tracks;
    }

    public u f() {
        return group;
    }

    /** Index of the group's track in this selection, or -1. */
    public int c(int trackIndex) {
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] == trackIndex) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof f && ((f) obj).group == group && java.util.Arrays.equals(((f) obj).tracks, tracks);
    }

    @Override
    public int hashCode() {
        // Ignores the group, unlike ExoPlayer's, which mixes in its identity hash.
        return java.util.Arrays.hashCode(tracks);
    }
}
