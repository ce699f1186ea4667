package com.zenlarix.android.tv.cview.sse;
// scratch-only fake for verification
class SseHandler {
    public synchronized void broadcast(JsonMessage info) {}
}
