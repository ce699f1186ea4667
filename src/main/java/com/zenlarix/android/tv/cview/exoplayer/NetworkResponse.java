/*
 * Wraps the result of a DRM license request as a DrmResponse, built from either a response body or
 * the exception that ended the request. When the exception is an r.e, its fields c and d supply
 * the status code and headers.
 */
package com.zenlarix.android.tv.cview.exoplayer;

import com.google.android.exoplayer2.k.r;
import com.zenlarix.android.tv.cview.drm.license.DrmResponse;

import java.net.HttpURLConnection;
import java.util.List;

public class NetworkResponse implements DrmResponse {

    private byte[] body = new byte[0];
    private Exception error;
    private r.e responseException;

    public NetworkResponse(byte[] body) {
        this.body = body;
    }

    public NetworkResponse(Exception error) {
        this.error = error;
        if (error instanceof r.e) {
            responseException = (r.e) error;
        }
    }

    @Override
    public String getStatusCode() {
        // Status is 200 with no error, 0 for an error that is not an r.e, and c for an r.e; for
        // example, c of 403 yields "403".
        int code = error == null ? HttpURLConnection.HTTP_OK : 0;
        code = responseException != null ? responseException.c : code;
        return String.valueOf(code);
    }

    @Override
    public String getHeader(String key) {
        if (responseException == null) {
            return null;
        }
        if (!responseException.d.containsKey(key)) {
            return null;
        }
        List<String> headers = responseException.d.get(key);
        if (headers.isEmpty()) {
            return null;
        }
        return headers.get(0);
    }

    @Override
    public byte[] getBody() {
        return body;
    }
}
