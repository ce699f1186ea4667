/*
 * A WebSocket handler that refuses a connection by closing it as soon as it opens, with the close
 * code given at construction; incoming messages, pongs, close notices and I/O errors are only
 * logged.
 */
package com.zenlarix.android.tv.cview.socket;

import android.util.Log;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoWSD.WebSocket;
import fi.iki.elonen.NanoWSD.WebSocketFrame;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;

public class IgnoringSocketHandler extends WebSocket {
    private final static String TAG = IgnoringSocketHandler.class.toString();
    /**
     * Sent to the peer in onOpen; it is never changed after construction.
     */
    private CloseCode closeCode;

    public IgnoringSocketHandler(IHTTPSession request, CloseCode closeCode) {
        super(request);
        this.closeCode = closeCode;
    }

    @Override
    protected void onOpen() {
        try {
            // false marks the close as started on this side; a failure to close is logged and the
            // socket left as is.
            close(closeCode, "todo reason", false);
        } catch (IOException e) {
            Log.e(TAG, "onOpen: failed to close the session");
        }
    }

    @Override
    protected void onClose(CloseCode code, String reason, boolean initiatedByRemote) {
        Log.d(TAG, "onClose: ignore message: " + "code: " + code + ", reason: " + reason + ", initiatedByRemote: " + initiatedByRemote);
    }

    @Override
    protected void onMessage(WebSocketFrame frame) {
        Log.d(TAG, "onMessage: ignore message: " + frame.getTextPayload());
    }

    @Override
    protected void onException(IOException e) {
        Log.e(TAG, "onException: " + e.getMessage());
    }

    @Override
    protected void onPong(WebSocketFrame frame) {
        Log.v(TAG, "onPong: ignore pong");
    }
}
