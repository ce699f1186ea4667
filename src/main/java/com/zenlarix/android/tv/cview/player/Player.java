package com.zenlarix.android.tv.cview.player;

import android.graphics.Rect;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.drm.license.LicenseCallback;

import java.util.List;

/**
 * Interface for playback classes
 */
public interface Player {
    /**
     * Called once by the factory before the player is wrapped.
     */
    void prepare();

    List<AudioTrack> getAudioTracks();

    void start(float speed, long position);

    void setPlaybackBoundaries(long start, long end);

    void setVideoBounds(Rect bounds);

    // Playback commands
    void seekTo(long millis);

    /**
     * Current playback position in milliseconds.
     */
    long getPosition();

    long getDuration();

    boolean isLive();

    void setAudioMuted(boolean muted);

    boolean setAudioTrack(AudioTrack track);

    boolean setClosedCaptionsTrack(Selectable track);

    /**
     * Returns whether the subtitle track was set.
     */
    boolean setSubtitleTrack(NamedItem track);

    boolean setResolution(Dimensions resolution);

    String getSourceUrl();
    void removeListener(PlaybackObserver listener);

    /**
     * Starts the playback at rate 1.0 from position 0
     */
    void start();

    void release();

    void loadUrl(String url, ContentType type);

    /**
     * Error code to report through playback observers.
     */
    void reportError(ErrorCode errorCode);

    void setDrmSystem(LicenseCallback callback);

    LicenseCallback getDrmSystem();

    /**
     * Set the type of the content to play
     */
    void setContentType(ContentType contentType);

    /**
     * Add a listener that will be notified of playback events
     */
    void addListener(PlaybackObserver listener);

    /**
     * Set the options for this player
     */
    void setOptions(PlayerOptions options);

    List<Selectable> getClosedCaptionsTracks();
    List<NamedItem> getSubtitleTracks();
    List<Dimensions> getResolutions();
    long getLiveStartPosition();

    /**
     * Sets the caption settings used for subtitles.
     */
    void setCaptionSettings(CaptionSettings settings);
    CaptionSettings getCaptionSettings();

    /**
     * Boxed value, so null can be passed through to the wrapped player.
     */
    void setSpeed(Float speed);
}
