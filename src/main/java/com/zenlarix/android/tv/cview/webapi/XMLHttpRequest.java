package com.zenlarix.android.tv.cview.webapi;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.eclipsesource.v8.V8Function;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Gives script an XMLHttpRequest that runs on the Volley queue of WebContext. Volley delivers on
 * the WebContext handler, so state changes and callbacks reach JavaScript on that handler's
 * thread. Relative URLs are completed by WebContext.getFullUrl. A reply with any HTTP status
 * completes the request with that status and onload; a request that gets no reply ends with
 * status 0 and onerror.
 */
public class XMLHttpRequest {
    /**
     * Only these ready states are used, so onreadystatechange sees 1 and then 4, never 2 or 3.
     */
    public static final int UNSENT = 0;
    public static final int OPENED = 1;
    public static final int DONE = 4;

    /**
     * As long as the reverse proxies wait for the backoffice; without it Volley gives up after
     * 2.5 s and sends the request again.
     */
    private static final int TIMEOUT = 30000;

    private int readyState = UNSENT;
    private String method;
    private String url;
    /**
     * Keys are case-insensitive, so "content-type" and "Content-Type" share one entry that holds
     * the last value set.
     */
    private final Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private Request<NetworkResponse> request;
    private NetworkResponse response;
    private String responseText = "";

    private V8Function onreadystatechange, onload, onerror;

    public void open(String method, String url) {
        // Upper-cased with Locale.ROOT so that methodCode matches in any locale; for example,
        // "post" becomes "POST".
        this.method = method.toUpperCase(Locale.ROOT);
        this.url = WebContext.getInstance().getFullUrl(url);
        // Reopening clears the headers and the previous response, so a reused object starts fresh.
        requestHeaders.clear();
        response = null;
        responseText = "";
        changeState(OPENED);
    }

    public void setRequestHeader(String name, String value) {
        requestHeaders.put(name, value);
    }

    /**
     * A string body is sent as UTF-8, as text/plain unless a Content-Type header was set; any
     * other body is left out.
     */
    public void send(Object body) {
        final byte[] data = body instanceof String ? ((String) body).getBytes(Charset.forName("UTF-8")) : null;
        // Volley sets error.networkResponse for an HTTP error status, so a 404 still ends in
        // onload. It is null when no reply came.
        request = new Request<NetworkResponse>(methodCode(method), url, error -> complete(error.networkResponse)) {
            @Override
            public Map<String, String> getHeaders() {
                return requestHeaders;
            }

            @Override
            public byte[] getBody() {
                return data;
            }

            @Override
            public String getBodyContentType() {
                String type = requestHeaders.get(HttpHeaderParser.HEADER_CONTENT_TYPE);
                return type != null ? type : "text/plain;charset=UTF-8";
            }

            @Override
            protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse networkResponse) {
                // A null cache entry means Volley never caches the reply.
                return Response.success(networkResponse, null);
            }

            @Override
            protected void deliverResponse(NetworkResponse networkResponse) {
                complete(networkResponse);
            }
        };
        // Zero retries, so a timed-out request fails once instead of being sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, 1f));
        WebContext.getInstance().getHttpRequestQueue().add(request);
    }

    public void abort() {
        // A cancelled Volley request delivers neither a response nor an error. readyState goes to
        // UNSENT without calling onreadystatechange.
        if (request != null) {
            request.cancel();
        }
        readyState = UNSENT;
    }

    public int getReadyState() {
        return readyState;
    }

    public int getStatus() {
        // Stays 0 until a reply arrives, and stays 0 when the request ended without one.
        return response != null ? response.statusCode : 0;
    }

    public String getResponseText() {
        return responseText;
    }

    public String getResponseHeader(String name) {
        return response != null ? response.headers.get(name) : null;
    }

    public String getAllResponseHeaders() {
        StringBuilder builder = new StringBuilder();
        if (response != null) {
            for (Header header : response.allHeaders) {
                // Lower-cased names with CRLF endings, for example "content-type: text/html\r\n".
                // The result is empty before a reply.
                builder.append(header.getName().toLowerCase(Locale.ROOT)).append(": ").append(header.getValue()).append("\r\n");
            }
        }
        return builder.toString();
    }

    public void setOnreadystatechange(V8Function function) {
        onreadystatechange = function;
    }

    public void setOnload(V8Function function) {
        onload = function;
    }

    public void setOnerror(V8Function function) {
        onerror = function;
    }

    /**
     * A null response means that no reply came (refused, timed out, unreadable).
     */
    private void complete(NetworkResponse networkResponse) {
        response = networkResponse;
        // A reply with no body keeps the responseText that open reset to empty.
        if (networkResponse != null && networkResponse.data != null) {
            // Decoded with the charset named in Content-Type, or UTF-8 when it names none.
            responseText = new String(networkResponse.data, Charset.forName(HttpHeaderParser.parseCharset(networkResponse.headers, "UTF-8")));
        }
        // DONE is set before onload or onerror runs, so those callbacks see readyState 4 and the
        // final status.
        changeState(DONE);
        call(networkResponse != null ? onload : onerror);
    }

    private void changeState(int state) {
        readyState = state;
        call(onreadystatechange);
    }

    private void call(V8Function function) {
        if (function != null) {
            // Called with a null receiver and no arguments; the return value is ignored.
            function.call(WebContext.getInstance().getJsRuntime(), null);
        }
    }

    private static int methodCode(String method) {
        switch (method) {
            case "POST":
                return Request.Method.POST;
            case "PUT":
                return Request.Method.PUT;
            case "DELETE":
                return Request.Method.DELETE;
            case "HEAD":
                return Request.Method.HEAD;
            case "OPTIONS":
                return Request.Method.OPTIONS;
            case "PATCH":
                return Request.Method.PATCH;
            // Any other method, for example TRACE, is sent as GET.
            default:
                return Request.Method.GET;
        }
    }
}
