package com.zenlarix.android.tv.cview.util;

import android.os.Handler;
import android.util.Log;

/**
 * HandlerResult can be used to run tasks in a specific thread synchronously.
 * <p>
 * This implementaiton is fail safe and wont block forever.
 *
 * @param <T> Result of the computation that will be run on specific thread.
 */
public class HandlerResult<T> {

  private final Object lock = new Object();

  private boolean done;

  /**
   * Starts as true and is cleared only when posting fails, so get can tell a lost task from a slow
   * one.
   */
  private boolean posted = true;

  private boolean runsInline;

  private static final String tag = HandlerResult.class.toString();

  private T result;

  /**
   * Post computation onto handler.
   *
   * @param handler     Handler, the computation will run on.
   * @param computation The cmoputation that wil be run.
   */
  public HandlerResult(Handler handler, Computation<T> computation) {
    runsInline = isOnLooperThread(handler);

    if (runsInline) {
      // Runs at once on the handler's own thread, because waiting for a posted task there would
      // block the thread that must run it.
      result = computation.execute();
    } else if (!handler.post(() -> runAndNotify(computation))) {
      Log.e(tag, "failed to post lambda");
      posted = false;
    }
  }

  /**
   * Convenience computation runner, that will perform computation and notify again.
   *
   * @param computation The computation to run.
   */
  private void runAndNotify(Computation<T> computation) {
    // The result is written before done is set under the lock, so a waiter that sees done also
    // sees the result.
    result = computation.execute();

    synchronized (lock) {
      done = true;
      lock.notify();
    }
  }

  /**
   * Figure out if current thread is associated with given handler.
   *
   * @param handler The handler to check.
   * @return True if the given handler is associated with the current thread, false otherwise.
   */
  private boolean isOnLooperThread(Handler handler) {
    long handlerThreadId = handler.getLooper().getThread().getId();
    long currentThreadId = Thread.currentThread().getId();
    return handlerThreadId == currentThreadId;
  }

  /**
   * Get the result. The call will block for a maximum of 10s.
   *
   * @return The computed result or null, if computation didn't execute.
   */
  public T get() {
    if (runsInline) {
      return result;
    }

    if (!posted) {
      Log.e(tag, "get: lambda not posted");
      return null;
    }

    long start;
    synchronized (lock) {
      start = System.currentTimeMillis();
      while (true) {
        // The 10000 ms limit counts from the first check, so spurious wakeups or interrupts never
        // extend the total wait.
        if (this.done || (System.currentTimeMillis() - start > 10000)) {
          break;
        }

        try {
          lock.wait(10000);
        } catch (InterruptedException e) {
          // An interrupt is logged and the wait goes on until done or the time limit.
          Log.e(tag, "waitLoop: exception: " + e.getMessage());
        }
      }

      if (!done) {
        Log.e(tag, "waitLoop: JS execution timeout!");
        // On timeout the task may still run later; its result is then lost.
        return null;
      }
    }

    return result;
  }

  /**
   * Computation, that can be run by the HandlerResult.
   *
   * @param <T> Type of the result, the computation will return.
   */
  public interface Computation<T> {

    T execute();
  }

}
