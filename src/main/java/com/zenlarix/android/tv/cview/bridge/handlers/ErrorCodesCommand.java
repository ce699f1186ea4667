/*
 * Publishes the whole ErrorCode table as {"errorCodes": {NAME: code, ...}}, with one entry for
 * each constant in ErrorCode.values(). These are the same codes other handlers return through
 * JsonResponses.errorToJson.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodesCommand extends NativeHandlerBase
{
    private final String TAG = ErrorCodesCommand.class.toString();

    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        Log.d(TAG, "Returning platform definitions");
        JSONObject response = new JSONObject();
        JSONObject errors = new JSONObject();

        for (ErrorCode code : ErrorCode.values()) {
            // Keys are the enum constant names, such as ERR_BAD_PARAM, each mapped to that
            // constant's getCode() value.
            errors.put(code.name(), code.getCode());
        }
        response.put("errorCodes", errors);

        return JsonResponses.toJson(response);
    }
}
