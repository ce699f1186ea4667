/*
 * Fans each PlaybackObserver event out to every registered observer, passing the same arguments to
 * each in registration order. Callers manage the list through add, remove and clear. If an
 * observer throws, the loop stops and the observers after it miss that event.
 */
package com.zenlarix.android.tv.cview.playback.dispatch;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.player.AudioTrack;
import com.zenlarix.android.tv.cview.player.Dimensions;
import com.zenlarix.android.tv.cview.player.NamedItem;
import com.zenlarix.android.tv.cview.player.PlaybackObserver;
import com.zenlarix.android.tv.cview.player.Selectable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CompositeListener implements PlaybackObserver {

    /**
     * Copy-on-write, so each loop walks a snapshot. An observer may add or remove observers,
     * itself included, during a callback without a ConcurrentModificationException, and the change
     * takes effect from the next event. Registration from other threads needs no extra lock.
     */
    private List<PlaybackObserver> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void onStarted() {
        for (PlaybackObserver listener : listeners) {
            listener.onStarted();
        }
    }

    @Override
    public void onBeginningOfStream() {
        for (PlaybackObserver listener : listeners) {
            listener.onBeginningOfStream();
        }
    }

    @Override
    public void onEndOfStream() {
        for (PlaybackObserver listener : listeners) {
            listener.onEndOfStream();
        }
    }

    @Override
    public void onFirstFrame() {
        for (PlaybackObserver listener : listeners) {
            listener.onFirstFrame();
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
    public void onBuffering() {
        for (PlaybackObserver listener : listeners) {
            listener.onBuffering();
        }
    }

    @Override
    public void onAudioTracksChanged(List<AudioTrack> tracks, int selectedTrackIndex) {
        for (PlaybackObserver listener : listeners) {
            listener.onAudioTracksChanged(tracks, selectedTrackIndex);
        }
    }

    @Override
    public void onVideoTracksChanged(List<Dimensions> tracks, int selectedTrackIndex) {
        for (PlaybackObserver listener : listeners) {
            listener.onVideoTracksChanged(tracks, selectedTrackIndex);
        }
    }

    @Override
    public void onClosedCaptionsTracksChanged(List<Selectable> tracks, int selectedTrackIndex) {
        for (PlaybackObserver listener : listeners) {
            listener.onClosedCaptionsTracksChanged(tracks, selectedTrackIndex);
        }
    }

    @Override
    public void onReady() {
        for (PlaybackObserver listener : listeners) {
            listener.onReady();
        }
    }

    @Override
    public void onSubtitleTracksChanged(List<NamedItem> subtitleTracks, int selectedTrackIndex) {
        for (PlaybackObserver listener : listeners) {
            listener.onSubtitleTracksChanged(subtitleTracks, selectedTrackIndex);
        }
    }

    /**
     * Duplicates are not rejected: an observer added twice gets every event twice, and one remove
     * call drops only one of the entries.
     */
    public void addListener(PlaybackObserver listener) {
        listeners.add(listener);
    }

    public void removeListener(PlaybackObserver listener) {
        listeners.remove(listener);
    }

    /**
     * MediaPlayerPlayback.release calls this after onReleased, so a released player notifies
     * nobody.
     */
    public void clearListeners() {
        listeners.clear();
    }
}
