/*
 * Event stream for paths starting with /messaging-events, capped at five clients.
 */
package com.zenlarix.android.tv.cview.sse;

public class MessagingSseHandler extends SseHandler {
    public MessagingSseHandler() {
        super(5, "/messaging-events", false);
    }
}
