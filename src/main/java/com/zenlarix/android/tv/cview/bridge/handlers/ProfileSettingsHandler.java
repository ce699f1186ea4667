/*
 * Reads the requested settings of one profile from the local AppConfig and returns them as an
 * object keyed by setting name.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.storage.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSettingsHandler extends NativeHandlerBase {

  private final String tag = ProfileSettingsHandler.class.toString();
  private AppConfig localConfig;

  public ProfileSettingsHandler(AppConfig localConfig) {
    this.localConfig = localConfig;
  }

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {
    Log.d(tag, "Reading profile setting from local config: " + parameters);
    JSONObject profileSettings = new JSONObject();
    // Both "profileId" and "Settings" (capital S) are required; "Settings" must be a JSON array,
    // or getJSONArray throws.
    if (parameters.has("profileId") && parameters.has("Settings")) {
      String profileId = parameters.getString("profileId");
      JSONArray neededSettings = parameters.getJSONArray("Settings");
      // Each element's toString becomes a key, e.g. ["lang","volume"] gives
      // {"lang":...,"volume":...}; a repeated name is looked up again and overwritten, and an
      // empty array returns an empty object.
      for (int i = 0; i < neededSettings.length(); i++) {
        // When getConfig returns null the name is left out of the reply, because JSONObject.put
        // with a null value removes the key.
        profileSettings.put(neededSettings.get(i).toString(), localConfig.getConfig(profileId,neededSettings.get(i).toString()));
      }
      return JsonResponses.toJson(profileSettings);
    } else {
      Log.e(tag, "Wrong parameters: profileId and Settings object needed. Got: " + parameters);
      // The error path uses errorToJson, while the success path uses toJson.
      return JsonResponses.errorToJson(ErrorCode.ERR_BAD_PARAM);
    }
  }
}
