/*
 * A Widevine license callback that gives 403, 404 and 412 responses their own error codes (user
 * not entitled, asset not found, merchant error). Every other status, such as 401, goes to the
 * parent's mapping. Each call reports exactly one error, and only to a listener that has been set.
 */
package com.zenlarix.android.tv.cview.drm.license;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;

public class PreconditionLicenseCallback extends WidevineLicenseCallback {

    private final static String tag = PreconditionLicenseCallback.class.toString();

    public PreconditionLicenseCallback() {
    }

    @Override
    protected void handleHttpError(int statusCode, DrmResponse response) {
        ErrorCode errorCode;

        switch (statusCode) {
            case 403:
                errorCode = ErrorCode.ERR_MAPPLAYER_DRM_USER_NOT_ENTITLED;
                Log.e(tag, "onHttpError: HTTP 403 Forbidden (" + errorCode.getMessage() + ")");
                break;
            case 404:
                errorCode = ErrorCode.ERR_MAPPLAYER_DRM_ASSET_NOT_FOUND;
                Log.e(tag, "onHttpError: HTTP 404 Not found (" + errorCode.getMessage() + ")");
                break;
            case 412:
                errorCode = ErrorCode.ERR_MAPPLAYER_DRM_MERCHANT_ERROR;
                Log.e(tag, "onHttpError: HTTP 412 Precondition failed ("
                        + errorCode.getMessage() + ")");
                break;
            // Returning right after the parent call keeps the error from being reported a second
            // time.
            default:
                super.handleHttpError(statusCode, response);
                return;
        }

        if (listener != null) {
            listener.reportError(errorCode);
        }
    }
}
