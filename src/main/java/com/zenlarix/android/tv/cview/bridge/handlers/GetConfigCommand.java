/*
 * Reads several values from one AppConfig section. Params must carry a "section" string and a
 * "keys" array, and the reply maps each requested key to its stored value. Missing either
 * parameter yields ERR_BAD_PARAM.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.storage.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetConfigCommand extends NativeHandlerBase
{
    private final String TAG = GetConfigCommand.class.toString();
    private AppConfig settingsStore;

    public GetConfigCommand(AppConfig settingsStore)
    {
        this.settingsStore = settingsStore;
    }

    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        Log.d(TAG, "Serving config: " + params);
        JSONObject response = new JSONObject();

        if (params.has("section") && params.has("keys")) {
            String section = params.getString("section");
            JSONArray keys = params.getJSONArray("keys");
            for (int i=0; i<keys.length(); ++i) {
                // Each array element is cast to String, so a non-string entry such as a number
                // throws ClassCastException out of handle.
                String key = (String)keys.get(i);
                String value = settingsStore.getConfig(section, key);
                // Absent values are reported as empty strings rather than left out, so every
                // requested key appears in the reply. For example, keys ["a","b"] with only "a"
                // stored give {"a": value, "b": ""}, and an empty keys array gives {}.
                if (value == null) value = "";
                response.put(key, value);
            }
        }
        else {
            Log.e(TAG, "Wrong parameters: section, keys needed. Got: " + params);
            return JsonResponses.errorToJson(ErrorCode.ERR_BAD_PARAM);
        }
        return JsonResponses.toJson(response);
    }
}
