package com.zenlarix.android.tv.cview.sse;
public class StatusSseHandler extends SseHandler {
}
