package com.zenlarix.android.tv.cview.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton responsible for recognizing and updating application readiness
 */
public class AppReadiness {

    private final String TAG = AppReadiness.class.toString();

    private static AppReadiness instance = null;
    /**
     * Starts as INITIALIZING; only markReady changes it, and nothing sets it back.
     */
    private ReadinessState state = ReadinessState.INITIALIZING;

    private List<ReadyListener> listeners = new ArrayList<>();

    /**
     * Defines list of possible application readiness state
     */
    public enum ReadinessState {

        /**
         * Defines 'initializing' state
         */
        INITIALIZING("initializing"),

        /**
         * Defines 'ready' state
         */
        READY("ready");

        private final String value;
        ReadinessState(final String newValue) {
            value = newValue;
        }
        public String getValue() { return value; }
    }

    /**
     * Defines listener interface for getting application readiness info
     */
    public interface ReadyListener {
        /**
         * Notify listener about launcher application being ready
         */
        void onReady();
    }

    private AppReadiness() {

    }

    /**
     * Used to get instance of application readiness state manager
     *
     * @return Instance of class AppReadiness
     */
    public static AppReadiness getInstance() {
        if (instance == null) {
            synchronized (AppReadiness.class) {
                if (instance == null) {
                    instance = new AppReadiness();
                }
            }
        }
        return instance;
    }

    /**
     * Register application readiness listener
     *
     * @param listener an object that extends {@link ReadyListener}
     */
    public final void addListener(ReadyListener listener) {
        // No duplicate check, so a listener added twice is notified twice. Listeners added after
        // markReady get no callback, so check getState first.
        listeners.add(listener);
    }

    /**
     * Notify class that application is ready to use
     */
    public void markReady() {
        Log.d(TAG, "applicationReady");
        // State is set before listeners run, so a listener calling getState already sees READY.
        // Each call notifies every registered listener again.
        state = ReadinessState.READY;

        // Notify all registered listeners about application readiness
        for (ReadyListener listener : listeners) {
            listener.onReady();
        }
    }

    /**
     * Returns currently set application readiness state
     *
     * @return Application readiness state
     */
    public ReadinessState getState() {
        return state;
    }
}
