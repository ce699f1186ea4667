/*
 * Only the width and height are visible through Dimensions; the group and track indexes are
 * package-private, for code in this package that selects the track.
 */
package com.zenlarix.android.tv.cview.exoplayer;

import com.zenlarix.android.tv.cview.player.Dimensions;

/**
 * A video track's resolution in pixels, with the group and track indexes that select it.
 */
final class VideoResolution implements Dimensions {

    private final int width;
    private final int height;
    private final int groupIndex;
    private final int trackIndex;

    VideoResolution(int width, int height, int groupIndex, int trackIndex) {
        this.width = width;
        this.height = height;
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    int getGroupIndex() {
        return groupIndex;
    }

    int getTrackIndex() {
        return trackIndex;
    }

    @Override
    public String toString() {
        // Prints only the size, such as 1280x720, so two tracks of equal size look the same here.
        return width + "x" + height;
    }
}
