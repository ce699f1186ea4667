package com.zenlarix.android.tv.cview.socket;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoWSD.WebSocket;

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
    public WebSocket createHandler(String uri, IHTTPSession request) {
        // The uri argument is ignored; every handler connects to config.getOriginalUri().
        return new RemoteSocketHandler(config.getOriginalUri(), request);
    }

    @Override
    public Boolean accepts(String uri, boolean isLocalRequest) {
        // Accepts only local requests whose uri starts with the marker, and only when an
        // original URI is configured.
        return config.getOriginalUri() != null
                && isLocalRequest
                && uri.startsWith(config.getMarker());
    }
}
