// Stand-in for ExoPlayer 2.8's TrackSelectionArray (obfuscated "j.g"), not served by any registry.
package com.google.android.exoplayer2.j;

import java.util.Arrays;

public final class g {
    private final f[] selections;

    public g(f[] selections) {
        this.selections = selections;
    }

    public f a(int rendererIndex) {
        return selections[rendererIndex];
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof g && Arrays.equals(((g) obj).selections, selections);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(selections);
    }
}
