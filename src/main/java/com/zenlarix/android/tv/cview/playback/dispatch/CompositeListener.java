package com.zenlarix.android.tv.cview.playback.dispatch;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.player.ChannelMetadata;
import com.zenlarix.android.tv.cview.player.Dimensions;
import com.zenlarix.android.tv.cview.player.NamedItem;
import com.zenlarix.android.tv.cview.player.PlaybackObserver;
import com.zenlarix.android.tv.cview.player.Selectable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans every PlaybackObserver event out to the registered listeners in registration order; a
 * listener that throws stops delivery to those after it.
 */
public class CompositeListener implements PlaybackObserver {

    /**
     * CopyOnWriteArrayList lets each dispatch loop iterate a snapshot, so an observer may add or
     * remove listeners, or clear them, from inside a callback without a
     * ConcurrentModificationException; the removal only takes effect on the next event.
     */
    private List<PlaybackObserver> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void onPrepared() {
        for (PlaybackObserver listener : listeners) {
            listener.onPrepared();
        }
    }

    @Override
    public void onPaused() {
        for (PlaybackObserver listener : listeners) {
            listener.onPaused();
        }
    }

    @Override
    public void onStopped() {
        for (PlaybackObserver listener : listeners) {
            listener.onStopped();
        }
    }

    @Override
    public void onBuffering() {
        for (PlaybackObserver listener : listeners) {
            listener.onBuffering();
        }
    }

    @Override
    public void onError(ErrorCode code) {
        for (PlaybackObserver listener : listeners) {
            listener.onError(code);
        }
    }

    @Override
    public void onReleased() {
        for (PlaybackObserver listener : listeners) {
            listener.onReleased();
        }
    }

    @Override
    public void onCompleted() {
        for (PlaybackObserver listener : listeners) {
            listener.onCompleted();
        }
    }

    @Override
    public void onMetadataChanged(List<ChannelMetadata> tracks, int selectedTrackIndex) {
        for (PlaybackObserver listener : listeners) {
            listener.onMetadataChanged(tracks, selectedTrackIndex);
        }
    }

    @Override
    public void onResolutionChanged(List<Dimensions> tracks, int selectedTrackIndex) {
        for (PlaybackObserver listener : listeners) {
            listener.onResolutionChanged(tracks, selectedTrackIndex);
        }
    }

    @Override
    public void onTrackChanged(List<Selectable> tracks, int selectedTrackIndex) {
        for (PlaybackObserver listener : listeners) {
            listener.onTrackChanged(tracks, selectedTrackIndex);
        }
    }

    @Override
    public void onPlaying() {
        for (PlaybackObserver listener : listeners) {
            listener.onPlaying();
        }
    }

    @Override
    public void onSubtitleChanged(List<NamedItem> subtitleTracks, int selectedTrackIndex) {
        for (PlaybackObserver listener : listeners) {
            listener.onSubtitleChanged(subtitleTracks, selectedTrackIndex);
        }
    }

    /**
     * Duplicates are not filtered, so the same observer added twice receives every event twice.
     */
    public void addListener(PlaybackObserver listener) {
        listeners.add(listener);
    }

    /**
     * Removes only the first matching entry, by equals.
     */
    public void removeListener(PlaybackObserver listener) {
        listeners.remove(listener);
    }

    /**
     * Called after onReleased is dispatched, so observers still receive the release event before
     * they are dropped.
     */
    public void clearListeners() {
        listeners.clear();
    }
}
