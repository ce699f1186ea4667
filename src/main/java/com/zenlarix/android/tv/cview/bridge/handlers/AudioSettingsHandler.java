/*
 * Sets the volume through the activity from the request's integer "volume" and answers "OK", or
 * answers ERR_BAD_PARAM when the key is missing.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.bridge.MethodHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioSettingsHandler extends NativeHandlerBase implements MethodHandler {

  private final String tag = AudioSettingsHandler.class.toString();
  private NitroActivity activity;

  public AudioSettingsHandler(NitroActivity activity) {
    this.activity = activity;
  }

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {

    Log.d(tag, "Setting AudioSettings according to: " + parameters);

    Object response;
    // Only the key's presence is checked here; a non-numeric value makes getInt throw
    // JSONException out of the method instead of producing ERR_BAD_PARAM.
    if (parameters.has("volume")) {
      activity.setVolume(parameters.getInt("volume"));
      response = "OK";
    } else {
      Log.e(tag, "Wrong parameters: volume needed. Got: " + parameters);
      response = ErrorCode.ERR_BAD_PARAM;
    }

    return JsonResponses.toJson(response);
  }
}
