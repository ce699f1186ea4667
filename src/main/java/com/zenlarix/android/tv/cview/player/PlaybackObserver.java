/*
 * Callbacks a player sends to listeners registered with addListener. They report lifecycle and
 * stream events, ready and buffering states, and errors. They also report changes to the audio,
 * caption, video and subtitle track lists, each paired with an index.
 */
package com.zenlarix.android.tv.cview.player;

import com.zenlarix.android.tv.cview.core.ErrorCode;

import java.util.List;

public interface PlaybackObserver {
    void onStarted();

    void onReleased();

    void onBeginningOfStream();

    void onFirstFrame();

    void onEndOfStream();

    void onReady();

    void onBuffering();

    void onAudioTracksChanged(List<AudioTrack> tracks, int index);

    void onError(ErrorCode errorCode);

    void onClosedCaptionsTracksChanged(List<Selectable> selectables, int index);

    void onVideoTracksChanged(List<Dimensions> resolutions, int currentIndex);

    void onSubtitleTracksChanged(List<NamedItem> subtitleTracks, int index);
}
