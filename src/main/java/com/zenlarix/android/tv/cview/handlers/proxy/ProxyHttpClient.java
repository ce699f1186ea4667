/*
 * Forwards an incoming NanoHTTPD request to one fixed upstream URL and turns the upstream reply
 * into a NanoHTTPD response. execute builds the target from baseUrl plus the incoming query
 * string, so the incoming path plays no part. It copies only allow-listed request headers, sets
 * the user agent, timeouts and redirect policy, and for POST, DELETE and PUT buffers the request
 * body and writes it upstream. The reply body, or the error body, is read fully into memory by
 * readBody, and the first non-null value of each response header is kept. The finally block takes
 * the status and content type from the connection before disconnecting, and a shared static
 * counter tags each call's log lines.
 */
package com.zenlarix.android.tv.cview.handlers.proxy;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

/**
 * ProxyHttpClient will act as an http client for the proxy implementation which needs
 * to make calls to the provided base hostname to handle incoming proxy requests .
 */
class ProxyHttpClient {
    private static final String TAG = ProxyHttpClient.class.toString();

    /**
     * Shared by all instances and incremented once per execute call, so concurrent requests get
     * distinct ids in their log lines.
     */
    private static AtomicInteger requestCounter = new AtomicInteger(0);

    /**
     * The incoming query is appended after a "?", so a baseUrl that already holds a query gets a
     * second "?".
     */
    private final String baseUrl;
    private final String userAgent;
    /**
     * Passed to setInstanceFollowRedirects; when false, a 3xx status and its Location header are
     * relayed to the client unchanged.
     */
    private final boolean followRedirects;

    ProxyHttpClient(final String baseUrl, final String userAgent, final boolean followRedirects) {
        this.baseUrl = baseUrl;
        this.userAgent = userAgent;
        this.followRedirects = followRedirects;
    }

    /**
     * One response header with a single value; toString is used only when logging filtered
     * headers.
     */
    private class Header {
        String name;
        String value;

        Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String toString() {
            return "{" + name + ": " + value + "}";
        }
    }

    /**
     * A stream paired with its byte count for the fixed-length response; the no-argument form is
     * an empty body with a null stream.
     */
    private class Body {
        final InputStream stream;
        final int length;

        Body() {
            this.stream = null;
            this.length = 0;
        }

        Body(final InputStream stream, final int length) {
            this.stream = stream;
            this.length = length;
        }
    }

    /**
     * Drains the whole stream in 2048-byte chunks so the exact length is known up front; a null
     * stream gives an empty Body, and the source stream is left open for the caller to close.
     */
    private Body readBody(final InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return new Body();
        }

        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        final int bufSize = 2048;
        byte[] buf = new byte[bufSize];
        int n = 0;
        while ((n = inputStream.read(buf, 0, bufSize)) != -1) {
            byteStream.write(buf, 0, n);
        }
        byte[] bytes = byteStream.toByteArray();
        return new Body(new ByteArrayInputStream(bytes), bytes.length);
    }

    /**
     * Adapts any upstream code and reason phrase to NanoHTTPD's IStatus, so codes outside
     * NanoHTTPD's own enum can be returned; 404 with "Not Found" gives "404 Not Found".
     */
    class Status implements NanoHTTPD.Response.IStatus {
        private final int statusCode;
        private final String reasonPhrase;

        Status(int statusCode, String reasonPhrase) {
            this.statusCode = statusCode;
            this.reasonPhrase = reasonPhrase;
        }

        @Override
        public String getDescription() {
            return statusCode + " " + reasonPhrase;
        }

        @Override
        public int getRequestStatus() {
            return statusCode;
        }
    }

    // Request headers that are forwarded to the upstream server
    private static final HashSet<String> FORWARDED_HEADERS = new HashSet<String>() {{
        // Matching uses a case-sensitive contains, so only incoming keys spelled exactly in this
        // lower-case form are forwarded.
        add("authorization");
        add("content-type");
        add("content-length");
        add("accept-encoding");
        add("cookie");
        add("xssession");
        add("x-user-device");
    }};

    /**
     * False for Connection, which the response sets itself, and for chunked transfer-encoding,
     * because the body is re-sent with a fixed length; "Transfer-Encoding: gzip" would still pass.
     */
    private boolean isEndToEndHeader(final String name, final String value) {
        return !name.equalsIgnoreCase("Connection") &&
                !(value.equalsIgnoreCase("chunked") && name.equalsIgnoreCase("transfer-encoding"));
    }
    public NanoHTTPD.Response execute(NanoHTTPD.IHTTPSession req) {
        Body body = new Body();
        // Kept if no connection is made or getResponseCode fails, giving a 500 with an empty body.
        Status status = new Status(HttpURLConnection.HTTP_INTERNAL_ERROR, "Reverse proxy error");
        List<Header> headerList = new ArrayList<Header>();
        int requestID = requestCounter.incrementAndGet();

        String contentType = null;
        HttpURLConnection connection = null;
        OutputStream outStream = null;
        InputStream inStream = null;
        try {
            String url = baseUrl;
            final String query = req.getQueryParameterString();
            if (query != null && !query.isEmpty()) {
                url += "?" + query;
            }
            Log.v(TAG, "(" + requestID + "): execute: url: " + url);
            URL urlObj = new URL(url);
            // The prefix check is case-sensitive, and both branches store into the same
            // HttpURLConnection variable.
            if (url.startsWith("https")) {
                connection = (HttpsURLConnection)urlObj.openConnection();
            } else {
                connection = (HttpURLConnection)urlObj.openConnection();
            }
            connection.setRequestMethod(req.getMethod().toString());

            // Init all the end to end headers that need to be forwarded
            Iterator<Map.Entry<String, String> > iter =
                req.getHeaders().entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                // Any header not in the allow-list, such as host, is dropped here.
                if (FORWARDED_HEADERS.contains(entry.getKey())) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            Log.v(TAG, "(" + requestID + "): execute: request properties: "
                    + connection.getRequestProperties().keySet().toString());
            // Set after the forwarded headers, so it replaces any user-agent the client sent.
            connection.setRequestProperty("user-agent", this.userAgent);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(this.followRedirects);
            // Both timeouts are 30 seconds, in milliseconds.
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setAllowUserInteraction(false);
            switch (req.getMethod()) {
                case POST: // fall through
                case DELETE: // fall through
                case PUT:
                    // A body is sent only when content-length is present and positive; otherwise
                    // the request goes upstream with no body.
                    String retrievedContentLength = req.getHeaders().get("content-length");
                    if (retrievedContentLength == null) {
                        Log.d(TAG, "(" + requestID + "): execute: no content length data");
                        outStream = null;
                        break;
                    }
                    Integer contentLength = Integer.parseInt(retrievedContentLength);
                    if (contentLength <= 0) {
                        Log.e(TAG, "(" + requestID + "): execute: content length: " + contentLength);
                        outStream = null;
                        break;
                    }
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    final int bufSize = 2048;
                    byte[] data = new byte[bufSize];
                    InputStream instream = req.getInputStream();
                    int rc = 0;
                    int off = 0;
                    // Reads at most contentLength bytes, never past them, and stops early at end
                    // of stream, so fewer bytes may be sent; for 5000 the reads are 2048, 2048 and
                    // 904.
                    while (off < contentLength) {
                        rc = instream.read(data, 0, Math.min(bufSize, contentLength - off));
                        if (rc == -1) {
                            break;
                        }
                        byteStream.write(data, 0, rc);
                        off += rc;
                    }

                    byte[] bytes = byteStream.toByteArray();
                    Log.v(TAG, "(" + requestID + "): execute: postData length: " + bytes.length);

                    // URLConnection writes a body only with doOutput set (the JDK's refuses otherwise).
                    connection.setDoOutput(true);
                    // The bytes are forwarded as they came, with no charset decoding.
                    outStream = connection.getOutputStream();
                    outStream.write(bytes);

                    // Closed here already; the finally block closes outStream a second time.
                    outStream.flush();
                    outStream.close();
                    break;
                default:
                    outStream = null;
                    break;
            }
            // getInputStream throws an IOException for 4xx and 5xx replies; the error stream then
            // carries the upstream body so the client still receives it.
            try {
                // Continue request and try to get a response
                inStream = connection.getInputStream();
                body = readBody(inStream);
            } catch (IOException e) {
                Log.e(TAG, "(" + requestID + "): IOException: " + e.toString());
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    body = readBody(errorStream);
                }
            }
            Log.v(TAG, "(" + requestID + "): execute: read data length: " + body.length);
            // The status line is listed under a null key, which is skipped.
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                String key = entry.getKey();
                if (key == null)
                    continue;
                Iterator<String> i = entry.getValue().iterator();
                String value = null;
                // Only the first non-null value is kept, so extra values of a repeated header such
                // as Set-Cookie are lost.
                while (i.hasNext()) {
                    value = i.next();
                    if (null != value)
                        break;
                }
                if (value != null) {
                    headerList.add(new Header(key, value));
                    Log.v(TAG, "(" + requestID + "): execute: response header: "
                            + key + " : " + value);
                }
            }
        } catch (final MalformedURLException e) {
            Log.e(TAG, "(" + requestID + "): MalformedURLException: " + e.toString());
        } catch (final IOException e) {
            Log.e(TAG, "(" + requestID + "): IOException: " + e.toString());
            e.printStackTrace();
        } finally {
            // Runs after success and failure alike, so the upstream status is used whenever the
            // connection can still report one.
            if (connection != null) {
                // May be null, which is passed on to the response as is.
                contentType = connection.getContentType();
                try {
                    int statusCode = connection.getResponseCode();
                    status = new Status(statusCode, connection.getResponseMessage());
                } catch (IOException e) {
                    Log.e(TAG, "(" + requestID + "): IOException: " + e.toString());
                }
                if (null != inStream) {
                    try {
                        inStream.close();
                    } catch (IOException ex) {
                        Log.e(TAG, "getInputStream exception: " + ex.getMessage());
                    }
                }
                if (null != outStream) {
                    try {
                        outStream.close();
                    } catch (IOException ex) {
                        Log.e(TAG, "getOutputStream exception: " + ex.getMessage());
                        StackTraceElement[] stackElements = ex.getStackTrace();
                        for (int i = 0; i < stackElements.length; i++) {
                            Log.e(TAG, "getOutputStream exception stack trace: " + i + "  = " + stackElements[i].toString());
                        }
                    }
                }
                // The body is already buffered, so the returned response does not depend on this
                // connection.
                connection.disconnect();
            }
        }
        Log.v(TAG, "(" + requestID + "): httpStatus: " + status.getDescription()
            + " contentType: " + contentType);
        // Built from the buffered bytes and their exact length.
        NanoHTTPD.Response httpResponse = NanoHTTPD.newFixedLengthResponse(status, contentType,
            body.stream, body.length);
        // Headers rejected by isEndToEndHeader are logged, not sent.
        for (final Header header : headerList) {
            if (isEndToEndHeader(header.name, header.value)) {
                httpResponse.addHeader(header.name, header.value);
            } else {
                Log.v(TAG, "(" + requestID + "): response header filtered: " + header.toString());
            }
        }
        // The connection is closed and not kept alive.
        httpResponse.addHeader("Connection", "close");
        return httpResponse;
    }
}
