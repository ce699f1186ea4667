/*
 * Schedules playback restarts on a Handler, with a limited retry count and a delay that grows
 * after each run. The restarter passed in is either restarted or told that the restart was
 * abandoned.
 */
package com.zenlarix.android.tv.cview.exoplayer;

import android.os.Handler;
import android.util.Log;

/**
 * Manages playback restart retries.
 */
public final class PlaybackRetryManager {

  private static final String TAG = PlaybackRetryManager.class.toString();

  private int maxRetries;
  private int retryDelayMs;
  private int retryDelayIncrementMs = 2000;
  private int retriesLeft;

  private Handler handler;

  /**
   * Defaults are 5 retries and a first delay of 1000 ms that grows by 2000 ms. The Handler binds
   * to the Looper of the constructing thread, so that thread needs one.
   */
  PlaybackRetryManager() {
    this(5, 1000, 2000);
  }

  private PlaybackRetryManager(int maxRetries, int retryDelayMs, int retryDelayIncrementMs) {
    this.maxRetries = maxRetries;
    this.retriesLeft = maxRetries;
    this.retryDelayMs = retryDelayMs;
    this.retryDelayIncrementMs = retryDelayIncrementMs;
    handler = new Handler();
  }

  private boolean hasRetriesLeft() {
    return retriesLeft > 0;
  }

  public void resetRetries() {
    this.retriesLeft = maxRetries;
  }

  /**
   * The delay grows when a task runs, not when it is scheduled, so successive restarts wait 1000,
   * 3000 and 5000 ms. resetRetries restores only the count, not the delay.
   */
  public void scheduleRestart(final PlaybackRestarter restarter, final long positionMs) {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "onError: - attempting restart " + retriesLeft + "/" + maxRetries + " retries left");
        // The count is decreased for each restart that runs, so with 5 retries 5 restarts run. The
        // sixth attempt abandons the restart instead.
        retryDelayMs = retryDelayMs + retryDelayIncrementMs;
        Log.d(TAG, "onError: restarting playback");
        if (hasRetriesLeft()) {
          retriesLeft--;
          restarter.restartPlayback(positionMs);
        }
        else {
          Log.d(TAG, "onError: - abandoning restart after " + maxRetries + " retries");
          restarter.onRestartAbandoned();
        }
      }
    }, retryDelayMs);
  }

  /**
   * True only after at least one restart has run since the last reset.
   */
  public boolean canRetry() {
    return retriesLeft < maxRetries;
  }

}
