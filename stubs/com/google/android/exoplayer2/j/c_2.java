// Stand-in for ExoPlayer 2.8's DefaultTrackSelector (obfuscated "j.c_2"), not served by any registry: selects
// per renderer the override if one is set, else the first video group (adaptive, all tracks), the
// first audio track and no text; a disabled renderer gets nothing. New parameters make the player
// select again.
package com.google.android.exoplayer2.j;

import com.google.android.exoplayer2.h.u;
import com.google.android.exoplayer2.h.v;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class c_2 extends com.google.android.exoplayer2.j.e {
    private d_2 parameters = new d_2();
    private Runnable invalidationListener;

    public c_2(com.google.android.exoplayer2.j.a_2.a_3 adaptiveTrackSelectionFactory) {
    }

    public d_2 b() {
        return new d_2(parameters);
    }

    /**
     * This always reselects, even when nothing changed; ExoPlayer skips equal parameters.
     */
    public void a(d_2 newParameters) {
        parameters = new d_2(newParameters);
        if (invalidationListener != null) {
            invalidationListener.run();
        }
    }

    /** Called by the player: maps the groups to renderers and selects tracks. */
    public g select(v[] rendererTrackGroups, Runnable invalidationListener) {
        this.invalidationListener = invalidationListener;
        mappedTrackInfo = new com.google.android.exoplayer2.j.e.a_2(rendererTrackGroups);
        f[] selections = new f[rendererTrackGroups.length];
        for (int renderer = 0; renderer < rendererTrackGroups.length; renderer++) {
            v groups = rendererTrackGroups[renderer];
            if (parameters.disabled.contains(renderer) || groups.b == 0) {
                continue;
            }
            if (parameters.overrides.containsKey(renderer)) {
                e override = parameters.overrides.get(renderer);
                if (override != null && override.groupIndex < groups.b) {
                    selections[renderer] = new f(groups.a(override.groupIndex), override.tracks);
                }
                continue;
            }
            u first = groups.a(0);
            if (first.trackType == 2) {
                int[] all = new int[first.a];
                for (int i = 0; i < all.length; i++) {
                    all[i] = i;
                }
                selections[renderer] = new f(first, all);
            } else if (first.trackType == 1) {
                selections[renderer] = new f(first, new int[]{0});
            }
        }
        return new g(selections);
    }

    /** ParametersBuilder: selection overrides and disabled renderers. */
    public static final class d_2 {
        private final Map<Integer, e> overrides = new HashMap<>();
        private final Set<Integer> disabled = new HashSet<>();

        d_2() {
        }

        d_2(d_2 other) {
            overrides.putAll(other.overrides);
            disabled.addAll(other.disabled);
        }

        public d_2 a() {
            overrides.clear();
            return this;
        }

        /**
         * groups is ignored, so the override applies to any groups on this renderer, unlike
         * ExoPlayer.
         */
        public d_2 a(int rendererIndex, v groups, e override) {
            overrides.put(rendererIndex, override);
            return this;
        }

        public d_2 a(int rendererIndex, boolean disable) {
            if (disable) {
                disabled.add(rendererIndex);
            } else {
                disabled.remove(rendererIndex);
            }
            return this;
        }
    }

    /** SelectionOverride: a group and its selected tracks. */
    public static final class e {
        final int groupIndex;
        final int[] tracks;

        public e(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }
}
