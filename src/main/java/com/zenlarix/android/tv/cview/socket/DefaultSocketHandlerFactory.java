package com.zenlarix.android.tv.cview.socket;

import a.a.a.a_2.k;
import a.a.a.b_2.b_3;

import com.zenlarix.android.tv.cview.bridge.ReverseProxySettings;

/**
 * Sends matching websocket requests to the configured original URI.
 */
public class DefaultSocketHandlerFactory implements SocketHandlerFactory {
    private ReverseProxySettings config;

    public DefaultSocketHandlerFactory(ReverseProxySettings config) {
        this.config = config;
    }

    @Override
    public b_3 createHandler(String uri, k request) {
        // The uri argument is ignored; every handler connects to config.getOriginalUri().
        return new RemoteSocketHandler(config.getOriginalUri(), request);
    }

    @Override
    public Boolean accepts(String prefix, boolean isWebSocketRequest) {
        // Accepts only websocket requests whose prefix starts with the marker, and only when an
        // original URI is configured.
        return config.getOriginalUri() != null
                && isWebSocketRequest
                && prefix.startsWith(config.getMarker());
    }
}
