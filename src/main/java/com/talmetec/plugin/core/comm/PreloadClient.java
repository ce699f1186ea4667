/*
 * Queues requests while any named preloader is still registered and releases them once the list is
 * empty. The list starts with "FastData". That entry is removed only when handleResponse accepts a
 * /data reply carrying host, code, period and bucket. Queued requests are grouped under the key
 * from getKey(). flush() sends each request with its group key as the "code" parameter and gives
 * requests without a host the current base URL. fetchWithCallback bypasses the queue and sends at
 * once, routing its reply through handleResponse.
 */
package com.talmetec.plugin.core.comm;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.talmetec.plugin.core.log.DebugLog;

import java.net.HttpURLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class PreloadClient {
    public interface DataListener {
        void onData(Map<String, Object> data);
    }

    private final List<String> preloaders;
    private char code_prefix = 'U';
    private String host;
    private String code;
    /**
     * Starts at -1 and goes up only in nextKey, so the first key made through nextKey uses suffix
     * 0.
     */
    private int code_counter = -1;
    private final boolean secure;
    private int period;
    private String bucket;
    /**
     * Queues of requests keyed by getKey(). "nocode" holds the requests made before handleResponse
     * has set a code.
     */
    private Map<String, Queue<HttpRequest>> pending;

    private DataListener data_listener;

    public PreloadClient(String host, boolean secure) {
        setHost(host != null ? host : "data.tracker.example");
        this.secure = secure;
        preloaders = new ArrayList<>();
        preloaders.add("FastData");
        period = 5;
        pending = new ConcurrentHashMap<>();
    }

    public static String stripScheme(String url) {
        int pos = url.indexOf("//");

        if (pos > -1) {
            url = url.substring(pos + 2);
        }

        return url;
    }

    public static String buildUrl(String host, boolean secure) {
        return (secure ? "https://" : "http://") + host;
    }

    public int getPeriod() {
        return period;
    }

    /**
     * Changes the prefix and the counter that later enqueue calls group under. Requests already
     * queued keep their old key.
     */
    public String nextKey(char prefix) {
        ++code_counter;
        code_prefix = prefix;
        return this.getKey();
    }

    /**
     * A true flag selects prefix 'L'; false selects 'V'.
     */
    public String nextKeyFor(boolean is_video) {
        return this.nextKey(is_video ? 'L' : 'V');
    }

    public void setListener(DataListener listener) {
        data_listener = listener;
    }

    public void handleResponse(String data) {
        try {
            if (data == null || data.length() == 0) {
                DebugLog.error("FastData empty response");
                return;
            }

            // strip the JSONP callback wrapper
            data = data.substring(7, data.length() - 1);

            // Only what remains after dropping the first seven characters and the final one must
            // parse as JSON. Without an object under "q" the reply is logged as wrong.
            JSONObject json = new JSONObject(data);

            if (json.has("q")) {
                JSONObject q = json.getJSONObject("q");
                String host = "";
                String code = "";
                String period = "";
                String bucket = "";

                if ( q.has("h") ) {
                    host = q.getString("h");
                }

                if ( q.has("c") ) {
                    code = q.getString("c");
                }

                if ( q.has("pt") ) {
                    period = q.getString("pt");
                }

                if ( q.has("b") ) {
                    bucket = q.getString("b");
                }

                // All four fields must be non-empty or nothing is applied. In the code, the first
                // character becomes the prefix and the rest is stored, so a code "Sabc" gives
                // prefix 'S', code "abc", and key "Sabc_-1" if nextKey was never called.
                if ( host.length() > 0 && code.length() > 0 &&
                        period.length() > 0 && bucket.length() > 0 )
                {
                    this.code_prefix = code.charAt(0);
                    this.code = code.substring(1);
                    this.setHost(host);
                    this.period = Integer.parseInt(period);
                    this.bucket = bucket;

                    DebugLog.notice( String.format("FastData '%s' is ready.", code) );

                    // Requests queued before a code existed are moved under the new key, so flush
                    // tags them with the real code instead of "nocode".
                    Queue<HttpRequest> batch = pending.get("nocode");

                    if (batch != null && batch.size() > 0){
                        pending.put(getKey(), batch);
                        pending.remove("nocode");
                    }

                    // Removing the preloader triggers a forced flush. That sends every queued
                    // request at once, provided no other preloader remains.
                    removePreloader("FastData");

                    return;
                }
            }

            DebugLog.error("FastData response is wrong.");
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public void fetchPath(String path, Map<String, Object> params, HttpRequest.SuccessListener listener) {
        try {
            if (params == null) {
                params = new HashMap<>();
            }

            // "code" is stripped from the caller's map itself, so flush can supply the group key.
            // The empty host makes flush fill in the base URL.
            params.remove("code");
            HttpRequest request = new HttpRequest("", path, params);
            request.setSuccessListener(listener);

            enqueue(request);
        } catch (Exception e) {
            Log.e("Communication", e.getMessage());
        }
    }

    public void fetch(Map<String, Object> params) {
        fetchWithCallback(params, null);
    }

    public void fetchWithCallback(Map<String, Object> params, final HttpRequest.SuccessListener listener) {
        try {
            if (params == null) {
                params = new HashMap<>();
            }

            params.remove("code");
            // The reply format defaults to jsonp, which is the wrapped form that handleResponse
            // strips before parsing JSON.
            params.put("outputformat", (params.containsKey("outputformat") ? params.get("outputformat") : "jsonp"));
            params.put("timemark", System.currentTimeMillis());

            // Needs a "system" entry in params: if it is missing, toString() throws, the exception
            // is logged and no request is sent.
            Log.i("Request", "NQS /data " + params.get("system").toString());

            HttpRequest request = new HttpRequest(getBaseUrl(), "/data", params);
            request.setSuccessListener(new HttpRequest.SuccessListener() {
                @Override
                public void onSuccess(String content, HttpURLConnection connection) {
                    handleResponse(content);

                    if (listener != null) {
                        listener.onSuccess(content, connection);
                    }
                }
            });
            request.send();
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
    }

    /**
     * Returns "nocode" until handleResponse sets a code; after that it returns prefix + code + "_"
     * + counter.
     */
    public String getKey() {
        return this.code == null ? "nocode" : this.code_prefix + this.code + "_" + code_counter;
    }

    public boolean containsPreloader(String name) {
        return preloaders != null && preloaders.contains(name);
    }

    public String getBaseUrl() {
        return buildUrl(host, secure);
    }

    public void addPreloader(String name) {
        preloaders.add(name);
    }

    public void removePreloader(String name) {
        try {
            boolean removed = preloaders.remove(name);

            // A flush is forced only when a name was actually in the list.
            if (removed) {
                flush(true);
            } else {
                Log.w("Communication", "Trying to remove unexistent preloader: " + name);
            }
        } catch (Exception e) {
            Log.e("Communication", e.getMessage());
        }
    }

    public void setHost(String host) {
        this.host = stripScheme(host);
    }

    /**
     * Creates the queue for the current key on first use, stamps the request with the time of
     * queueing, then tries a non-forced flush.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private synchronized void enqueue(HttpRequest request) {
        try {
            String key = getKey();

            if (!pending.containsKey(key)) {
                pending.put(key, new ArrayDeque<HttpRequest>());
            }

            // add timemark
            request.addParam("timemark", System.currentTimeMillis());

            pending.get(key).add(request);

            flush(false);
        } catch (Exception e) {
            Log.e("Communication", e.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private synchronized void flush(boolean force) {
        // Sends nothing while any preloader is registered; requests then wait until
        // removePreloader empties the list.
        if (preloaders.isEmpty() && !pending.isEmpty()) {
            for (Map.Entry<String, Queue<HttpRequest>> pair : pending.entrySet()) {
                for (HttpRequest request : pair.getValue()) {
                    // Every request is tagged with the key of the queue it sat in.
                    request.addParam("code", pair.getKey());

                    // Requests queued by fetchPath have an empty host, so they get the host
                    // current at flush time, which may come from a /data reply.
                    if (request.getHost() == null || request.getHost().isEmpty()) {
                        request.setHost(getBaseUrl());
                    }

                    // The data listener sees each request's params, including "code", only on
                    // flushes forced by removePreloader.
                    if (force && data_listener != null) {
                        data_listener.onData(request.getParams());
                    }

                    request.send();
                }
            }

            // Every queue is dropped after sending, so each queued request is sent once by this
            // client; any later resends come from its retry handler.
            pending.clear();
        }
    }
}
