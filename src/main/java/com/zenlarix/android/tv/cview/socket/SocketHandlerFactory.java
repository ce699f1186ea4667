package com.zenlarix.android.tv.cview.socket;

import a.a.a.a_2.k;
import a.a.a.b_2.b_3;

/**
 * Chooses and builds the handler for an incoming socket request.
 */
public interface SocketHandlerFactory {
    b_3 createHandler(String uri, k request);

    Boolean accepts(String prefix, boolean isWebSocketRequest);
}
