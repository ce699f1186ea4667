/*
 * Runs tasks on the thread of a Handler's looper, which for the shared instance is the main
 * looper. Both methods run the task inline when the caller is already on that thread. Otherwise
 * execute posts the task and returns at once, while runOnMainAndWait posts it and blocks on a
 * private lock until it has run.
 */
package com.zenlarix.android.tv.cview.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor{

    private final Handler handler;

    private static final MainThreadExecutor INSTANCE = new MainThreadExecutor(new Handler(Looper.getMainLooper()));

    public MainThreadExecutor(Handler handler) {
        this.handler = handler;
    }

    public static MainThreadExecutor getInstance(){
        return INSTANCE;
    }

    public void runOnMainAndWait(final Runnable runnable){
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        }
        else {
            final Object lock = new Object();
            synchronized(lock)  {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        runnable.run();
                        synchronized (lock){
                            lock.notify();
                        }
                    }
                });
                try {
                    // The caller holds the lock from before the post until wait releases it, so
                    // the posted task cannot notify before this thread is waiting and the wakeup
                    // is not lost.
                    lock.wait();
                } catch (InterruptedException e) { }
            }
        }
    }

    @Override
    public void execute(Runnable runnable) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        }
        else {
            handler.post(runnable);
        }
    }
}
