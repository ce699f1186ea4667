/*
 * Value pairing a track group index with a track index inside that group, compared by value
 * through matches, where null stands for no track and two nulls match.
 */
package com.zenlarix.android.tv.cview.exoplayer;

class TrackIndex {

    private int groupIndex;
    private int trackIndex;

    TrackIndex(int groupIndex, int trackIndex) {
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
    }

    /**
     * Two nulls count as the same track; one null does not.
     */
    public static boolean matches(TrackIndex a, TrackIndex b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Both indexes must agree: 1/2 matches 1/2 but not 2/1 or 1/3.
        return a.getGroupIndex() == b.getGroupIndex() && a.getTrackIndex() == b.getTrackIndex();
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    @Override
    public String toString() {
        return "media track: " + groupIndex + '/' + trackIndex;
    }
}
