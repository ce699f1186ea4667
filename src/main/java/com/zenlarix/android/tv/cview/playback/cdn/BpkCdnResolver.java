/*
 * Resolves playback URLs through an analytics library session that runs on one background thread
 * shared by every instance. initialize() creates that thread and uninitialize() ends it. getUrl
 * and release only log while the thread is absent, so initialize() must run first. URLs outside
 * the configured prefix go straight back to the callback on the caller's thread. A matching URL
 * first ends any earlier session, then the worker starts a new session, asks the library for the
 * URL and reports it, or null. cdnInitialized, read and written under the instance lock, tracks
 * whether a session is open so it is stopped once.
 */
package com.zenlarix.android.tv.cview.playback.cdn;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.google.android.exoplayer2.af;
import com.google.android.exoplayer2.h.o;

import tv.zenmetor.analytics.SmartLib;

public class BpkCdnResolver implements CdnResolver {

    private final static String TAG = BpkCdnResolver.class.toString();

    /**
     * Static, so every resolver posts to the same thread; tasks from different instances run one
     * after another.
     */
    private static BpkWorkerThread worker;
    private boolean cdnInitialized = false;
    private final String cdnPrefix;
    private af player;

    BpkCdnResolver(af player, String cdnPrefix) {
        this.player = player;
        this.cdnPrefix = cdnPrefix;
    }

    private boolean matchesCdnPrefix(String url) {
        return cdnPrefix == null || cdnPrefix.isEmpty() || url.startsWith(cdnPrefix);
    }

    public static void initialize() {
        if (worker == null) {
            Log.d(TAG, "initialize");
            worker = new BpkWorkerThread("BPKWorkerThread");
            // The thread must be started before createHandler, because getLooper waits for a
            // running thread's looper.
            worker.start();
            worker.createHandler();
        }
    }

    public static void uninitialize() {
        if (worker != null) {
            Log.d(TAG, "uninitialize");
            // Quitting the looper drops posted tasks that have not run yet, so their callbacks are
            // never called.
            worker.quit();
            worker = null;
        }
    }

    @Override
    public o getEventListener() {
        return (o) SmartLib.getInstance().getMetricManager();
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
            Log.d(TAG, "getURL: not a BPK URL, return it as is (cdn url: " + cdnPrefix + ")");
            callback.onUrlResolved(url);
            return;
        }
        // Runs on the caller's thread and takes the same lock as the posted task, so it waits for
        // a resolve already in progress before closing its session.
        release();
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BpkCdnResolver.this) {
                    Log.d(TAG, "getURL: run");
                    SmartLib.getInstance().start(player, this, null, false, true, null, "*");
                    SmartLib.getInstance().init(context);

                    // getURL starts the session, so a failed resolve has one to release too.
                    cdnInitialized = true;
                    String uri = SmartLib.getInstance().getURL(url);
                    Log.d(TAG, "getURL: URI from BPK library: " + uri);
                    if (uri != null && !uri.isEmpty()) {
                        Log.d(TAG, "getURL: cdn initialized");
                        callback.onUrlResolved(uri);
                    } else {
                        // The lock is reentrant, so this release inside the synchronized block
                        // closes the session opened above before null is reported.
                        release();
                        Log.d(TAG, "getURL: cdn not initialized");
                        callback.onUrlResolved(null);
                    }
                }
            }
        });
    }

    @Override
    public void release() {
        if (worker == null) {
            Log.e(TAG, "getURL: worker hasn't been initialized");
            return;
        }
        synchronized (this) {
            // After the first call clears the flag, repeated release calls only pass through the
            // lock.
            if (cdnInitialized) {
                cdnInitialized = false;
                Log.d(TAG, "release");
                SmartLib.getInstance().pause();
                SmartLib.getInstance().stop();
            }
        }
    }

    static class BpkWorkerThread extends HandlerThread {
        private Handler handler;

        BpkWorkerThread(String name) {
            super(name);
        }

        public void createHandler() {
            handler = new Handler(getLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    // Any exception from a posted task is logged and swallowed so the shared
                    // thread keeps serving later requests; that task's callback is then not
                    // called.
                    try {
                        super.dispatchMessage(msg);
                    } catch (Exception e) {
                        Log.e(TAG, "dispatchMessage failed: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            };

        }

        void post(Runnable r) {
            handler.post(r);
        }
    }
}
