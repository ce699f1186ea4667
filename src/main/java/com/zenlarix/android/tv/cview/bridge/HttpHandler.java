package com.zenlarix.android.tv.cview.bridge;

import fi.iki.elonen.NanoHTTPD;

public interface HttpHandler
{
    /**
     * Tells the server whether this handler serves the given path; isRemoteHost reports a request
     * from another host.
     */
    Boolean accepts(String uri, boolean isRemoteHost);
    NanoHTTPD.Response handle(String path, NanoHTTPD.IHTTPSession request);
}
