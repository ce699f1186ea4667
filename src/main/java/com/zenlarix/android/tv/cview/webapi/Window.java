/*
 * Provides browser-style timers and Base64 functions in the V8 global scope. The constructor
 * registers clearTimeout, setInterval, clearInterval, atob and btoa as methods of this object and
 * setTimeout as a JavaCallback. Each timer is a Runnable posted to the WebContext handler, and its
 * function, plus an argument array for timeouts, is kept by id in timeoutIdMap or intervalIdMap.
 * The clear methods and the Runnables consult these maps under each map's monitor, and the stored
 * handles are released when a timeout fires or a timer is cleared. Timeouts and intervals share
 * the lastId counter, so their ids do not collide.
 */
package com.zenlarix.android.tv.cview.webapi;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.Releasable;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class Window {

    private final String TAG = Window.class.toString();
    /**
     * Next timer id, shared by timeouts and intervals.
     */
    private int lastId;

    private final Map<Integer, Triplet<V8Function, Runnable, V8Array>> timeoutIdMap = new HashMap<>();
    private Map<Integer, Pair<V8Function, Runnable>> intervalIdMap = new HashMap<>();

    /**
     * Holds a timeout's function, its Runnable for removeCallbacks, and its argument array or
     * null.
     */
    private class Triplet<T, U, V> {
        final T first;
        final U second;
        final V third;

        Triplet(T first, U second, V third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    Window(V8 v8Runtime) {
        // Ids start at 1, so a script can test a timer id for truth.
        lastId = 1;

        // Each array selects the Java parameter types for the method; the clear functions take
        // Object so any JS value is accepted.
        v8Runtime.registerJavaMethod(this, "clearTimeout", "clearTimeout", new Class<?>[]{Object.class});
        v8Runtime.registerJavaMethod(this, "setInterval", "setInterval", new Class<?>[]{V8Function.class, int.class});
        v8Runtime.registerJavaMethod(this, "clearInterval", "clearInterval", new Class<?>[]{Object.class});
        v8Runtime.registerJavaMethod(this, "atob", "atob", new Class<?>[]{String.class});
        v8Runtime.registerJavaMethod(this, "btoa", "btoa", new Class<?>[]{String.class});
        // Registered as a raw JavaCallback so it can take any number of arguments; the public
        // setTimeout(V8Object, int) below is not registered here.
        v8Runtime.registerJavaMethod(setTimeout, "setTimeout");

    }

    /**
     * Decodes with Base64 flag 0 and reads the bytes as UTF-8, e.g. "aGk=" gives "hi"; malformed
     * input makes Base64.decode throw IllegalArgumentException, which is not caught here.
     */
    public String atob(String val) {
        String tmp = "";
        try {
            tmp = new String(Base64.decode(val, 0), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return tmp;
    }

    /**
     * NO_WRAP keeps the output on one line, e.g. "hi" gives "aGk=".
     */
    public String btoa(String input) {
        return Base64.encodeToString(input.getBytes(), Base64.NO_WRAP);
    }

    public void clearInterval(Object id) {

        // Non-integer ids are ignored, as are ids that are unknown or already cleared.
        if (!(id instanceof Integer)) {
            return;
        }

        synchronized (intervalIdMap) {
            Pair<V8Function, Runnable> data = this.intervalIdMap.get(id);
            if (data != null) {
                // Removing the entry also stops a running interval, because its Runnable reposts
                // only while the id is in the map.
                WebContext.getInstance().getHandler().removeCallbacks(data.second);
                data.first.release();
                intervalIdMap.remove(id);
            }
        }
    }

    public void clearTimeout(Object id) {

        if (!(id instanceof Integer)) {
            return;
        }

        synchronized (timeoutIdMap) {
            Triplet<V8Function, Runnable, V8Array> data = this.timeoutIdMap.get(id);

            if (data != null) {
                // Cancels the pending post and releases the stored function and argument array, so
                // a timeout cleared before it fires never runs.
                WebContext.getInstance().getHandler().removeCallbacks(data.second);
                data.first.release();

                if (data.third != null) {
                    data.third.release();
                }

                timeoutIdMap.remove(id);
            }
        }
    }

    public int setInterval(final V8Function function, final int interval) {
        // The new interval takes the next id from the counter it shares with timeouts.
        final int id = this.lastId++;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                Pair<V8Function, Runnable> data;
                synchronized (intervalIdMap) {
                    data = intervalIdMap.get(id);
                }
                // data is null when the interval was cleared between posting and running.
                V8Function func = data != null ? data.first : null;

                if (func != null) {
                    // The function is called with the runtime as receiver and no arguments.
                    func.call(WebContext.getInstance().getJsRuntime(), null);
                }

                // Reposts only while the interval is registered, so clearInterval from inside the
                // call ends it.
                synchronized (intervalIdMap) {
                    if (!intervalIdMap.containsKey(id)) {
                        return;
                    }
                }
                // The next run is scheduled after the call returns, so the period is interval plus
                // the call's own duration.
                WebContext.getInstance().getHandler().postDelayed(this, interval);
            }
        };

        synchronized (intervalIdMap) {
            // A twin is stored so the function outlives the handle passed in; clearInterval
            // releases it.
            intervalIdMap.put(id, new Pair<>(function.twin(), r));
        }
        WebContext.getInstance().getHandler().postDelayed(r, interval);

        return id;
    }

    /**
     * HTML timers are attached to the window.
     *
     * @return - "timer_id", an opaque value that may be used for later cancellation.
     */
    private JavaCallback setTimeout = new JavaCallback() {

        @Override
        public Object invoke(V8Object receiver, V8Array parameters) {

            int paramLength = parameters.length();

            // A call with no arguments returns -1 and schedules nothing.
            if (paramLength < 1) {
                Log.e(TAG, "Bad parameters to setTimeout");
                return -1;
            }

            // A missing or non-numeric delay counts as 0 and a fractional one is cut to whole
            // milliseconds, as in browsers.
            if (parameters.getType(0) != V8Value.V8_FUNCTION) {
                Log.e(TAG, "Bad parameters to setTimeout");
                return -1;
            }

            // argv is stored with the timer and released when it fires or is cleared.
            V8Array argv = new V8Array(WebContext.getInstance().getJsRuntime());
            // Extra arguments are copied into argv, which TimeoutRunnable passes to the function,
            // and each temporary handle is released.
            for (int i = 2; i < parameters.length(); i++) {
                Object tmp = parameters.get(i);
                argv.push(tmp);
                if (tmp instanceof Releasable) {
                    ((Releasable) tmp).release();
                }
            }

            int currentId = lastId++;

            TimeoutRunnable timeout = new TimeoutRunnable(currentId);

            synchronized (timeoutIdMap) {
                // getObject(0) yields a new handle owned by the map until the timeout fires or is
                // cleared.
                timeoutIdMap.put(currentId, new Triplet<V8Function, Runnable, V8Array>((V8Function) parameters.getObject(0), timeout, argv));
            }
            int delayType = parameters.getType(1);
            // For setTimeout(f, 12.7, 'a') the Runnable is posted for 12 ms and f later receives
            // 'a'.
            WebContext.getInstance().getHandler().postDelayed(timeout,
                    delayType == V8Value.INTEGER || delayType == V8Value.DOUBLE ? (long) parameters.getDouble(1) : 0);

            return currentId;
        }
    };

    /**
     * Schedules the given function to be executed once after a delay.
     *
     * @param callback - function to be executed after delayMillis milliseconds.
     * @param delayMillis - delay to execution (in milliseconds).
     * @return - Timer id to allow for cancel.
     */
    public int setTimeout(V8Object callback, int delayMillis) {

        // Unlike the JavaCallback version, no extra arguments are stored; the callback is kept as
        // a V8Function twin.
        if (callback.isUndefined()) {
            Log.e(TAG, "Undefined function passed to setTimeout");

            return -1;
        }

        int currentId = lastId++;

        TimeoutRunnable timeout = new TimeoutRunnable(currentId);

        synchronized (timeoutIdMap) {
            timeoutIdMap.put(currentId, new Triplet<V8Function, Runnable, V8Array>((V8Function) callback.twin(), timeout, null));
        }
        WebContext.getInstance().getHandler().postDelayed(timeout, delayMillis);

        return currentId;
    }

    /**
     * Runnable that calls and releases the timeout function registered under its id.
     */
    private class TimeoutRunnable implements Runnable {

        /**
         * The Runnable holds only the id, so clearing the timer before it fires makes run find
         * nothing and do nothing.
         */
        private final int id;

        TimeoutRunnable(int id) {
            this.id = id;
        }

        @Override
        public void run() {
            Triplet<V8Function, Runnable, V8Array> data;
            synchronized (timeoutIdMap) {
                data = timeoutIdMap.get(this.id);
            }

            if (data != null) {
                V8Function function = data.first;

                // A null argument array calls the function with no arguments.
                function.call(WebContext.getInstance().getJsRuntime(), data.third);
                function.release();
                if (data.third != null) {
                    data.third.release();
                }

                // The entry is removed only after the call, so the id stays in the map while the
                // function runs.
                synchronized (timeoutIdMap) {
                    timeoutIdMap.remove(this.id);
                }
            }
        }
    }

}
