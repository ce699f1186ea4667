package com.zenlarix.android.tv.cview.bridge;

import a.a.a.a_2;

public interface HttpHandler
{
    /**
     * Tells the server whether this handler serves the given path; isRemoteHost reports a request
     * from another host.
     */
    Boolean accepts(String uri, boolean isRemoteHost);
    a_2.m handle(String path, a_2.k request);
}
