/*
 * Holds the video resolutions offered by one renderer's track groups, plus an index into that list
 * for the chosen one. buildResolutions fills the list from the mapped track info.
 * setSelectedResolution and findResolution then match entries by width and height.
 * getSelectedIndex returns -1 until a match is selected, and again after null is passed.
 */
package com.zenlarix.android.tv.cview.exoplayer;

import android.util.Log;

import com.google.android.exoplayer2.h.u;
import com.google.android.exoplayer2.h.v;
import com.zenlarix.android.tv.cview.player.Dimensions;

import java.util.ArrayList;

/**
 * Used to keep track of different possible video resolutions and the one used currently.
 */
final class VideoResolutionTracker {

    private static final String TAG = VideoResolutionTracker.class.toString();

    private ArrayList<VideoResolution> resolutions;
    /**
     * Index into resolutions, or -1 for none; buildResolutions does not change it.
     */
    private int selectedIndex;

    VideoResolutionTracker() {
        resolutions = new ArrayList<>();
        selectedIndex = -1;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Returns the first entry whose width and height are both equal to the given dimensions, or
     * null if none matches.
     */
    public VideoResolution findResolution(Dimensions dimensions) {
        VideoResolution result = null;
        for (VideoResolution resolution : resolutions) {
            if (resolution.getHeight() == dimensions.getHeight()
                    && resolution.getWidth() == dimensions.getWidth()) {
                result = resolution;
                break;
            }
        }
        return result;
    }

    /**
     * A renderer index of -1 leaves the existing list untouched. Otherwise the list is cleared and
     * rebuilt from every track of every group. Each entry records its group index and track index.
     */
    public void buildResolutions(int rendererIndex, com.google.android.exoplayer2.j.e.a_2 mappedTrackInfo) {
        if (rendererIndex != -1) {
            resolutions.clear();
            v trackGroups = mappedTrackInfo.b(rendererIndex);
            for (int groupIndex = 0; groupIndex < trackGroups.b; groupIndex++) {
                u trackGroup = trackGroups.a(groupIndex);
                for (int trackIndex = 0; trackIndex < trackGroup.a; trackIndex++) {
                    com.google.android.exoplayer2.n format = trackGroup.a(trackIndex);
                    // -1 means the height is not known
                    if (format.l != -1) {
                        Log.d(TAG,
                                "buildAvailableVideoResolutions(): height= " + Integer.toString(format.l)
                                 + " groupIndex:"  + groupIndex + " trackIndex: " + trackIndex);
                        resolutions.add(new VideoResolution(format.k, format.l, groupIndex, trackIndex));
                    }
                }
            }
        } else {
            Log.e(TAG, "Video renderer not found!");
        }
    }

    public void setSelectedResolution(VideoResolution resolution) {
        if (resolution == null) {
            selectedIndex = -1;
            return;
        }
        // When sizes are duplicated, the first match wins. A resolution with no match leaves
        // selectedIndex as it was.
        for (int i = 0; i < resolutions.size(); i++) {
            VideoResolution vr = resolutions.get(i);
            if (vr.getHeight() == resolution.getHeight() && vr.getWidth() == resolution.getWidth()) {
                selectedIndex = i;
                break;
            }
        }
    }

    /**
     * Returns the live list, not a copy, so any change the caller makes alters this tracker's
     * state.
     */
    public ArrayList<VideoResolution> getResolutions() {
        return resolutions;
    }
}
