package com.zenlarix.android.tv.cview.player;

import com.zenlarix.android.tv.cview.core.ErrorCode;

import java.util.List;

public interface PlaybackObserver {
    void onPrepared();

    void onPlaying();

    void onPaused();

    void onBuffering();

    void onStopped();

    void onError2();

    void onCompleted();

    void onMetadataChanged(List<ChannelMetadata> metadata, int index);

    void onSourceChanged(ErrorCode errorCode);

    void onTrackChanged(List<Selectable> selectables, int index);

    void onResolutionChanged(List<Dimensions> mResolutions, int currentIndex);

    void onSubtitleChanged(List<NamedItem> subtitleTracks, int index);
}
