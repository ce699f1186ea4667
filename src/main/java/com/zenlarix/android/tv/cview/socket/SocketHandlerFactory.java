/*
 * accepts decides by uri and locality whether to take a socket request; createHandler builds its
 * WebSocket handler.
 */
package com.zenlarix.android.tv.cview.socket;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoWSD.WebSocket;

public interface SocketHandlerFactory {
    WebSocket createHandler(String uri, IHTTPSession request);

    Boolean accepts(String uri, boolean isLocalRequest);
}
