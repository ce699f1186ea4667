/*
 * Copies every entry of the "Settings" object into AppConfig and then replies "OK". "profileId" is
 * used as the section and each settings key as the config key. Both parameters are required;
 * otherwise nothing is written and ERR_BAD_PARAM is returned.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.storage.AppConfig;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteProfileSettingsCommand extends NativeHandlerBase
{
    private final String TAG = WriteProfileSettingsCommand.class.toString();
    private AppConfig settingsStore;

    public WriteProfileSettingsCommand(AppConfig settingsStore)
    {
        this.settingsStore = settingsStore;
    }

    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {

        Log.d(TAG, "Writing profile settings to local config: " + params);
        Object response;

        if (params.has("profileId") && params.has("Settings")) {
            String profileId = params.getString("profileId");
            JSONObject settings = params.getJSONObject("Settings");

            // Entries are written one at a time, so if a setConfig call throws, the keys written
            // before it stay stored.
            for(Iterator<String> iter = settings.keys(); iter.hasNext();) {
                String key = iter.next();

                settingsStore.setConfig(profileId,
                                        key,
                                        settings.get(key).toString());
            }
            response = "OK";
        }
        else {
            Log.e(TAG, "Wrong parameters: section, key and value needed. Got: " + params);
            response = ErrorCode.ERR_BAD_PARAM;
        }
        return JsonResponses.toJson(response);
    }
}
