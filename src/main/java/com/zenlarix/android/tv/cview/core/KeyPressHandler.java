/*
 * Classifies events for a registered set of key codes into single click, double click and long
 * press, using delayed runnables on a Handler. A press schedules a long press 2000 ms later. The
 * first release schedules a single click 350 ms later, and a second release inside that window
 * cancels it and fires a double click instead. lastKey, clickCount and longPressed carry state
 * between onKeyEvent and the runnables. The Handler binds to the Looper of the constructing
 * thread, which therefore must have one, and the runnables run on that thread.
 */
package com.zenlarix.android.tv.cview.core;

import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class KeyPressHandler {
    private static final String TAG = KeyPressHandler.class.toString();

    private Handler handler = new Handler();
    /**
     * Set when a long press fires. The next single-click timeout then clears it instead of
     * notifying listeners.
     */
    private boolean longPressed;
    private final List<KeyListener> listeners = new ArrayList<>();
    private final List<Integer> watchedKeys = new ArrayList<>();

    private Runnable longPressRunnable;
    private Runnable multiPressRunnable;
    private Runnable pendingClick;

    /**
     * 0 means no press is being tracked, so a watched key with code 0 could never start a
     * sequence.
     */
    private int lastKey = 0;
    private int clickCount = 0;

    private void cancelPendingClick() {
        synchronized (this) {
            if (pendingClick != null) {
                handler.removeCallbacks(pendingClick);
                pendingClick = null;
            }
        }
    }

    /**
     * Posts only if no single-click timeout is pending. When it fires, listeners hear a single
     * click only if exactly one release was counted and no long press intervened. It then resets
     * the sequence either way.
     */
    private void scheduleSingleClick(final int keyCode) {
        if (multiPressRunnable == null) {
            multiPressRunnable = new Runnable() {
                @Override
                public void run() {
                    if (lastKey != 0 && clickCount == 1) {
                        if (!longPressed) {
                            synchronized (listeners) {
                                for (KeyListener listener : listeners) {
                                    listener.onSingleClick(keyCode);
                                }
                            }
                        } else {
                            longPressed = false;
                        }
                    }

                    multiPressRunnable = null;
                    lastKey = 0;
                    clickCount = 0;
                }
            };
            handler.postDelayed(multiPressRunnable, 350);
        }
    }

    private void cancelLongPress() {
        synchronized (this) {
            if (longPressRunnable != null) {
                handler.removeCallbacks(longPressRunnable);
                longPressRunnable = null;
            }
        }
    }

    /**
     * Only the first press posts a runnable. Auto-repeat presses while one is pending do not
     * restart it, so the 2000 ms counts from the first press.
     */
    private void scheduleLongPress(final int keyCode) {
        if (longPressRunnable == null) {
            longPressRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Long key press!");

                    synchronized (listeners) {
                        for (KeyListener listener : listeners) {
                            listener.onLongPress(keyCode);
                        }
                    }

                    // lastKey is reset, so a release that follows without another press is ignored
                    // by onKeyEvent.
                    longPressRunnable = null;
                    longPressed = true;
                    lastKey = 0;
                    clickCount = 0;
                }
            };
            handler.postDelayed(longPressRunnable, 2000);
        }
    }

    private void cancelMultiPress() {
        synchronized (this) {
            if (multiPressRunnable != null) {
                handler.removeCallbacks(multiPressRunnable);
                multiPressRunnable = null;
            }
        }
    }

    /**
     * Duplicate key codes are ignored, so the list never holds the same code twice.
     */
    public void addWatchedKey(int keyCode) {
        synchronized (watchedKeys) {
            if (!watchedKeys.contains(keyCode)) {
                watchedKeys.add(keyCode);
            }
        }
    }

    public interface KeyListener {
        void onSingleClick(int keyCode);
        void onDoubleClick(int keyCode);
        void onLongPress(int keyCode);
    }

    public KeyPressHandler() {

    }

    // Detects single clicks, double clicks and long presses of watched keys
    public void onKeyEvent(KeyEvent event) {
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();

        // Events for keys that are not watched pass through with no effect on the tracked state.
        if (watchedKeys.contains(keyCode)) {
            if (action == KeyEvent.ACTION_UP) {
                cancelLongPress();
                cancelPendingClick();

                // A release with no tracked press is dropped, for example after a long press has
                // reset lastKey.
                if (lastKey == 0) {
                    return;
                }

                this.clickCount++;

                if (clickCount == 1) {
                    cancelLongPress();
                    scheduleSingleClick(keyCode);
                } else if (clickCount == 2) {
                    cancelMultiPress();
                    for (KeyListener listener : listeners) {
                        listener.onDoubleClick(keyCode);
                    }

                    lastKey = 0;
                    clickCount = 0;
                }
                // Returning here keeps a release from setting lastKey, so only press events arm
                // the next sequence.
                return;
            } else {
                if (lastKey != 0) {
                    cancelPendingClick();
                }
                scheduleLongPress(keyCode);
            }

            lastKey = keyCode;
        }
    }

    public void addListener(KeyListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(KeyListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
