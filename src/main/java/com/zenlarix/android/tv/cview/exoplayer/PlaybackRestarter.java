package com.zenlarix.android.tv.cview.exoplayer;

/**
 * Restarts playback for PlaybackRetryManager, or reports that the retries ran out.
 */
public interface PlaybackRestarter {
    /**
     * positionMs is the position, in milliseconds, to resume from.
     */
    void restartPlayback(long positionMs);

    void onRestartAbandoned();
}
