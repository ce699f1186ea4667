package com.zenlarix.android.tv.cview.playback;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * The class is used for sending periodic requests for media position updating.
 */
class PositionNotifier {
    private static final String TAG = PositionNotifier.class.toString();

    /**
     * Starts as true, but nothing is posted until start is called, so no notification happens
     * before then.
     */
    private boolean running = true;
    private PlayerManager.PositionListener listener;
    private int intervalSeconds;
    private PlayerManager.PlayerType playerType;
    /**
     * All state changes and ticks run on this handler's single thread, so running, intervalSeconds
     * and listener need no locking.
     */
    private Handler handler;
    private PlayerManager playerManager;

    private Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (running) {
                playerManager.notifyPosition(playerType, listener);
                // The interval is in seconds and converted to milliseconds; an interval of 0
                // reposts right away and spins the thread.
                handler.postDelayed(notifyRunnable, intervalSeconds * 1000);
            }
        }
    };

    private HandlerThread handlerThread;

    /**
     * Constructor.
     * @param playerType type of the player whose stream position is notified
     * @param threadName name of the handler thread
     * @param playerManager player manager instance that contains the worker player
     */
    PositionNotifier(PlayerManager.PlayerType playerType, String threadName, PlayerManager playerManager) {
        this.playerType = playerType;
        handlerThread = new HandlerThread(threadName);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        this.playerManager = playerManager;
    }

    private void beginNotifying(int intervalSeconds, PlayerManager.PositionListener listener) {
        // Clears pending ticks so a restart never leaves two chains running at once.
        handler.removeCallbacksAndMessages(null);
        this.running = true;
        this.intervalSeconds = intervalSeconds;
        this.listener = listener;
        // The first notification is sent at once on the handler thread, and the next one comes
        // after the interval.
        notifyRunnable.run();
    }

    private void endNotifying() {
        this.running = false;
    }
    /**
     * Stop the position notifier. As timers may still be active, the runnable
     * is executed at front of queue
     */
    public void stop() {
        // Posted at the front so it runs before any pending tick; that tick then sees running
        // false and does not reschedule.
        if (! handler.postAtFrontOfQueue(() -> endNotifying())) {
            Log.e(TAG, "start: failed to start notifier");
        }
    }

    /**
     * Re-start periodic position notifications
     * @param intervalSeconds how often to be notified
     * @param listener notifications receiver
     */
    public void start(int intervalSeconds, PlayerManager.PositionListener listener) {
        if (!handler.postAtFrontOfQueue(() -> beginNotifying(intervalSeconds, listener))) {
            Log.e(TAG, "restart: failed to post function");
        }
    }

    /** Quit the thread hosting this object */
    public void release() {
        // quit drops pending messages; after this, start and stop posts fail and only log.
        if (! handlerThread.quit()) {
            Log.e(TAG, "finish: failed to quit thread");
        }
    }
}
