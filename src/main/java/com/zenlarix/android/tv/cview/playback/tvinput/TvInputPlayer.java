/*
 * Plays broadcast channels through an Android TvView instead of the stream player. loadUrl only
 * stores an ocap locator. start() parses the locator's hex frequency and program and finds the
 * matching channel row through the content resolver. It then hides the regular player view on the
 * main thread, shows the TvView and tunes a fixed hardware input. TvView callbacks and release are
 * forwarded to every observer through one CompositeListener. Most other Player methods do nothing,
 * and the getters return fixed values: live, zero duration and position, and null for track lists
 * and settings.
 */
package com.zenlarix.android.tv.cview.playback.tvinput;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.tv.TvView;
import android.support.b.a.f;
import android.util.Log;
import android.view.View;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.core.MainThreadExecutor;
import com.zenlarix.android.tv.cview.player.CaptionSettings;
import com.zenlarix.android.tv.cview.player.AudioTrack;
import com.zenlarix.android.tv.cview.player.ContentType;
import com.zenlarix.android.tv.cview.player.Dimensions;
import com.zenlarix.android.tv.cview.player.NamedItem;
import com.zenlarix.android.tv.cview.player.PlaybackObserver;
import com.zenlarix.android.tv.cview.player.Player;
import com.zenlarix.android.tv.cview.player.PlayerOptions;
import com.zenlarix.android.tv.cview.player.Selectable;
import com.zenlarix.android.tv.cview.drm.license.LicenseCallback;
import com.zenlarix.android.tv.cview.playback.dispatch.CompositeListener;
import com.zenlarix.android.tv.cview.exoplayer.VideoVisibilityController;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TvInputPlayer implements Player {
    private final static String TAG = TvInputPlayer.class.toString();

    private TvView tvView;
    private Context context;
    /**
     * Fans each event out to the observers registered through addListener, until release clears
     * them.
     */
    private CompositeListener dispatcher = new CompositeListener();
    /**
     * Until loadUrl is called, this value does not match the pattern, so start() reports a play
     * failure.
     */
    private String locator = "";
    private Pattern ocapPattern = Pattern.compile("ocap://f=0x([0-9a-fA-F]*).0x([0-9a-fA-F]*)");

    public TvInputPlayer(Context context, TvView tvView) {
        this.context = context;
        this.tvView = tvView;
    }

    private Integer findSourceId() {

        Integer sourceId = null;

        if (locator == null) {
            return sourceId;
        }

        Matcher matcher = ocapPattern.matcher(locator);
        if (matcher.matches()) {
            // Hex groups: for example f=0x1F4 gives 500 and 0x10 gives 16; an empty group or one
            // too large for an int makes the locator malformed.
            int frequency;
            int program;
            try {
                frequency = Integer.parseInt(matcher.group(1), 16);
                program = Integer.parseInt(matcher.group(2), 16);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid ocap locator: '" + locator + "'");
                return null;
            }
            // The trailing comma keeps frequency 500 from matching a row that stores 5000.
            Pattern freqPattern = Pattern.compile("\"frequency\":" + frequency + ",");
            ContentResolver resolver = context.getContentResolver();
            String[] projection = {"_id", "internal_provider_data"};
            // program is an int, so the selection text holds only digits and an optional minus
            // sign.
            String selection = "service_id" + "=" + program;
            // try-with-resources closes the cursor on every path; a null cursor counts as no rows.
            try (Cursor cursor = resolver.query(f.b_2.a, projection, selection, null, null)) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Column 1 is internal_provider_data and column 0 is _id, following the
                        // projection's order.
                        Matcher m = freqPattern.matcher(cursor.getString(1));
                        if (m.find()) {
                            Log.d(TAG, "Found DVB source id: " + cursor.getInt(0));
                            return cursor.getInt(0);
                        }
                    }
                }
            } catch (SecurityException e) {
                // A denied query falls through to the not-found log and a null result.
                Log.e(TAG, "getSourceId: Error getting id, missing system permission? " + e.getMessage());
            }
            Log.e(TAG, "DVB source id not found, f=" + frequency + ", p=" + program);
            return null;
        } else {
            Log.e(TAG, "Invalid ocap locator: '" + locator + "'");
            return null;
        }
    }

    @Override
    public void prepare() {
        // no-op
    }

    @Override
    public void start(float speed, long playbackPosition) {
        // The lookup, including the content query, runs on the caller's thread; speed and position
        // are not used.
        Integer sourceId = findSourceId();
        if (sourceId == null) {
            Log.e(TAG, "Source id not found");
            // Reported at once on the caller's thread, and the views are left as they were.
            dispatcher.onError(ErrorCode.ERR_MAPPLAYER_PLAY_FAILED);
            return;
        }

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                // The regular player view is hidden so the TvView is the one on screen.
                VideoVisibilityController.getInstance().getPlayerView().setVisibility(View.INVISIBLE);
                tvView.setVisibility(View.VISIBLE);

                tvView.setCallback(new TvView.TvInputCallback() {
                    @Override
                    public void onVideoAvailable(String inputId) {
                        // Video becoming available is reported as ready, started and first frame,
                        // in that order.
                        dispatcher.onReady();
                        dispatcher.onStarted();
                        dispatcher.onFirstFrame();
                    }

                    @Override
                    public void onVideoUnavailable(String inputId, int reason) {
                        // Every unavailability reason is reported as the same play failure.
                        dispatcher.onError(ErrorCode.ERR_MAPPLAYER_PLAY_FAILED);
                    }
                });
                // Reset clears any earlier session and callback state before tuning.
                tvView.reset();
                // The input id is fixed, so only that one hardware TV input is used.
                tvView.tune("com.droidlogic.tvinput/.services.DTVInputService/HW11", f.a(sourceId.intValue()));

                VideoVisibilityController.getInstance().deactivateShutter();
            }
        });
    }

    @Override
    public void seekTo(long position) {
        // no-op
    }

    @Override
    public void setPlaybackBoundaries(long startPosition, long endPosition) {
        // no-op
    }

    @Override
    public void setVideoBounds(Rect position) {
        // no-op
    }

    @Override
    public void reportError(ErrorCode errorCode) {
        // no-op
    }

    @Override
    public void setDrmSystem(LicenseCallback drmSystem) {
        // no-op
    }

    @Override
    public void setContentType(ContentType contentType) {
        // no-op
    }

    @Override
    public void addListener(PlaybackObserver listener) {
        dispatcher.addListener(listener);
    }

    @Override
    public void setOptions(PlayerOptions options) {
        // no-op
    }

    @Override
    public void setCaptionSettings(CaptionSettings settings) {
        // no-op
    }

    @Override
    public void setSpeed(Float speed) {
        // no-op
    }

    /**
     * Only stores the locator; the lookup happens on start().
     */
    @Override
    public void loadUrl(String url, ContentType contentType) {
        locator = url;
    }

    @Override
    public void setAudioMuted(boolean muted) {
        // no-op
    }

    @Override
    public boolean setAudioTrack(AudioTrack track) {
        // no-op
        return false;
    }

    @Override
    public boolean setClosedCaptionsTrack(Selectable track) {
        // no-op
        return false;
    }

    @Override
    public boolean setSubtitleTrack(NamedItem track) {
        // no-op
        return false;
    }

    @Override
    public boolean setResolution(Dimensions resolution) {
        // no-op
        return false;
    }

    @Override
    public String getSourceUrl() {
        return locator;
    }

    @Override
    public void removeListener(PlaybackObserver listener) {
        dispatcher.removeListener(listener);
    }

    @Override
    public void start() {
        // The default speed and position are passed through, and start ignores both.
        start(1.0f, 0L);
    }

    @Override
    public void release() {
        // Listeners are cleared after stopPlayback has notified them with onReleased.
        stopPlayback();
        dispatcher.clearListeners();
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public long getPosition() {
        return 0;
    }

    @Override
    public boolean isLive() {
        // Always true, so YouboraAnalytics reports a duration of 0 for this player.
        return true;
    }

    @Override
    public CaptionSettings getCaptionSettings() {
        return null;
    }

    @Override
    public List<AudioTrack> getAudioTracks() {
        return null;
    }

    @Override
    public List<NamedItem> getSubtitleTracks() {
        return null;
    }

    @Override
    public List<Selectable> getClosedCaptionsTracks() {
        return null;
    }

    @Override
    public List<Dimensions> getResolutions() {
        return null;
    }

    @Override
    public LicenseCallback getDrmSystem() {
        return  null;
    }

    @Override
    public long getLiveStartPosition() {
        return 0;
    }

    /**
     * The view is reset on the main thread later, but onReleased is sent right away on the caller's
     * thread.
     */
    public void stopPlayback() {
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                tvView.setVisibility(View.INVISIBLE);
                tvView.reset();
            }
        });
        dispatcher.onReleased();
    }
}
