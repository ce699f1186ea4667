package com.zenlarix.android.tv.cview.sse;
public class MessagingSseHandler extends SseHandler {
}
