/*
 * A fixed catalogue of error codes, each pairing a numeric code with a readable message. The codes
 * fall into general values, map player values in the 1300s and DRM values from 1350 to 1357.
 * isDrmError groups the DRM constants, and toString formats the code and message for logs.
 */
package com.zenlarix.android.tv.cview.core;

/**
 * Defines globally available error codes
 */
public enum ErrorCode {
    ERR_OK(0, "No error"),

    ERR_UNKNOWN(1, "Unknown error"),

    /**
     * General errors
     */
    ERR_BAD_PARAM(2, "Bad param"),
    ERR_NOT_SUPPORTED(12, "Not supported"),

    /**
     * Map player errors
     */
    ERR_MAPPLAYER_PLAYER_NOT_FOUND (1301, "Player not found"),
    ERR_MAPPLAYER_PLAY_FAILED(1308, "Failed to start playback"),
    ERR_MAPPLAYER_RESOLUTION_UNAVAILABLE(1317, "Resolution unavailable"),
    ERR_MAPPLAYER_UNKNOWN_ERROR(1318, "Unknown playback error"),
    ERR_MAPPLAYER_UNKNOWN_PLAYER_POSITION(1320, "Unknown player position"),

    /**
     * DRM module errors
     */
    ERR_MAPPLAYER_DRM_UNAUTHORIZED(1350, "Unauthorized to download DRM license"),
    ERR_MAPPLAYER_DRM_UNKNOWN_ERROR(1351, "Unknown DRM error"),
    ERR_MAPPLAYER_DRM_DEVICE_LIMIT_EXCEEDED(1352, "DRM error: device limit exceeded"),
    ERR_MAPPLAYER_DRM_USER_NOT_ENTITLED(1353, "DRM error: user not entitled"),
    ERR_MAPPLAYER_DRM_REGION_BLOCKED(1354, "DRM error: region blocked"),
    ERR_MAPPLAYER_DRM_LICENSE_ACQUISITION_TIMEOUT(1355, "DRM error: timeout in getting license"),
    ERR_MAPPLAYER_DRM_MERCHANT_ERROR(1356, "DRM error: invalid merchant information"),
    ERR_MAPPLAYER_DRM_ASSET_NOT_FOUND(1357, "DRM error: asset not found");

    /**
     * Every constant has a distinct code. Nothing shown here looks a constant up by its code.
     */
    private final int code;
    private final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * All eight DRM constants, 1350 to 1357, are listed explicitly. A new DRM constant returns
     * false here unless it is added to this switch.
     */
    public boolean isDrmError() {
        switch (this) {
            case ERR_MAPPLAYER_DRM_DEVICE_LIMIT_EXCEEDED:
            case ERR_MAPPLAYER_DRM_REGION_BLOCKED:
            case ERR_MAPPLAYER_DRM_UNAUTHORIZED:
            case ERR_MAPPLAYER_DRM_LICENSE_ACQUISITION_TIMEOUT:
            case ERR_MAPPLAYER_DRM_UNKNOWN_ERROR:
            case ERR_MAPPLAYER_DRM_USER_NOT_ENTITLED:
            case ERR_MAPPLAYER_DRM_MERCHANT_ERROR:
            case ERR_MAPPLAYER_DRM_ASSET_NOT_FOUND:
                return true;
            default:
                return false;
        }
    }

    /**
     * Example: ERR_BAD_PARAM prints as "Error: 2(Bad param)". The constant's name is not part of
     * the text.
     */
    public String toString() {
        return "Error: " + code + "(" + message+ ")";
    }
}
