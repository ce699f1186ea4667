/*
 * Resolves a URL by following its HTTP redirects, then keeps the resolved address alive with
 * periodic requests. getUrl posts a KeepAliveSession to one static worker thread that initialize()
 * creates. The session requests the original URL and reports the final address, or null. While it
 * runs, it requests address + "/keepalive" every interval and ends with address + "/teardown".
 * Each resolver tracks only its latest session; a new getUrl or release() calls stop(), which
 * wakes the waiting session so it tears down. All sessions share one thread, so a newly posted
 * session waits until the previous one has sent its teardown.
 */
package com.zenlarix.android.tv.cview.playback.cdn;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.exoplayer2.h.o;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RedirectCdnResolver implements CdnResolver {

    private final static String TAG = RedirectCdnResolver.class.toString();

    private static RedirectWorkerThread worker;
    /**
     * Never cleared, so a second release() calls stop() on an already stopped session, which only
     * sets the flag and notifies again.
     */
    private KeepAliveSession keepAliveSession;
    private final String cdnPrefix;

    RedirectCdnResolver(String cdnPrefix) {
        this.cdnPrefix = cdnPrefix;
    }

    private boolean matchesCdnPrefix(String url) {
        return cdnPrefix == null || cdnPrefix.isEmpty() || url.startsWith(cdnPrefix);
    }

    static void initialize() {
        if (worker == null) {
            Log.d(TAG, "initialize");
            worker = new RedirectWorkerThread("WorkerThread");
            worker.start();
            // The thread must be started before createHandler, because getLooper waits for a
            // running thread's looper.
            worker.createHandler();
        }
    }

    static void uninitialize() {
        if (worker != null) {
            Log.d(TAG, "uninitialize");
            worker.quit();
            worker = null;
        }
    }

    @Override
    public o getEventListener() {
        return null;
    }

    @Override
    public void getUrl(final Context context, final String url, final UrlCallback callback) {
        Log.d(TAG, "getURL: " + url);
        if (worker == null) {
            // The callback is not called on this path.
            Log.e(TAG, "getURL: worker hasn't been initialized");
            return;
        }
        if (!matchesCdnPrefix(url)) {
            Log.d(TAG, "getURL: not a BPK URL, return it as is");
            callback.onUrlResolved(url);
            return;
        }
        if (keepAliveSession != null) {
            // Stops the previous session so it leaves its wait loop and frees the shared thread
            // for the new one.
            keepAliveSession.stop();
        }
        keepAliveSession = new KeepAliveSession(url, callback, 5);
        worker.post(keepAliveSession);
    }

    @Override
    public void release() {
        Log.d(TAG, "release");
        if (keepAliveSession != null) {
            keepAliveSession.stop();
        } else {
            Log.w(TAG, "release: there is no active session");
        }
    }

    class KeepAliveSession implements Runnable {
        /**
         * Read and written only while holding the session's monitor, in stop() and in the wait
         * loop.
         */
        private boolean running = true;
        private final String originalUrl;
        private final UrlCallback callback;
        private int keepAliveIntervalSec;

        KeepAliveSession(String url, UrlCallback callback, int keepAliveInterval) {
            this.originalUrl = url;
            this.callback = callback;
            this.keepAliveIntervalSec = keepAliveInterval;
        }

        private String sendRequest(String url) {
            Log.d(TAG, "sendRequest: " + url);
            HttpURLConnection urlConnection = null;
            URL targetUrl = null;
            try {
                targetUrl = new URL(url);
            } catch (MalformedURLException e) {
                Log.e(TAG, "sendRequest: failed to parse URL: " + e.getMessage());
                return null;
            }
            try {
                urlConnection = (HttpURLConnection) targetUrl.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.connect();
                // Reading the input stream completes the request; for error responses it throws
                // IOException, which lands in the catch below.
                new BufferedInputStream(urlConnection.getInputStream());
                Log.d(TAG, "sendRequest: response code: " + urlConnection.getResponseCode());
                if (urlConnection.getResponseCode() != 200) {
                    return null;
                } else {
                    return urlConnection.getURL().toString();
                }
            } catch (IOException e) {
                Log.e(TAG, "sendRequest: failed to make a request: " + e.getMessage());
            } finally {
                if (urlConnection != null) {
                    // Runs on every path after the connection was opened, including early returns.
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        private String resolveRedirect() {
            String redirectedUrl = sendRequest(originalUrl);
            Log.d(TAG, "getRedirectedUrl: " + redirectedUrl);
            return redirectedUrl;
        }

        private void keepAlive(String url) {
            // The response is ignored; a failed keep-alive does not end the session.
            sendRequest(url + "/keepalive");
        }

        private void teardown(String url) {
            sendRequest(url + "/teardown");
        }

        /**
         * Synchronized because notify() needs the monitor and the loop must see running change.
         */
        synchronized void stop() {
            Log.d(TAG, "Stopping keep alive task");
            running = false;
            notify();
        }

        @Override
        public void run() {

            String redirectedUrl = resolveRedirect();
            // Called on the worker thread, with null too, before any keep-alive request.
            callback.onUrlResolved(redirectedUrl);
            // An unchanged URL means no redirect happened, so there is no session to keep alive
            // and no teardown is sent.
            if (redirectedUrl == null || redirectedUrl.equals(originalUrl)) {
                Log.d(TAG, "run: redirected url (" + redirectedUrl + ") is null or the same as original (" + originalUrl + "), no need to make keep alive requests");
                return;
            }

            synchronized (this) {
                try {
                    while (running) {
                        // 5 seconds gives a 5000 ms wait; wait() also returns early when stop()
                        // notifies, and a stop() before the loop ends it at once.
                        wait(keepAliveIntervalSec * 1000);
                        // After waking, running tells a stop() apart from a timeout, since stop()
                        // clears it before notifying.
                        if (running) {
                            keepAlive(redirectedUrl);
                        } else {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt also ends the loop, and the teardown below is still sent.
                    Log.d(TAG, "run: waitting interrupted: " + e.getMessage());
                }
            }

            // Sent outside the lock, so a stop() is not blocked while this network request runs.
            teardown(redirectedUrl);
        }
    }

    static class RedirectWorkerThread extends HandlerThread {
        private Handler handler;

        RedirectWorkerThread(String name) {
            super(name);
        }

        void createHandler() {
            // Unlike the BPK worker, this handler does not catch exceptions thrown by posted
            // tasks.
            handler = new Handler(getLooper());

        }

        void post(Runnable r) {
            handler.post(r);
        }
    }
}
