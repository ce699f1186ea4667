package com.zenlarix.android.tv.cview.playback;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.player.AudioTrack;
import com.zenlarix.android.tv.cview.player.Dimensions;
import com.zenlarix.android.tv.cview.player.NamedItem;
import com.zenlarix.android.tv.cview.player.PlaybackObserver;
import com.zenlarix.android.tv.cview.player.Player;
import com.zenlarix.android.tv.cview.player.Selectable;

import java.util.List;

/**
 * Tracks the start of playback of a player and allows waiting for it.
 */
class PlaybackStartWaiter implements PlaybackObserver {
    private static final String TAG = PlaybackStartWaiter.class.toString();

    /** Player being waited-for */
    private Player player;

    /** Set once onStarted was reported */
    private boolean started = false;

    /** Set once an error was reported */
    private boolean failed = false;

    /** Set once the first frame was reported */
    private boolean ready = false;

    PlaybackStartWaiter(Player waitFor) {
        player = waitFor;
        waitFor.addListener(this);
    }

    public void onStarted() {
        synchronized (this) {
            started = true;
            this.notify();
        }
    }

    public synchronized void onError(ErrorCode error) {
        failed = true;
        this.notify();
    }

    public void onReleased() {

    }

    public void onBeginningOfStream() {

    }

    public void onEndOfStream() {

    }

    public void onBuffering() {

    }

    public void onAudioTracksChanged(List<AudioTrack> audioTracks, int event) {

    }

    public void onClosedCaptionsTracksChanged(List<Selectable> subtitlesListSelectable, int event) {

    }

    public void onSubtitleTracksChanged(List<NamedItem> subtitlesListNamedItem, int event) {

    }

    public void onVideoTracksChanged(List<Dimensions> listResolution, int event) {

    }

    @Override
    public synchronized void onFirstFrame() {
        ready = true;
    }

    @Override
    public void onReady(){}

    synchronized boolean hasFailed() {
        return failed;
    }

    synchronized boolean isReady() {
        return ready;
    }

    /** Wait for the player to have been started */
    void waitForStart() {
        synchronized (this) {
            // Either event already seen means the wait is skipped, so a notify that came before
            // the wait is not lost.
            if (started || failed) {
                // Nothing to wait for
            } else {
                // Wait for a notification from the listener callbacks
                try {
                    // A single wait with no loop, so a spurious wakeup returns early; an interrupt
                    // is logged and waiting stops too.
                    this.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "handle: waiting for starting playback interrupted " +
                            e.getMessage());
                }
            }
        }
        // No longer needed - unregister:
        player.removeListener(this);
    }
}
