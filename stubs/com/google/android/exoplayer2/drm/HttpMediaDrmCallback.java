// Stand-in for ExoPlayer 2.8's drm.HttpMediaDrmCallback, not served by any registry: POSTs the key
// or provisioning request to the licence server and returns the body; an HTTP error status throws
// k.r.e (InvalidResponseCodeException), a failed connection an IOException with the cause inside.
package com.google.android.exoplayer2.drm;

import android.text.TextUtils;

import com.google.android.exoplayer2.k.r;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class HttpMediaDrmCallback implements MediaDrmCallback {
    private final String defaultLicenseUrl;
    private final DefaultHttpDataSourceFactory dataSourceFactory;
    private final Map<String, String> keyRequestProperties = new HashMap<>();

    public HttpMediaDrmCallback(String defaultLicenseUrl, DefaultHttpDataSourceFactory dataSourceFactory) {
        this.defaultLicenseUrl = defaultLicenseUrl;
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * Stores a null name or value without a check, unlike ExoPlayer, which rejects nulls here.
     */
    public void setKeyRequestProperty(String name, String value) {
        keyRequestProperties.put(name, value);
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws IOException {
        return post(request.getDefaultUrl() + "&signedRequest=" + new String(request.getData()), null, new HashMap<String, String>());
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request, String mediaProvidedUrl) throws Exception {
        // Prefers the constructor's licence URL and uses the request's URL only when that is
        // empty, unlike ExoPlayer, which uses the request's URL and falls back to the default only
        // when the request's is empty.
        String url = TextUtils.isEmpty(defaultLicenseUrl) ? request.getDefaultUrl() : defaultLicenseUrl;
        // Sends no SOAPAction header for PlayReady, which ExoPlayer adds to key requests.
        return post(url, request.getData(), keyRequestProperties);
    }

    private byte[] post(String url, byte[] data, Map<String, String> headers) throws IOException {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(dataSourceFactory.connectTimeoutMillis);
            connection.setReadTimeout(dataSourceFactory.readTimeoutMillis);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", dataSourceFactory.userAgent);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setDoOutput(data != null);
            if (data != null) {
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                // HTTP header names are case-insensitive, so the error's headers are looked up that way.
                Map<String, List<String>> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) {
                        responseHeaders.put(header.getKey(), header.getValue());
                    }
                }
                r.e error = new r.e(code, responseHeaders);
                connection.disconnect();
                throw error;
            }
        } catch (r.e e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new IOException("Unable to connect to " + url, e);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
