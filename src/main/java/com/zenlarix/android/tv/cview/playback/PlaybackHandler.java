/*
 * Applies one playback request to the player in the named window: it stops the stream, or finds or
 * creates a player and applies the optional settings in turn. handlePlayback drives this,
 * createPlayer builds, configures and starts a new stream, and PlaybackParameters carries the
 * request. The window's player lives in PlayerManager, which the handler reads, replaces and
 * destroys. A newly started stream is announced with a TuneEvent over SSE.
 */
package com.zenlarix.android.tv.cview.playback;

import android.graphics.Rect;
import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.player.ContentType;
import com.zenlarix.android.tv.cview.player.Player;
import com.zenlarix.android.tv.cview.player.PlayerOptions;
import com.zenlarix.android.tv.cview.exoplayer.VideoVisibilityController;
import com.zenlarix.android.tv.cview.message.event.TuneEvent;
import com.zenlarix.android.tv.cview.sse.SseManager;
import com.zenlarix.android.tv.cview.stream.type.MetadataKey;
import com.zenlarix.android.tv.cview.util.Defaults;

import java.util.Map;

import org.json.JSONException;

public class PlaybackHandler {
    private static final String TAG = PlaybackHandler.class.toString();

    /**
     * Early returns are ERR_NOT_SUPPORTED for an unknown window, ERR_MAPPLAYER_PLAYER_NOT_FOUND
     * when a new player cannot be created or started, and ERR_BAD_PARAM when settings arrive with
     * no player; otherwise ERR_OK.
     */
    public ErrorCode handlePlayback(PlayerManager playerManager, PlaybackParameters parameters) {
        Log.d(TAG, "handle: PlaybackParameters: " + parameters);

        PlayerManager.PlayerType type = PlayerManager.PlayerType.fromName(parameters.windowType);

        if (type == null) {
            Log.e(TAG, "Unsupported window type: " +  parameters.windowType);

            return ErrorCode.ERR_NOT_SUPPORTED;
        }

        Player player = playerManager.getCurrentPlayer(type);

        // A stop destroys the window's stream even when no player is found, and reports success
        // either way.
        if (parameters.isStopRequest()) {
            if (player != null) {
                Log.d(TAG, "handle: Stopping player for url: " + player.getSourceUrl());
            } else {
                Log.d(TAG, "handle: There is no player, therefore no playback to stop.");
            }
            playerManager.destroyCurrentStream(type);
            return ErrorCode.ERR_OK;
        }

        // Set only when this call made the player; it keeps DRM headers from being applied a
        // second time and limits the TuneEvent to new streams.
        boolean created = false;

        // check if we already have a player
        if (parameters.hasUrl()) {
            String url = parameters.url;

            if (player != null) {
                String currentUrl = player.getSourceUrl();

                // The same URL keeps the running player, so a repeated request only updates its
                // settings.
                if (!currentUrl.equals(url)) {
                    // we have different player
                    Log.d(TAG, "handle: Switch player from: " + currentUrl + " to: " + url);

                    playerManager.destroyCurrentStream(type);

                    player = null;
                }
            }

            // no player so far, lets try creating one
            if (player == null) {
                Log.d(TAG, "handle: Starting playback for url: " + url);

                player = createPlayer(playerManager, parameters, type, url);

                if (player != null) {
                    // A new player starts unmuted; the mute and perceivability handling below may
                    // change that.
                    player.setAudioMuted(false);

                    // reset mute
                    VideoVisibilityController.getInstance().muteVideo(false);

                    created = true;
                } else {
                    Log.e(TAG, "handle: Failed to create a player");
                    return ErrorCode.ERR_MAPPLAYER_PLAYER_NOT_FOUND;
                }
            }
        }

        // Reached when the request has settings but no usable url and the window has no player,
        // for example a rect alone.
        if (player == null) {
            Log.w(TAG, "handle: some parameters provided but we have no player");
            return ErrorCode.ERR_BAD_PARAM;
        }

        // contentType is applied on every call, including just after createStream has received it.
        if (parameters.contentType != null) {
            Log.d(TAG, "handle: Applying contentType: " + parameters.contentType);
            player.setContentType(parameters.contentType);
        }

        if (parameters.rect != null) {
            Log.d(TAG, "handle: Applying window rect: " + parameters.rect);
            player.setVideoBounds(parameters.rect);
        }

        // Passes !perceivable to muteVideo, so perceivable false overrides the reset made for a
        // new player.
        if (parameters.perceivable != null) {
            Log.d(TAG, "handle: Applying perceivability: " + parameters.perceivable);
            VideoVisibilityController.getInstance().muteVideo(!parameters.perceivable);
        }

        if (parameters.muted != null || parameters.perceivable != null) {
            Log.d(TAG, "handle: Applying mute: " + parameters.muted + ", perceivable: " + parameters.perceivable);

            // Audio is muted when either flag asks for it, with a missing muted read as false and
            // a missing perceivable as true: muted null with perceivable false gives true, muted
            // false with perceivable true gives false.
            boolean muted = parameters.muted == null ? false : parameters.muted;
            boolean perceivable = parameters.perceivable == null ? true : parameters.perceivable;

            player.setAudioMuted(muted || !perceivable);
        }

        if (parameters.rate != null) {
            Log.d(TAG, "handle: Applying rate: " + parameters.rate);
            player.setSpeed(parameters.rate);
        }

        if (parameters.skip != null) {
            // skip is a relative offset: position 10000 with skip -3000 seeks to 7000, and the sum
            // is passed to seekTo as is.
            long position = player.getPosition();
            long newPosition = position + parameters.skip;

            Log.d(TAG, "handle: changing position from " + position + " to " + newPosition + " (" + parameters.skip + ")");
            player.seekTo(newPosition);
        }

        // This seek runs after the skip, so with both given the absolute position wins; a new
        // player started at this position is sought there again.
        if (parameters.playPosition != null) {
            Log.d(TAG, "handle: Applying start position: " + parameters.playPosition);
            player.seekTo(parameters.playPosition);
        }

        if (parameters.boundaryStart != null || parameters.boundaryEnd != null) {
            Log.d(TAG, "handle: Applying position boundaris: " + parameters.boundaryStart + " - " + parameters.boundaryEnd);
            // A missing boundary is sent as 0: start 5000 with no end gives (5000, 0).
            player.setPlaybackBoundaries(
                    Defaults.firstNonNull(parameters.boundaryStart, 0L),
                    Defaults.firstNonNull(parameters.boundaryEnd, 0L)
            );
        }

        // updating the headers
        if (!created) {
            // A new player received these in createPlayer before starting, so only an existing
            // player gets them here.
            if (parameters.playerHeaders != null) {
                player.getDrmSystem().setHeaders(parameters.playerHeaders);
            }

            if (parameters.playerConfig != null) {
                player.getDrmSystem().setProperties(parameters.playerConfig);
            }
        }

        if (created) {
            try {
                // The stream id is read from PlayerManager, not the player; a failure to build the
                // event is only logged and the call still returns ERR_OK.
                SseManager.getInstance().sendMessage(new TuneEvent(type.getName(), player.getSourceUrl(), playerManager.getCurrentStreamId(), TuneEvent.TuneStatus.SUCCESS));
            } catch (JSONException e) {
                Log.d(TAG, "handle: Failed to send tune event");
            }
        }

        return ErrorCode.ERR_OK;
    }

    /**
     * Sets options and DRM headers and config before starting, then calls waitForStart; returns
     * null when creation fails or start fails, and only the latter destroys the stream.
     */
    private Player createPlayer(PlayerManager playerManager, PlaybackParameters parameters, PlayerManager.PlayerType windowType, String url) {
        PlayerOptions options = new PlayerOptions();
        // The rolling-buffer flag is stored as the string true or false under the metadata key.
        options.setValue(MetadataKey.IS_ROLLING_BUFFER.getKey(), parameters.isRollingBuffer ? "true" : "false");

        Player player = playerManager.createStream(windowType, url, parameters.contentType);

        if (player == null) {
            Log.e(TAG, "handle: Failed to create a player");
            return null;
        }

        player.setOptions(options);

        if (parameters.playerHeaders != null) {
            player.getDrmSystem().setHeaders(parameters.playerHeaders);
        }

        if (parameters.playerConfig != null) {
            player.getDrmSystem().setProperties(parameters.playerConfig);
        }

        // The waiter wraps the player before start() is called and is asked for failure after
        // waitForStart returns.
        PlaybackStartWaiter waiter = new PlaybackStartWaiter(player);

        // With neither rate nor position given, the stream starts at rate 1.0 from position 0,
        // which are also the defaults otherwise.
        if (parameters.rate == null && parameters.playPosition == null) {
            player.start();
        } else {
            // Only one of rate and position may be given here; the other falls back: rate 2.0 with
            // no position starts at 2.0 from 0.
            player.start(
                    parameters.rate == null ? 1.0f : parameters.rate,
                    parameters.playPosition == null ? 0 : parameters.playPosition);
        }

        waiter.waitForStart();

        if (waiter.hasFailed()) {
            Log.e(TAG, "handle: Failed to start playback");
            // The failed player leaves its slot, so a repeated request tries it anew.
            playerManager.destroyCurrentStream(windowType);
            return null;
        }

        return player;
    }

    /**
     * Request fields; the boxed types let null mean the setting was not sent.
     */
    public static class PlaybackParameters {

        public String windowType;
        public String url;
        public ContentType contentType;

        public boolean isRollingBuffer = false;
        public Rect rect;
        public Boolean perceivable;
        public Boolean muted;
        public Float rate;
        public Integer skip;
        public Map<String, String> playerHeaders;
        public Map<String, String> playerConfig;
        public Integer playPosition;
        public Long boundaryStart;
        public Long boundaryEnd;

        /**
         * contentType is not checked, so a request carrying only it still counts as a stop.
         */
        boolean isStopRequest() {
            // windowType and isRollingBuffer are not checked either, and an empty url counts as
            // none.
            return !hasUrl()
                    && rect == null
                    && perceivable == null
                    && muted == null
                    && rate == null
                    && skip == null
                    && playerHeaders == null
                    && playerConfig == null
                    && playPosition == null
                    && boundaryStart == null
                    && boundaryEnd == null;
        }

        boolean hasUrl() {
            return url != null && !url.isEmpty();
        }

        @Override
        public String toString() {
            // Headers and config are left out of the text, so they do not appear in logs.
            return "url: " + url
                    + "(" + contentType + ")"
                    + ", windowType: " + windowType
                    + ", isRollingBuffer: " + isRollingBuffer
                    + ", rect: " + rect
                    + ", perceivable: " + perceivable
                    + ", muted: " + muted
                    + ", rate: " + rate
                    + ", skip: " + skip
                    + ", playPosition: " + playPosition
                    + ", boundaries: " + boundaryStart + " - " + boundaryEnd;
        }
    }
}
