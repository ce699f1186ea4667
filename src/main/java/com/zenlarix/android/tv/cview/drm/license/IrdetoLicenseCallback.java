/*
 * A Widevine license callback that refines HTTP 403 errors using the server's X-Irdeto-Error-Code
 * header and leaves every other status to the parent. The header value selects an entitlement,
 * region or device-limit error, and a missing or unrecognised value becomes the unknown error. For
 * example, a 403 with REGION_BLOCKED reports the region-blocked code.
 */
package com.zenlarix.android.tv.cview.drm.license;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;

public class IrdetoLicenseCallback extends WidevineLicenseCallback {

    private final static String tag = IrdetoLicenseCallback.class.toString();

    public IrdetoLicenseCallback() {
    }

    private String getIrdetoErrorCode(DrmResponse response) {
        String irdetoErrorCode = response.getHeader("X-Irdeto-Error-Code");

        // An empty string is used instead of null because a switch on a null String throws
        // NullPointerException.
        if (irdetoErrorCode == null) {
            irdetoErrorCode = "";
        }

        return irdetoErrorCode;
    }

    @Override
    protected void handleHttpError(int statusCode, DrmResponse response) {
        ErrorCode errorCode;

        switch (statusCode) {
            case 403:
                String irdetoErrorCode = getIrdetoErrorCode(response);
                switch (irdetoErrorCode) {
                    case "USER_NOT_ENTITLED":
                        errorCode = ErrorCode.ERR_MAPPLAYER_DRM_USER_NOT_ENTITLED;
                        break;
                    case "REGION_BLOCKED":
                        errorCode = ErrorCode.ERR_MAPPLAYER_DRM_REGION_BLOCKED;
                        break;
                    case "DEVICE_LIMIT_EXCEEDED":
                        errorCode = ErrorCode.ERR_MAPPLAYER_DRM_DEVICE_LIMIT_EXCEEDED;
                        break;
                    default:
                        errorCode = ErrorCode.ERR_MAPPLAYER_DRM_UNKNOWN_ERROR;
                }
                Log.e(tag, "onHttpError: HTTP 403 Forbidden (" + errorCode.getMessage() + ")");
                break;
            // For example, a 401 goes to the parent and is reported as unauthorized. The parent
            // reports on its own, so returning here keeps the error from being reported twice.
            default:
                super.handleHttpError(statusCode, response);
                return;
        }

        if (listener != null) {
            listener.reportError(errorCode);
        }
    }

}
