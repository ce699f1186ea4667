/*
 * Keeps named boolean locks shared across threads, and they are not reentrant. Each name gets a
 * LockState, created on first use and kept for the life of the singleton. That LockState is the
 * monitor acquire() waits on and release() notifies.
 */
package com.zenlarix.android.tv.cview.runtime;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ResourceLock {
    private static final String TAG;
    private Map<String, LockState> locks;
    private static volatile ResourceLock instance;

    static {
        TAG = ResourceLock.class.toString();
    }

    private ResourceLock() {
        locks = new HashMap<String, LockState>();
    }

    public static ResourceLock getInstance() {
        if (instance == null) {
            synchronized (ResourceLock.class) {
                if (instance == null) {
                    instance = new ResourceLock();
                }
            }
        }
        return instance;
    }

    private synchronized LockState getState(final String name) {
        if (!this.locks.containsKey(name)) {
            this.locks.put(name, new LockState());
        }
        return this.locks.get(name);
    }

    public void release(final String name) {
        final LockState state = this.getState(name);
        synchronized (state) {
            state.locked = false;
            // Works on any name, held or not, and wakes one waiter, which then checks the flag
            // again.
            state.notify();
        }
    }

    /**
     * Takes the named lock, waiting up to timeoutMs for it to be released.
     * Returns false when the lock is still held after the timeout.
     */
    public boolean acquire(final String name, final int timeoutMs) {
        final LockState state = this.getState(name);
        synchronized (state) {
            if (state.locked) {
                final long currentTimeMillis = System.currentTimeMillis();
                boolean released = false;
                while (!released) {
                    // Remaining time is recomputed after each wake-up: with timeoutMs 500, a wake
                    // at 200 ms that finds the lock taken again waits 300 ms more. A timeout of 0
                    // or less on a held lock returns false at once, and an interrupt is only
                    // logged while waiting goes on.
                    final long remaining = timeoutMs - (System.currentTimeMillis() - currentTimeMillis);
                    if (remaining <= 0L) {
                        break;
                    }
                    try {
                        state.wait(remaining);
                        released = !state.locked;
                    } catch (InterruptedException ex) {
                        Log.e(TAG, "lock: exception: " + ex.getMessage());
                    }
                }
                if (state.locked) {
                    return false;
                }
            }
            // A free lock is taken at once whatever the timeout; a second acquire from the same
            // thread without release waits like any other caller.
            state.locked = true;
            return true;
        }
    }

    private class LockState {
        boolean locked;

        private LockState() {
            this.locked = false;
        }
    }
}
