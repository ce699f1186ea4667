/*
 * Builds a GET-style URL from a host, a path and a parameter map, then fetches it on AsyncTask's
 * thread pool and hands the response body to listeners. Per-request options are taken from the
 * caller where present and from the shared defaults otherwise. send() is the only entry point to
 * the network: it posts to the main looper, which starts a FetchTask. The task calls the request's
 * success listener and then the global one with the body, or the failure listener on a bad status
 * or an exception. By default the failure listener is a RetryHandler that calls send() again on
 * the same object, up to a counted limit.
 */
package com.talmetec.plugin.core.comm;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.talmetec.plugin.core.log.DebugLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequest {
    public interface SuccessListener {
        void onSuccess(String content, HttpURLConnection connection);
    }

    public interface FailureListener {
        void onFailure(HttpURLConnection c);
    }

    private String host;
    private String path;
    private Map<String, Object> params;
    private Map<String, Object> options;
    /**
     * Read-only fallback options used by the constructor for each key the caller leaves out; put()
     * on it throws UnsupportedOperationException.
     */
    public static Map<String, Object> defaults;

    private SuccessListener successListener;
    private FailureListener failureListener;
    /**
     * Static, so when set it receives every successful response from every HttpRequest, after that
     * request's own success listener.
     */
    private static SuccessListener globalListener = null;

    static {
        // Default retry policy: three resends, 5000 ms apart.
        Map<String, Object> def = new HashMap<String, Object>();

        def.put("method", "GET");
        def.put("requestHeaders", new HashMap<String, String>());
        def.put("maxRetries", 3);
        def.put("retryAfter", 5000);

        defaults = Collections.unmodifiableMap(def);
    }

    public HttpRequest(String host, String path, Map<String, Object> params) {
        this(host, path, params, null);
    }

    /**
     * Only the four known option keys are copied, so any other key in options is ignored. A key
     * present with a null value overrides the default with null.
     */
    public HttpRequest(String host, String path, Map<String, Object> params, Map<String, Object> options) {
        try {
            if (options == null) {
                options = new HashMap<String, Object>();
            }

            this.options = new HashMap<String, Object>();

            this.options.put(
                    "method",
                    options.containsKey("method")
                            ? options.get("method")
                            : defaults.get("method"));

            this.options.put(
                    "requestHeaders",
                    options.containsKey("requestHeaders")
                            ? options.get("requestHeaders")
                            : defaults.get("requestHeaders"));

            this.options.put(
                    "maxRetries",
                    options.containsKey("maxRetries")
                            ? options.get("maxRetries")
                            : defaults.get("maxRetries"));

            this.options.put(
                    "retryAfter",
                    options.containsKey("retryAfter")
                            ? options.get("retryAfter")
                            : defaults.get("retryAfter")
            );

            // The params map is copied, so a later addParam() never changes the caller's map.
            this.params = params == null
                    ? new HashMap<String, Object>()
                    : new HashMap<String, Object>(params);

            this.setHost(host != null ? host : "");
            this.setPath(path != null ? path : "");

            // The options hold boxed Integers, so they are unboxed through int casts; retryAfter
            // is then widened to long for Thread.sleep.
            final int max = (int) this.options.get("maxRetries");
            final long retryDelay = (int) this.options.get("retryAfter");

            // A fresh RetryHandler per request, so retry counts are not shared between requests; a
            // later setFailureListener call replaces it and retrying stops.
            this.setFailureListener(new RetryHandler(this, max, retryDelay));
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public HttpRequest setFailureListener(FailureListener listener) {
        this.failureListener = listener;

        return this;
    }

    public HttpRequest setSuccessListener(SuccessListener listener) {
        this.successListener = listener;

        return this;
    }

    public HttpRequest addParam(String name, Object value) {
        this.params.put(name, value);

        return this;
    }

    /**
     * The query is rebuilt on every call, so parameters added after construction, such as the ones
     * PreloadClient adds before sending, are included.
     */
    public String getFullUrl() {
        StringBuilder url = new StringBuilder();

        url.append(this.getHost()).append(this.getPath()).append(this.buildQuery());

        return url.toString();
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Returns "" when there are no params; otherwise returns "?" plus encoded pairs joined by '&',
     * in HashMap iteration order, which is unspecified.
     */
    public String buildQuery() {
        try {
            if (this.params != null && !this.params.isEmpty()) {
                StringBuilder bodyBuilder = new StringBuilder();
                bodyBuilder.append("?");

                for (Map.Entry<String, Object> param : this.params.entrySet()) {
                    // Entries whose value is null are left out of the query entirely.
                    if (param.getValue() == null) {
                        continue;
                    }

                    bodyBuilder.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    bodyBuilder.append("=");
                    // Map values are serialised as a JSON object before encoding. URLEncoder turns
                    // a space into '+', so {q: "a b"} gives "q=a+b".
                    bodyBuilder.append(
                            param.getValue() instanceof Map
                                    ? URLEncoder.encode(new JSONObject((Map)param.getValue()).toString(), "UTF-8")
                                    : URLEncoder.encode(param.getValue().toString(), "UTF-8")
                    );
                    bodyBuilder.append("&");
                }

                // Drops the trailing '&'. If every value was null only "?" was written, and this
                // returns "" (length 1 minus 1).
                return bodyBuilder.substring(0, bodyBuilder.length() - 1);
            }
        } catch (UnsupportedEncodingException ex) {
            DebugLog.logException(ex);
        }

        return "";
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The task is started from the main looper and runs on AsyncTask's shared thread pool.
     */
    public void send() {
        // The request is not run here: a Runnable is posted to the main looper, and that Runnable
        // starts the task. Each call creates a new FetchTask, so a retried request runs as a
        // separate task.
        Handler h = new Handler(Looper.getMainLooper());

        h.post(new Runnable() {
            @Override
            public void run() {
                FetchTask f = new FetchTask();

                // The URL is computed when the Runnable runs, not when send() was called.
                f.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{getFullUrl()});
            }
        });
    }

    /**
     * Runs entirely on a pool thread, so every listener call it makes, success or failure, happens
     * off the main thread.
     */
    private class FetchTask extends AsyncTask {
        protected String doRequest(String... par) {
            String ret = null;
            HttpURLConnection conn = null;

            try {
                URL url = new URL(par[0]);

                DebugLog.debug("XHR Req: " + url.toExternalForm());

                conn = (HttpURLConnection) url.openConnection();

                conn.setConnectTimeout(30 * 1000); // set timeout to 30 seconds

                if (options.containsKey("method")) {
                    conn.setRequestMethod(options.get("method").toString());
                }

                if (options.containsKey("requestHeaders")) {
                    Object headers = options.get("requestHeaders");

                    // Header values must form a Map; any other type throws and ends up in the
                    // catch block, which calls the failure listener.
                    if (headers instanceof Map) {
                        @SuppressWarnings("unchecked") Map<String, String> h = (Map<String, String>) headers;

                        for (Map.Entry<String, String> entry : h.entrySet()) {
                            conn.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                    } else {
                        throw new IllegalStateException("requestHeaders contains an extraneous type value.");
                    }
                }

                conn.getRequestProperties();
                System.getProperty("http.agent");
                int res = conn.getResponseCode();

                // Status codes 200 through 399 count as success. Any other code calls the failure
                // listener and returns null without reading the body.
                if (res < 200 || res >= 400) {
                    failureListener.onFailure(conn);
                    return null;
                }

                // get response
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String line;
                boolean first = true;

                // Lines are joined with '\n' and no newline is added after the last one, so a body
                // of "a\nb\n" comes back as "a\nb".
                while ((line = reader.readLine()) != null) {
                    if (!first) {
                        sb.append('\n');
                    }

                    sb.append(line);
                    first = false;
                }

                reader.close();

                ret = sb.toString();

                // Both success callbacks run before the finally block disconnects, so the
                // connection can still be inspected inside them.
                if (successListener != null) {
                    successListener.onSuccess(ret, conn);
                }

                if (globalListener != null) {
                    globalListener.onSuccess(ret, conn);
                }
            } catch (Exception e) {
                // Any exception, including a failed connect or a header type error, goes to the
                // same failure path as a bad status code; conn may still be null here.
                failureListener.onFailure(conn);

                DebugLog.logException(e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return ret;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doRequest((String[]) params);
        }
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Holds a per-request retry counter that lives across all the send() calls made for the same
     * HttpRequest.
     */
    private class RetryHandler implements HttpRequest.FailureListener {
        private HttpRequest request;
        private long retryDelay;
        private int maxRetries;
        private int retries = 0;

        public RetryHandler(HttpRequest request, int maxRetries, long retryDelay) {
            this.maxRetries = maxRetries;
            this.request = request;
            this.retryDelay = retryDelay;
        }

        @Override
        public void onFailure(HttpURLConnection c) {
            try {
                // With maxRetries 3 the request is sent at most four times: the first send plus
                // three retries, each logged as "1 of 3", "2 of 3", "3 of 3".
                if (retries < maxRetries) {
                    retries++;

                    DebugLog.warn(String.format("Request failed. Retrying in %sms (%s of %s).", retryDelay, retries, maxRetries));
                    // Sleeps on the pool thread that reported the failure, before send() posts the
                    // next attempt.
                    Thread.sleep(retryDelay);
                    request.send();
                } else {
                    DebugLog.error("Aborting failed request. Max retries reached.");

                    // After the limit is reached the counter resets, so a later manual send() gets
                    // the full retry budget again.
                    retries = 0;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }
}
