/*
 * Process-wide singleton that owns a V8 runtime and a Handler bound to a dedicated thread named
 * "NAF service". The constructor starts that thread, which prepares a looper, creates the runtime,
 * handler and HTTP queue in init and installs browser-like globals, then wakes the constructor;
 * getInstance therefore returns only after these exist. The thread then runs its looper, resuming
 * it after an exception, so work posted to getHandler runs on the thread that created the runtime,
 * and isV8Thread tells callers whether they are on it. contextUrl is set separately and used by
 * getFullUrl to resolve relative paths.
 */
package com.zenlarix.android.tv.cview.webapi;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import b.a.a.a_2;

import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;
import com.zenlarix.android.tv.cview.playback.PlayerManager;
import com.zenlarix.android.tv.cview.service.NAFService;

public class WebContext {
    private static final String TAG = WebContext.class.toString();

    private V8 jsRuntime;
    private PlayerManager playerController;
    private Handler handler;

    private RequestQueue httpRequestQueue;

    private String contextUrl;

    // Initialization-on-demand holder for a thread-safe singleton.
    private static class InstanceHolder {
        /**
         * Built on the first getInstance call; class initialization guarantees a single instance.
         */
        private static final WebContext Instance = new WebContext();
    }

    public static WebContext getInstance() {
        return InstanceHolder.Instance;
    }

    private WebContext() {
        Log.d(TAG, "WebContext constructor");
        // Flag and monitor for the handshake between the new thread and the constructor.
        final boolean[] looperPreparedBool = {false};
        final Object obj = new Object();
        playerController = new PlayerManager();
        Thread t = new Thread(() -> {
            // The looper must be prepared before init, because init binds the handler to this
            // thread's looper.
            Looper.prepare();
            init();

            // The flag is set only after init, so the constructor never returns with null fields;
            // it also covers a notify that comes before the constructor starts waiting.
            synchronized (obj) {
                looperPreparedBool[0] = true;
                obj.notify();
            }
            boolean loopSuccess = false;
            // An exception escaping posted work is logged and the loop is entered again, keeping
            // the thread serving the handler.
            while (!loopSuccess) {
                try {
                    Looper.loop();
                    loopSuccess = true;
                } catch (Exception e) {
                    NAFService.logException(e);
                }
            }

            Log.e(TAG, "constructor: shouldn't reach here");
        });
        t.setName("NAF service");
        t.start();
        synchronized (obj) {
            // Interrupts are ignored; the constructor returns only once the flag is set.
            while (!looperPreparedBool[0]) {
                try {
                    obj.wait();
                } catch (InterruptedException e) {
                    // Keep waiting.
                }
            }
        }
    }

    private void init() {
        jsRuntime = V8.createV8Runtime();
        handler = new Handler(Looper.myLooper());

        // Two network threads; responses are delivered through the handler, so they arrive on the
        // V8 thread.
        httpRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 2, new ExecutorDelivery(handler));
        httpRequestQueue.start();

        a_2.a("XMLHttpRequest", XMLHttpRequest.class, jsRuntime);
        a_2.a("DOMParser", DOMParser.class, jsRuntime);
        a_2.a("XMLSerializer", XMLSerializer.class, jsRuntime);
        a_2.a("EventSource", EventSource.class, jsRuntime);

        // Empty constructor functions so scripts can reference these DOM type names.
        jsRuntime.executeVoidScript("function Attr() {}");
        jsRuntime.executeVoidScript("function Element() {}");
        jsRuntime.executeVoidScript("function Text() {}");
        jsRuntime.executeVoidScript("function XMLDocument() {Element.call();}");

        // Window registers the timer and Base64 functions described in its own class.
        a_2.a("window", new Window(jsRuntime), jsRuntime);
        a_2.a("console", new Console(), jsRuntime);
        a_2.a("localStorage", new LocalStorage(jsRuntime), jsRuntime);
        // location and navigator are plain objects added to the global scope; the local handles
        // are released once added, while the globals keep the values.
        V8Object location = new V8Object(jsRuntime);
        location.add("href", "");
        jsRuntime.add("location", location);
        location.release();
        V8Object navigator = new V8Object(jsRuntime);
        navigator.add("platform", "Linux armv7l");
        jsRuntime.add("navigator", navigator);
        navigator.release();
    }

    public String getContextUrl() {
        return this.contextUrl;
    }

    /**
     * Creates full URL from given parameter.
     *
     * @param arg - complete or relative URL.
     * @return - complete URL.
     */
    public String getFullUrl(String arg) {
        // complete URL
        if (arg.matches("^[a-z]+://.*")) {
            return arg;
        }
        // relative URL
        if (!arg.startsWith("/")) {
            Log.w(TAG, "getFullUrl: missing /");
            arg = "/" + arg;
        }
        // Relative URLs resolve to null until setContextUrl has been called.
        if (this.contextUrl == null) {
            Log.e(TAG, "getFullUrl: contextUrl is null");
            return null;
        }
        return this.contextUrl + arg;
    }

    public Handler getHandler() {
        return this.handler;
    }

    RequestQueue getHttpRequestQueue() {
        return this.httpRequestQueue;
    }

    public V8 getJsRuntime() {
        return this.jsRuntime;
    }

    public PlayerManager getPlayerController() {
        return this.playerController;
    }

    /**
     * Helper method to determine if we are being called from our V8 execution thread.
     */
    public boolean isV8Thread() {
        // Compares thread ids with the looper thread; handler is set before the constructor
        // returns, so it is not null here.
        return Thread.currentThread().getId() == this.handler.getLooper().getThread().getId();
    }

    /**
     * Stored as given; getFullUrl concatenates it directly, so a trailing slash gives a double
     * slash.
     */
    public void setContextUrl(String contextUrl) {
        this.contextUrl = contextUrl;
    }
}
