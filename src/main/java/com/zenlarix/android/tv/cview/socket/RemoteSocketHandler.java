package com.zenlarix.android.tv.cview.socket;

import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import a.a.a.a_2.k;
import a.a.a.b_2.b_3;
import a.a.a.b_2.d_2;

import org.b.e.h;

/**
 * Bridges a local websocket to a remote server. Remote text is forwarded as local text frames, and
 * local text goes to the remote.
 */
class RemoteSocketHandler extends b_3 {
    private final static String TAG = "c";

    private final static String REMOTE_SOCKET_TAG = TAG + ".remoteSocket";

    private String remoteUrl;
    private org.b.a.a_2 webSocket = null;
    private boolean socketOpen = false;

    RemoteSocketHandler(String remoteUrl, k request) {
        super(request);

        this.remoteUrl = remoteUrl;

        String query = request.f();

        if (query != null && !query.isEmpty()) {
            this.remoteUrl += "?" + query;
        }
    }

    static String getRemoteSocketTag() {
        return REMOTE_SOCKET_TAG;
    }

    @Override
    protected void a() {
        Log.d(TAG, "onOpen: local socket is open, connecting to: " + remoteUrl);

        try {
            // open websocket
            this.webSocket = new org.b.a.a_2(new URI(remoteUrl), new org.b.b.d_2()) {

                @Override
                public void a(int code, String reason, boolean remote) {
                    Log.d(getRemoteSocketTag(), "onClose: code: " + code + ", reason: " + reason + ", remote: " + remote);

                    try {
                        // A remote close closes the local session with the same numeric code
                        // mapped to a close code.
                        RemoteSocketHandler.this.b(d_2.a_2.a(code), reason, remote);
                    } catch (IOException e) {
                        Log.e(getRemoteSocketTag(), "onClose: failed to close socket: " + e.getMessage());
                    }
                }

                @Override
                public void a(Exception ex) {
                    Log.e(getRemoteSocketTag(), "onError: " + ex.getMessage());

                    try {
                        // Any remote error closes the local side as InternalServerError.
                        RemoteSocketHandler.this.b(d_2.a_2.InternalServerError, ex.getMessage(), false);
                    } catch (IOException e) {
                        Log.e(getRemoteSocketTag(), "onClose: failed to close socket: " + e.getMessage());
                    }
                }

                @Override
                public void a(String message) {
                    Log.d(getRemoteSocketTag(), "onMessage: " + message);

                    try {
                        d_2 frame = new d_2(d_2.c_2.Text, true, message);
                        RemoteSocketHandler.this.e(frame);
                    } catch (IOException e) {
                        Log.d(getRemoteSocketTag(), "onMessage: failed to send frame: " + e.getMessage());
                    }
                }

                @Override
                public void a(h handshakeData) {
                    Log.d(getRemoteSocketTag(), "onOpen");

                    // Local messages are dropped until this flag is set.
                    socketOpen = true;
                }
            };

            // Starts the connection. Until the open callback runs, local messages are refused
            // below.
            webSocket.e();
        } catch (URISyntaxException e) {
            Log.d(TAG, "Failed to create web socket: " + e.getMessage());
        }
    }

    @Override
    protected void a(d_2.a_2 code, String reason, boolean initiatedByRemote) {
        Log.d(TAG, "onClose: " + code + ", reason: " + reason + ", initiatedByRemote: " + initiatedByRemote);

        // close web socket connection, if it was ever created.
        if (webSocket != null) {
            // webSocket stays null if the URI failed to parse or the local side never opened.
            webSocket.f();
        }
    }

    @Override
    protected void a(d_2 frame) {
        // A payload that cannot be read stays null and the frame is dropped.
        String message = null;

        // get frame payload
        try {
            message = frame.d();
        } catch (Exception e) {
            Log.e(TAG, "onMessage: failed to get incomming payload: " + e.getMessage());
        }

        if (message == null) {
            Log.e(TAG, "onMessage: payload is null");
            return;
        }

        // check if websocket connection is created
        if (webSocket == null) {
            Log.e(TAG, "onMessage: socket is null");
            return;
        }

        // check if websocket is already open
        if (!socketOpen) {
            Log.e(TAG, "onMessage: socket is not yet open");
            return;
        }

        // The literal "ping" is treated as a keep-alive and never forwarded.
        if (message.equals("ping")) {
            return;
        }

        Log.d(TAG, "onMessage: sending to remote: " + message);

        // send to remote server
        webSocket.b(message);
    }

    @Override
    protected void a(IOException ex) {
        Log.e(TAG, "onException: " + ex.getMessage());
    }

    @Override
    protected void b(d_2 frame) {
        Log.v(TAG, "onPong: " + frame);
    }

}
