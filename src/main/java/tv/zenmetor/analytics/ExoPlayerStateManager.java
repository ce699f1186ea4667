package tv.zenmetor.analytics;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.i_2;

import tv.zenmetor.log.Logger;

//
// Meant to detect seek and Buffering events.
// Repeated tick calls are made to interpolate the player current position and detect whenever some discontinuities happens, witch are occurring when a buffering is in progress, or when a seek is performed.
//
class ExoPlayerStateManager {

    private static ExoPlayerStateManager instance;
    /**
     * Bound to the main looper, so ticks run on the main thread whichever thread calls start.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private Runnable tickRunnable;
    private i_2 player;
    private long lastTimestamp;
    private long lastPosition;
    private int playbackState = 1;
    private boolean initialized = false;
    private IListener listener;

    // Mandatory methods to create an ExoPlayerStateManager

    private ExoPlayerStateManager() {
    }

    public static synchronized ExoPlayerStateManager getInstance() {
        if (instance == null) {
            instance = new ExoPlayerStateManager();
        }
        return instance;
    }

    private void tick() {
        long now;

        // Runs under the instance lock, so stop cannot clear the player partway through the check.
        // rebaseExpectedPosition reads the timestamp taken afterwards.
        synchronized (this) {
            if (player == null)
                return;

            checkSeek();
        }

        now = System.currentTimeMillis();
        lastTimestamp = now;
    }

    private void checkSeek() {
        if ((player != null) && (this.listener != null)) {
            long position = player.o();

            if (listener != null) {
                listener.onProgress(player, position);
            }

            // A position more than 400 ms from the expected one counts as a seek. For example,
            // with 10000 expected, 10500 exceeds 10400 and counts as a forward seek.
            long upperBound = lastPosition + 400;
            long lowerBound = lastPosition - 400;

            if (position < lowerBound || position > upperBound) {
                if (listener != null) {
                    listener.onSeek(player, lastPosition, position);
                }

                if (position < lowerBound) {
                    Logger.getInstance().debugMetric("backward seek...beginning : " + lastPosition + "....end : " + position + "");
                } else if (position > upperBound) {
                    Logger.getInstance().debugMetric("forward seek...beginning : " + lastPosition + "....end : " + position + "");
                }
            }

            // Expected position for the next tick, 200 ms ahead, matching the tick period.
            lastPosition = player.o() + 200;
        }
    }

    //
    // Starts state recording a the given player
    //
    protected void start(i_2 exoPlayer, IListener listener) {
        // Resets state and takes the current position as the baseline; exoPlayer must not be null.
        playbackState = 1;
        initialized = false;
        player = exoPlayer;
        lastPosition = player.o();
        lastTimestamp = 0;
        this.listener = listener;
        tickRunnable = new Runnable() {
            //
            // Allows to determine at which frequency a tick is generated on the player state
            //
            public void run() {
                tick();
                // Re-posts itself every 200 ms until stop removes the callback. The first tick
                // runs at once, inside start.
                handler.postDelayed(tickRunnable, 200);
            }
        };
        tickRunnable.run();
    }

    //
    // Called when playback resumes or starts buffering
    //
    public void rebaseExpectedPosition() {
        // Replaces the assumed 200 ms with the real time since the last tick. For example, 5200
        // expected with the last tick 900 ms ago gives 5900.
        lastPosition = lastPosition - 200 + (System.currentTimeMillis() - lastTimestamp);
        tick();
    }

    //
    // Stops all seek detections/Buffering management
    //
    protected void stop() {
        Logger.getInstance().debugMetric("Destroying player state manager");

        synchronized (this) {
            // Removing the callback stops the loop. Clearing player makes any tick already running
            // return early.
            handler.removeCallbacks(tickRunnable);

            tickRunnable = null;
            playbackState = 1;
            initialized = false;
            player = null;
            listener = null;
        }
    }

    public interface IListener {
        void onProgress(i_2 player, long timeMs);

        void onSeek(i_2 player, long oldTimeMs, long newTimeMs);
    }
}
