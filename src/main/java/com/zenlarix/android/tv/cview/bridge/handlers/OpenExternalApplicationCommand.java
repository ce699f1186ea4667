/*
 * Hands an app-launch request to the shared ExternalAppLauncher and replies with whatever
 * launchApp returns; the request must carry a "name" key.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.core.ExternalAppLauncher;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenExternalApplicationCommand extends NativeHandlerBase
{
    private final String TAG = OpenExternalApplicationCommand.class.toString();

    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        Object response;
        // Null params and params without "name" both yield ERR_BAD_PARAM, which is passed to
        // toJson rather than errorToJson.
        if (params == null) {
            Log.e(TAG, "Missing params");
            response = ErrorCode.ERR_BAD_PARAM;
        }
        else if (params.has("name")) {
            // The whole params object is forwarded, so launchApp can read keys beyond "name".
            response = ExternalAppLauncher.getInstance().launchApp(params);
        }
        else {
            Log.e(TAG, "Missing params.name");
            response = ErrorCode.ERR_BAD_PARAM;
        }
        return JsonResponses.toJson(response);
    }

}
