package com.zenlarix.android.tv.cview.handlers.proxy;

import android.webkit.CookieManager;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies of java.net connections (the reverse proxies) in the WebView's CookieManager, so
 * the web UI and the proxies share one persistent store, cleared together when the backoffice
 * changes.
 */
public class PersistentCookieHandler extends CookieHandler {

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        // CookieManager gives all cookies for the URL as one "a=1; b=2" string, so they go in a
        // single Cookie header.
        String cookies = CookieManager.getInstance().getCookie(uri.toString());
        if (cookies == null || cookies.isEmpty()) {
            // An empty map adds no Cookie header to the request.
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(cookies));
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            String name = header.getKey();
            // Header names are matched case-insensitively. java.net header maps use a null key for
            // the status line, so it is skipped.
            if (name != null && (name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2"))) {
                for (String value : header.getValue()) {
                    cookieManager.setCookie(uri.toString(), value);
                }
            }
        }
        // flush writes the cookies to persistent storage now instead of later.
        cookieManager.flush();
    }
}
