/*
 * Passes a UI upgrade request to the activity. "name" and "version" are read from params and
 * handed to upgradeUi, whose result becomes the reply. If either key is missing, nothing is called
 * and ERR_BAD_PARAM is returned through toJson.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.bridge.MethodHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class UiUpgradeCommand extends NativeHandlerBase implements MethodHandler
{
    private final String TAG = UiUpgradeCommand.class.toString();

    private NitroActivity activity;

    public UiUpgradeCommand(NitroActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        Object response;
        Log.d(TAG, "Sending UI upgrade request: " + params);

        if (params.has("name") && params.has("version")) {
            String name = params.getString("name");
            String version = params.getString("version");
            // The reply is exactly upgradeUi's return value, so whether it reports success or
            // failure is decided by the activity.
            response = activity.upgradeUi(name, version);
        }
        else {
            Log.e(TAG, "Wrong parameters: version needed. Got: " + params);
            response = ErrorCode.ERR_BAD_PARAM;
        }
        return JsonResponses.toJson(response);
    }
}
