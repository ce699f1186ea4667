/*
 * Gives script a browser-style server-sent events object backed by the
 * com.launchdarkly.eventsource client, which begins connecting as soon as the object is
 * constructed. The client calls PrivEventHandler on its own threads. The handler updates
 * readyState and posts each script callback to WebContext's handler, so script functions run on
 * that handler's thread. readyState and the three handler fields are guarded by lock, and the
 * setters and getReadyState take the same lock. Script reads the state as 0, 1 or 2.
 */
package com.zenlarix.android.tv.cview.webapi;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.launchdarkly.eventsource.EventHandler;
import com.launchdarkly.eventsource.MessageEvent;

import java.net.URI;

public class EventSource {
    /**
     * The constants expose the enum values, while getReadyState reports the integer from
     * ReadyState.getValue.
     */
    public static final ReadyState CONNECTING = ReadyState.CONNECTING;
    public static final ReadyState OPEN = ReadyState.OPEN;
    public static final ReadyState CLOSED = ReadyState.CLOSED;


    boolean withCredentials;
    ReadyState readyState = ReadyState.CONNECTING;

    V8Function onerror, onmessage, onopen;
    /**
     * Guards readyState and the onerror, onmessage and onopen fields, which the setters write and
     * PrivEventHandler's callbacks read from the client's threads.
     */
    final Object lock = new Object();
    com.launchdarkly.eventsource.EventSource eventSource;

    public EventSource(String url) {
        this(url, null);
    }

    public EventSource(String url, V8Object eventSourceInitDict) {
        // A relative URL is first resolved through WebContext.getFullUrl. A result that URI.create
        // cannot parse throws IllegalArgumentException from the constructor.
        url = WebContext.getInstance().getFullUrl(url);
        PrivEventHandler privEventHandler = new PrivEventHandler();
        eventSource = new com.launchdarkly.eventsource.EventSource.Builder(privEventHandler, URI.create(url)).build();
        // start() connects in the background, so an event that arrives while its handler field is
        // still null is not forwarded to script.
        eventSource.start();
    }

    public void close() {
        eventSource.close();
        synchronized (lock) {
            readyState = ReadyState.CLOSED;
        }
    }

    public int getReadyState() {
        synchronized (lock) {
            return readyState.getValue();
        }
    }

    public boolean getWithCredentials() {
        return withCredentials;
    }

    public void setOnerror(V8Function function) {
        synchronized (lock) {
            onerror = function;
        }
    }

    public void setOnmessage(V8Function function) {
        synchronized (lock) {
            onmessage = function;
        }
    }

    public void setOnopen(V8Function function) {
        synchronized (lock) {
            onopen = function;
        }
    }

    private class PrivEventHandler implements EventHandler {

        @Override
        public void onOpen() {
            synchronized (lock) {
                readyState = ReadyState.OPEN;
                if (onopen != null) {
                    WebContext.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The field is checked again inside the posted task because a setter
                            // may clear it between posting and running.
                            if (onopen != null) {
                                onopen.call(WebContext.getInstance().getJsRuntime(), null);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onClosed() {
            synchronized (lock) {
                // readyState moves back to CONNECTING only while the client is not in SHUTDOWN,
                // which keeps the CLOSED state written by close() from being overwritten once the
                // client has shut down.
                if (eventSource.getState() != com.launchdarkly.eventsource.ReadyState.SHUTDOWN) {
                    readyState = ReadyState.CONNECTING;
                }
            }
        }

        @Override
        public void onMessage(String event, final MessageEvent messageEvent) {
            synchronized (lock) {
                if (onmessage != null) {
                    WebContext.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (onmessage != null) {
                                // Each message builds a fresh event object whose data property
                                // holds the payload, passes it as the only argument, and releases
                                // both handles after the call returns.
                                V8Array args = new V8Array(WebContext.getInstance().getJsRuntime());
                                V8Object ev = new V8Object(args.getRuntime());
                                ev.add("data", messageEvent.getData());
                                args.push(ev);

                                onmessage.call(args.getRuntime(), args);

                                ev.release();
                                args.release();

                            }
                        }
                    });
                }
            }
        }

        /**
         * Comment lines from the stream are ignored and never reach script.
         */
        @Override
        public void onComment(String s) {

        }

        @Override
        public void onError(final Throwable throwable) {
            synchronized (lock) {
                if (onerror != null) {
                    WebContext.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (onerror != null) {
                                V8Array args = new V8Array(WebContext.getInstance().getJsRuntime());
                                V8Object ev = new V8Object(args.getRuntime());
                                // Throwable.getMessage can be null, in which case the error
                                // event's data is null.
                                ev.add("data", throwable.getMessage());
                                args.push(ev);

                                onerror.call(args.getRuntime(), args);

                                ev.release();
                                args.release();
                            }
                        }
                    });
                }
            }
        }
    }

    private enum ReadyState {
        /**
         * The numbers match those the HTML EventSource readyState uses: 0 connecting, 1 open and 2
         * closed.
         */
        CONNECTING(0), OPEN(1), CLOSED(2);

        private int value;

        ReadyState(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

    }
}
