/*
 * Process-wide holder for the two event-stream handlers. sendMessage broadcasts to the status
 * stream and broadcastMessagingEvent to the messaging stream. The instance is created lazily under
 * a class lock.
 */
package com.zenlarix.android.tv.cview.sse;

import android.util.Log;

public class SseManager {
    private static final String LOG_TAG = SseManager.class.toString();

    private static SseManager instance;
    private StatusSseHandler statusHandler;
    private MessagingSseHandler messagingHandler;

    private SseManager() {
    }

    /**
     * The instance is checked again inside the lock, so a thread that waited on the lock does not
     * create a second one.
     */
    public static SseManager getInstance() {
        if (instance == null) {
            synchronized (SseManager.class) {
                if (instance == null) {
                    instance = new SseManager();
                }
            }
        }
        return instance;
    }

    /**
     * Must be set before broadcastMessagingEvent, which calls the handler without a null check.
     */
    public void setMessagingHandler(MessagingSseHandler handler) {
        this.messagingHandler = handler;
    }

    public void sendMessage(JsonMessage message) {
        // Status messages are dropped with a log entry until setStatusHandler has been called.
        if(statusHandler!=null) {
            statusHandler.broadcast(message);
        } else {
            Log.e(LOG_TAG, "handler is null");
        }
    }

    public void setStatusHandler(StatusSseHandler handler) {
        this.statusHandler = handler;
    }

    public void broadcastMessagingEvent(JsonMessage message) {
        messagingHandler.broadcast(message);
    }
}
