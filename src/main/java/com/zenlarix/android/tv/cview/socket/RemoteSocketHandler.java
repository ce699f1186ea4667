/*
 * Relays a local WebSocket session to a remote WebSocket server, with one remote client connection
 * per local socket. When the local socket opens, a client to the remote URL is started; remote
 * text messages are sent back as local frames, and local text messages go to the remote once it
 * has opened. A close or error on the remote side closes the local socket, and a local close
 * closes the remote client. The socketOpen flag, set from the client's callback, gates forwarding.
 */
package com.zenlarix.android.tv.cview.socket;

import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoWSD.WebSocket;
import fi.iki.elonen.NanoWSD.WebSocketFrame;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

class RemoteSocketHandler extends WebSocket {
    private final static String TAG = RemoteSocketHandler.class.toString();

    private final static String REMOTE_SOCKET_TAG = TAG + ".remoteSocket";

    /**
     * The remote URL with the local request's query appended, if any.
     */
    private String remoteUrl;
    private WebSocketClient webSocket = null;
    private boolean socketOpen = false;

    /**
     * A remote URL R and a local query a=1 give R?a=1; a null or empty query leaves R unchanged.
     */
    RemoteSocketHandler(String remoteUrl, IHTTPSession request) {
        super(request);

        this.remoteUrl = remoteUrl;

        String query = request.getQueryParameterString();

        if (query != null && !query.isEmpty()) {
            this.remoteUrl += "?" + query;
        }
    }

    /**
     * Gives the anonymous client a log tag of its own, separate from this handler's.
     */
    static String getRemoteSocketTag() {
        return REMOTE_SOCKET_TAG;
    }

    @Override
    protected void onOpen() {
        Log.d(TAG, "onOpen: local socket is open, connecting to: " + remoteUrl);

        try {
            // open websocket
            this.webSocket = new WebSocketClient(new URI(remoteUrl), new Draft_6455()) {

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.d(getRemoteSocketTag(), "onClose: code: " + code + ", reason: " + reason + ", remote: " + remote);

                    try {
                        // The remote's numeric code is mapped to a CloseCode and passed on with
                        // its reason and remote flag.
                        RemoteSocketHandler.this.close(CloseCode.find(code), reason, remote);
                    } catch (IOException e) {
                        Log.e(getRemoteSocketTag(), "onClose: failed to close socket: " + e.getMessage());
                    }
                }

                @Override
                public void onError(Exception ex) {
                    Log.e(getRemoteSocketTag(), "onError: " + ex.getMessage());

                    try {
                        // Any remote error closes the local side with InternalServerError and the
                        // error's message as reason.
                        RemoteSocketHandler.this.close(CloseCode.InternalServerError, ex.getMessage(), false);
                    } catch (IOException e) {
                        Log.e(getRemoteSocketTag(), "onClose: failed to close socket: " + e.getMessage());
                    }
                }

                @Override
                public void onMessage(String message) {
                    Log.d(getRemoteSocketTag(), "onMessage: " + message);

                    try {
                        // Each remote message goes out as one final text frame.
                        WebSocketFrame frame = new WebSocketFrame(WebSocketFrame.OpCode.Text, true, message);
                        RemoteSocketHandler.this.sendFrame(frame);
                    } catch (IOException e) {
                        Log.d(getRemoteSocketTag(), "onMessage: failed to send frame: " + e.getMessage());
                    }
                }

                @Override
                public void onOpen(ServerHandshake handshakeData) {
                    Log.d(getRemoteSocketTag(), "onOpen");

                    // Until this runs, onMessage drops local messages instead of queueing them.
                    socketOpen = true;
                }
            };

            // connect() returns without waiting for the handshake, so onOpen here finishes before
            // the remote is open.
            webSocket.connect();
        } catch (URISyntaxException e) {
            Log.d(TAG, "Failed to create web socket: " + e.getMessage());
            try {
                // With no remote to relay to, the local side is closed as on a remote error.
                close(CloseCode.InternalServerError, e.getMessage(), false);
            } catch (IOException ex) {
                Log.e(TAG, "onOpen: failed to close socket: " + ex.getMessage());
            }
        }
    }

    @Override
    protected void onClose(CloseCode code, String reason, boolean initiatedByRemote) {
        Log.d(TAG, "onClose: " + code + ", reason: " + reason + ", initiatedByRemote: " + initiatedByRemote);

        // close web socket connection, if it was ever created.
        if (webSocket != null) {
            webSocket.close();
        }
    }

    @Override
    protected void onMessage(WebSocketFrame frame) {
        // Local messages pass four checks in order: a readable text payload, an existing client,
        // an open remote, and not the text ping; any failure drops the message.
        String message = null;

        // get frame payload
        try {
            message = frame.getTextPayload();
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

        // The exact text ping is answered by nothing and never reaches the remote.
        if (message.equals("ping")) {
            return;
        }

        Log.d(TAG, "onMessage: sending to remote: " + message);

        // send to remote server
        webSocket.send(message);
    }

    @Override
    protected void onException(IOException ex) {
        Log.e(TAG, "onException: " + ex.getMessage());
    }

    @Override
    protected void onPong(WebSocketFrame frame) {
        Log.v(TAG, "onPong: " + frame);
    }

}
