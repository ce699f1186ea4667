/*
 * Answers a batch request by looking only at the first entry of the "commands" array.
 * "IsTeletextAvailable" gives false, any other first entry gives 0, and a missing array gives
 * ERR_BAD_PARAM.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VidBatchCommandHandler extends NativeHandlerBase
{
    private final String TAG = VidBatchCommandHandler.class.toString();

    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        Object response;

        if (params.has("commands")) {
            JSONArray commands = params.getJSONArray("commands");
            // An empty array makes get(0) throw JSONException, which leaves handle; entries after
            // the first are never read.
            response = "IsTeletextAvailable".equals(commands.get(0)) ? Boolean.valueOf(false)
                    : Integer.valueOf(0);
        }
        else {
            Log.e(TAG, "Wrong parameters: 'commands' is missing: " + params);
            response = ErrorCode.ERR_BAD_PARAM;
        }
        return JsonResponses.toJson(response);
    }
}
