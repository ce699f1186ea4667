/*
 * The default Widevine LicenseCallback. It stores a license URL taken from a properties map,
 * copies extra headers onto outgoing requests, and turns a license server response into license
 * bytes. A response whose status parses to 200 yields its body. Any other status goes to
 * handleHttpError, which maps it to an ErrorCode, reports it to the Player listener if one is set,
 * and yields an empty array. Subclasses override handleHttpError to map server-specific statuses
 * and fall back to this mapping.
 */
package com.zenlarix.android.tv.cview.drm.license;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.player.Player;
import com.zenlarix.android.tv.cview.runtime.host.UserAgentProvider;

import java.util.HashMap;
import java.util.Map;

public class WidevineLicenseCallback implements LicenseCallback {

    private final static String tag = WidevineLicenseCallback.class.toString();

    /**
     * Player listener that is informed about DRM errors.
     */
    protected Player listener;

    protected String licenseUrl;

    /**
     * Null until setHeaders is called, and while it is null applyHeaders adds nothing.
     */
    protected Map<String, String> headers;

    @Override
    public String getClientId() {
        return UserAgentProvider.getInstance().getUserAgent();
    }

    @Override
    public RequestProperties applyHeaders(RequestProperties requestProperties) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                requestProperties.setHeader(header.getKey(), header.getValue());
            }
        }
        return requestProperties;
    }

    @Override
    public byte[] onDrmResponse(DrmResponse response) {
        // If the status is not a number, for example "abc", this stays 0, so the response takes
        // the error path and is reported as HTTP 0 with the unknown error code.
        int statusCode = 0;

        try {
            statusCode = Integer.parseInt(response.getStatusCode());
        } catch (NumberFormatException e) {
            Log.d(tag, "onDrmResponse: failed to parse status code: " + response.getStatusCode());
        }

        if (statusCode != 200) {
            handleHttpError(statusCode, response);
            return new byte[0];
        } else {
            Log.d(tag, "onDrmResponse: license downloaded");
            return response.getBody();
        }
    }

    protected void handleHttpError(int statusCode, DrmResponse response) {
        ErrorCode errorCode;

        switch (statusCode) {
            // 401 and 403 both map to the unauthorized code, and any other status, including 0,
            // maps to the unknown error.
            case 401:
                Log.e(tag, "onHttpError: HTTP 401 Unauthorized");
                errorCode = ErrorCode.ERR_MAPPLAYER_DRM_UNAUTHORIZED;
                break;
            case 403:
                Log.e(tag, "onHttpError: HTTP 403 Forbidden");
                errorCode = ErrorCode.ERR_MAPPLAYER_DRM_UNAUTHORIZED;
                break;
            default:
                Log.e(tag, "onHttpError: HTTP " + statusCode);
                errorCode = ErrorCode.ERR_MAPPLAYER_DRM_UNKNOWN_ERROR;
                break;
        }

        if (listener != null) {
            listener.reportError(errorCode);
        }
    }

    @Override
    public void onResponseTimeout() {
        Log.e(tag, "onDrmResponseTimeout");
        if (listener != null) {
            listener.reportError(ErrorCode.ERR_MAPPLAYER_DRM_LICENSE_ACQUISITION_TIMEOUT);
        }
    }

    /**
     * Setting Player Listener
     *
     * @param listener MAPPlayer interface implementation.
     */
    @Override
    public void setListener(Player listener) {
        this.listener = listener;
    }

    @Override
    public void setProperties(Map<String, String> properties) {
        if (properties == null) {
            return;
        }

        // Only this key is read. If the key is present with a null value, licenseUrl is cleared.
        if (properties.containsKey("widevineLicenseUrl")) {
            licenseUrl = properties.get("widevineLicenseUrl");
            Log.d(tag, "setProperties: licenseUrl: " + licenseUrl);
        }
    }

    @Override
    public DrmScheme getDrmScheme() {
        return DrmScheme.WIDEVINE;
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        // The map is copied, so later changes to the caller's map do not change the headers that
        // are sent.
        this.headers = new HashMap<>(headers);
    }

    @Override
    public String getLicenseUrl() {
        return licenseUrl;
    }

}
