/*
 * Turns player callbacks into playback metrics for the base MetricManagerCmn. Class initialization
 * creates the single instance and calls register on it. attachPlayer stores the player, and
 * onStreamingSessionStart starts ExoPlayerStateManager, whose ticks report position jumps back
 * through onSeek. State callbacks feed updatePlaybackState, which compares the stored (state,
 * playWhenReady) pair with fresh player readings and fires start, pause, resume and buffering
 * events. Load callbacks are passed on to the attached listener when it also implements o. A load
 * error marks the session as a networking error, a player error marks it as a decoding error, and
 * the player error and end-of-content paths end in onPlayerStopped.
 */
package tv.zenmetor.analytics;

import com.google.android.exoplayer2.ag;
import com.google.android.exoplayer2.h.n;
import com.google.android.exoplayer2.h.o;
import com.google.android.exoplayer2.h.v;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.i_2;
import com.google.android.exoplayer2.j.g;
import com.google.android.exoplayer2.w;
import com.google.android.exoplayer2.y;

import java.io.IOException;

import tv.zenmetor.analytics.model.PlaybackReport;
import tv.zenmetor.log.Logger;

public class ExoPlayerMetricManager extends MetricManagerCmn implements y.b_2, o, ExoPlayerStateManager.IListener {
    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static ExoPlayerMetricManager instance;
    private i_2 player;
    /**
     * Kept as Object so any listener is accepted; it is used only where it is also an o.
     */
    private Object listener;
    /**
     * Together with playWhenReady, this is the last pair recorded by updatePlaybackState;
     * onStreamingSessionStart resets it to idle (1) and false.
     */
    private int playbackState;
    private boolean playWhenReady;

    static {
        // Runs once, when the class is first initialized, so the singleton exists and is
        // registered before any other static use.
        getInstance().register();
    }

    private ExoPlayerMetricManager() {
        super();
    }

    /**
     * Synchronized on the class so concurrent first callers still get one instance.
     */
    public static synchronized ExoPlayerMetricManager getInstance() {
        if (instance == null) {
            instance = new ExoPlayerMetricManager();
        }
        return instance;
    }

    /**
     * Compares the stored playbackState and playWhenReady pair with the player's current state and
     * playWhenReady, then fires the matching pause, resume or buffering event. Any combination not
     * listed returns without changing the pair.
     */
    private void updatePlaybackState() {
        int currentState;
        boolean playbackPlayWhenReady;

        // Before the session starts, a call comes only from the ready case, because the buffering
        // case is skipped until then. The pair is then recorded as (3, true) whatever the player
        // reports, so a first ready reading with play false leads the next call, reading 3 and
        // false, to fire onPaused.
        if (sessionStarted) {
            playbackPlayWhenReady = player.e();
            currentState = player.c();

            // Previously BUFFERING, playWhenReady unset
            if (playbackState == 2 && !playWhenReady) {
                // Resuming from a paused buffer records (2, true) rather than (3, true). For
                // example, stored (2, false) and read (3, true) fires onResumed and stores (2,
                // true); the next (3, true) reading then takes the branch below, ends buffering
                // and stores (3, true).
                if (currentState == 3 && playbackPlayWhenReady) {
                    onResumed();
                    playbackState = 2;
                    playWhenReady = true;
                }
                else if (currentState == 3 && !playbackPlayWhenReady) {
                    // The expected position is rebased before buffering ends, so the time spent
                    // stalled is added to it and the next tick does not mistake the stall for a
                    // seek.
                    ExoPlayerStateManager.getInstance().rebaseExpectedPosition();
                    endBuffering(false);
                    onPaused();
                    playbackState = currentState;
                    playWhenReady = playbackPlayWhenReady;
                }
                else if (currentState == 2 && playbackPlayWhenReady) {
                    playbackState = currentState;
                    playWhenReady = playbackPlayWhenReady;
                }

                // Any reading not matched above returns and leaves the stored pair as it was.
                return;
            }

            // Previously BUFFERING, playWhenReady set
            if (playbackState == 2 && playWhenReady) {
                if (currentState == 3 && playbackPlayWhenReady) {
                    ExoPlayerStateManager.getInstance().rebaseExpectedPosition();
                    endBuffering(true);
                    playbackState = currentState;
                    playWhenReady = playbackPlayWhenReady;
                }
                else if (currentState == 3 && !playbackPlayWhenReady) {
                    // Records (2, false) instead of the read state 3, so the stored state stays in
                    // buffering after the pause.
                    onPaused();
                    playbackState = 2;
                    playWhenReady = false;
                }
                else if (currentState == 2 && !playbackPlayWhenReady) {
                    playbackState = currentState;
                    playWhenReady = playbackPlayWhenReady;
                }

                return;
            }

            // Previously READY, playWhenReady unset
            if (playbackState == 3 && !playWhenReady) {
                if (currentState == 3 && playbackPlayWhenReady) {
                    onResumed();
                    playbackState = currentState;
                    playWhenReady = playbackPlayWhenReady;
                }
                else if (currentState == 2 && !playbackPlayWhenReady) {
                    // Buffering starts first, and the expected position is then shifted by the
                    // time since the last tick.
                    startBuffering();
                    ExoPlayerStateManager.getInstance().rebaseExpectedPosition();
                    playbackState = currentState;
                    playWhenReady = playbackPlayWhenReady;
                }

                return;
            }

            // Previously READY, playWhenReady set
            if (playbackState == 3 && playWhenReady) {
                if (currentState == 3 && !playbackPlayWhenReady) {
                    onPaused();
                    playbackState = currentState;
                    playWhenReady = playbackPlayWhenReady;
                }
                else if (currentState == 2 && playbackPlayWhenReady) {
                    startBuffering();
                    ExoPlayerStateManager.getInstance().rebaseExpectedPosition();
                    playbackState = currentState;
                    playWhenReady = playbackPlayWhenReady;
                }

                return;
            }
        }
        else {
            // This is also the only branch that sets the pair without reading the player.
            onPlaybackStarted();
            playbackState = 3;
            playWhenReady = true;
        }
    }

    /* ExoPlayerStateManager listener implementation */

    @Override
    public void onProgress(i_2 exoPlayer, long position) {
    }

    @Override
    public void onSeek(i_2 exoPlayer, long oldPosition, long newPosition) {
        onSeek(oldPosition, newPosition);
    }

    /* Player listener implementation */

    @Override
    public void a() {
    }

    @Override
    public void a(boolean isLoading) {
    }

    /**
     * States are 1 idle, 2 buffering, 3 ready and 4 ended. Buffering is tracked only once the
     * session has started. Ready always goes through updatePlaybackState, whose first call starts the
     * session.
     */
    @Override
    public void a(boolean playWhenReady, int playbackState) {
        // The parameters shadow the fields of the same names and are not passed on;
        // updatePlaybackState reads the player again itself.
        switch (playbackState) {
            case 1:
                Logger.getInstance().debugMetric("exoPlayer is idling");
                break;
            case 2:
                Logger.getInstance().debugMetric("exoPlayer is buffering");
                if (sessionStarted) {
                    updatePlaybackState();
                }
                break;
            case 3:
                Logger.getInstance().debugMetric("exoPlayer is ready");
                updatePlaybackState();
                break;
            case 4:
                Logger.getInstance().debugMetric("exoPlayer reached end of content");
                // End of content stops the session, which also halts the state manager.
                onPlayerStopped();
                break;
            default:
                // Unknown states are only logged; the stored pair does not change.
                Logger.getInstance().errorMetric("ERROR : unknown playback state : " + playbackState);
                break;
        }
    }

    @Override
    public void b(int repeatMode) { }
    @Override
    public void b(boolean enabled) { }
    @Override
    public void b_(int reason) { }

    @Override
    public void a(ag timeline, Object manifest, int reason) {

    }

    @Override
    public void a(v trackGroups, g trackSelections) {

    }

    @Override
    public void a(h_2 error) {
        Logger.getInstance().logMetric("On player error : " + error);
        // The status is set before onPlayerStopped so it is already in place when the stop runs.
        sessionEndStatus = PlaybackReport.ErrorCode.BPDecodingError;
        onPlayerStopped();
    }

    @Override
    public void a(w parameters) {
    }

    /* Generic player implementation */

    @Override
    protected void attachPlayer(Object player) {
        // Rejects null and any object that is not an i_2 before any field changes, so a failed
        // call leaves the previous player attached.
        if (player == null) {
            throw new NullPointerException("player must not be null");
        }
        if (!(player instanceof i_2)) {
            throw new IllegalArgumentException("player object must be ExoPlayer type");
        }

        this.player = (i_2) player;
        this.player.a(this);
    }

    @Override
    protected void attachListener(Object listener) {
        // Accepts any object, including null; each forwarding method checks the type again on
        // every call.
        this.listener = listener;
    }

    @Override
    protected void onStreamingSessionStart() {
        // Resets the pair to idle with play not requested, then starts tick-based seek detection.
        // attachPlayer must already have run, because start reads the player position.
        playWhenReady = false;
        playbackState = 1;
        ExoPlayerStateManager.getInstance().start(this.player, this);
    }

    @Override
    protected void onSessionStop() {
        // Halts seek detection without going through onPlayerStopped.
        ExoPlayerStateManager.getInstance().stop();
    }

    @Override
    public String fetchPlayerName() {
        // A fixed code identifying this player type.
        return "05";
    }

    @Override
    protected long getCurrentPosition() {
        // Returns 0 when no player is attached, so callers need no null check.
        if (player != null) {
            return player.o();
        }
        return 0;
    }

    @Override
    protected long getDuration() {
        if ((player == null) || player.r())
            return 0;

        return player.n();
    }

    @Override
    protected String getPlayerVersion() {
        return "2.8.4";
    }

    @Override
    protected String getPlayerType() {
        return "ExoPlayer";
    }

    @Override
    protected void onPlayerStopped() {
        // Stopping the ExoPlayer state manager
        ExoPlayerStateManager.getInstance().stop();

        // The state manager stops before the base class handles the stop, so no further tick
        // reports a seek during it.
        super.onPlayerStopped();
    }

    /* o listener implementation */

    @Override
    public void a(int windowIndex, n.a_2 mediaPeriodId) {
    }

    @Override
    public void b(int windowIndex, n.a_2 mediaPeriodId) {
    }

    @Override
    public void c(int windowIndex, n.a_2 mediaPeriodId) {
    }

    @Override
    public void a(int windowIndex, n.a_2 mediaPeriodId, o.b_2 loadEventInfo, o.c_2 mediaLoadData) {
        // Reads the field once into a local so the type check and the call use the same reference,
        // even if attachListener runs between them.
        Object object = this.listener;
        if ((object instanceof o)) {
            ((o) object).a(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
        }
    }

    @Override
    public void b(int windowIndex, n.a_2 mediaPeriodId, o.b_2 loadEventInfo, o.c_2 mediaLoadData) {
        Object object = this.listener;
        if ((object instanceof o)) {
            ((o) object).b(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
        }
    }

    @Override
    public void c(int windowIndex, n.a_2 mediaPeriodId, o.b_2 loadEventInfo, o.c_2 mediaLoadData) {
        Object object = this.listener;
        if ((object instanceof o)) {
            ((o) object).c(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
        }
    }

    @Override
    public void a(int windowIndex, n.a_2 mediaPeriodId, o.b_2 loadEventInfo, o.c_2 mediaLoadData, IOException error, boolean wasCanceled) {
        // The networking status is set for every load error, including cancelled loads and cases
        // with no listener attached.
        sessionEndStatus = PlaybackReport.ErrorCode.BPNetworkingError;

        Object object = this.listener;
        if ((object instanceof o)) {
            ((o) object).a(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData, error, wasCanceled);
        }
    }

    @Override
    public void a(int windowIndex, n.a_2 mediaPeriodId, o.c_2 mediaLoadData) {
        Object object = this.listener;
        if ((object instanceof o)) {
            ((o) object).a(windowIndex, mediaPeriodId, mediaLoadData);
        }
    }

    @Override
    public void b(int windowIndex, n.a_2 mediaPeriodId, o.c_2 mediaLoadData) {
        // Handling bitrate change when new downstream format detected
        com.google.android.exoplayer2.n videoFormat = mediaLoadData.c;

        // The track type: 2 is video, 0 a default (muxed) track.
        if (mediaLoadData.b == 2 || mediaLoadData.b == 0) {
            // Passes b divided by 1000; for example, 2500000 becomes 2500.
            onBitrateChanged(videoFormat.b / 1000);
        }

        Object object = this.listener;
        if ((object instanceof o)) {
            ((o) object).b(windowIndex, mediaPeriodId, mediaLoadData);
        }
    }
}
