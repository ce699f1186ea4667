// Stand-in for ExoPlayer 2.8's MappingTrackSelector (obfuscated "j.e"), not served by any registry: holds the
// track groups mapped to each renderer (0 video, 1 audio, 2 text).
package com.google.android.exoplayer2.j;

import com.google.android.exoplayer2.h.v;

public abstract class e {
    protected a_2 mappedTrackInfo;

    public a_2 c() {
        return mappedTrackInfo;
    }

    public static final class a_2 {
        private final v[] rendererTrackGroups;

        public a_2(v[] rendererTrackGroups) {
            this.rendererTrackGroups = rendererTrackGroups;
        }

        public int a() {
            return rendererTrackGroups.length;
        }

        public v b(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }
    }
}
