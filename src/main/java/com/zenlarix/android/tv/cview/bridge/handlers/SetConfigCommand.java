/*
 * Stores one value in AppConfig under a section and key taken from params, and replies "OK".
 * "section", "key" and "value" must all be present; otherwise nothing is written and ERR_BAD_PARAM
 * is returned through toJson.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.storage.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class SetConfigCommand extends NativeHandlerBase
{
    private final String TAG = SetConfigCommand.class.toString();
    private AppConfig settingsStore;

    public SetConfigCommand(AppConfig settingsStore)
    {
        this.settingsStore = settingsStore;
    }

    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        Log.d(TAG, "Setting config: " + params);
        Object response;

        if (params.has("section") && params.has("key") && params.has("value")) {
            String section = params.getString("section");
            String key = params.getString("key");
            String value = params.getString("value");

            // The store is written before the reply is set, so "OK" is returned only after
            // setConfig has returned without throwing.
            settingsStore.setConfig(section, key, value);
            response = "OK";
        }
        else {
            Log.e(TAG, "Wrong parameters: section, key and value needed. Got: " + params);
            response = ErrorCode.ERR_BAD_PARAM;
        }
        return JsonResponses.toJson(response);
    }
}
