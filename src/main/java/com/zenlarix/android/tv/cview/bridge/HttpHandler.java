package com.zenlarix.android.tv.cview.bridge;

import fi.iki.elonen.NanoHTTPD;

public interface HttpHandler
{
    /**
     * Tells the server whether this handler serves the given path; isLocalRequest reports a request
     * from this host (WebServer.isLocalRequest).
     */
    Boolean accepts(String uri, boolean isLocalRequest);
    NanoHTTPD.Response handle(String path, NanoHTTPD.IHTTPSession request);
}
