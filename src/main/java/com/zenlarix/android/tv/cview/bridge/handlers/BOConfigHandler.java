/*
 * Selects the backoffice configuration named in the request, with an optional profile, through the
 * BackofficeConfig singleton and replies "OK" or ERR_BAD_PARAM. A missing name, an empty name and
 * a rejected setBackoffice call all give the same ERR_BAD_PARAM reply and differ only in what is
 * logged.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.BackofficeConfig;
import com.zenlarix.android.tv.cview.core.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class BOConfigHandler extends NativeHandlerBase {

  private final String tag = BOConfigHandler.class.toString();

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {

    Log.d(tag, "SetBOConfig: " + parameters);

    Object output;
    if (parameters.has("name")) {
      String name = parameters.getString("name");

      if (!name.isEmpty()) {
        String profileId = null;
        // profileId stays null both when the key is absent and when it holds JSON null, so
        // setBackoffice sees these two cases the same way.
        if (parameters.has("profile") && !parameters.isNull("profile")) {
          profileId = parameters.getString("profile");
        }

        // setBackoffice's boolean decides the reply; false is reported as a bad parameter.
        if (BackofficeConfig.getInstance().setBackoffice(name, profileId)) {
          Log.d(tag, "Config set for BO: " + name + ", application ready");
          output = "OK";
        } else {
          Log.e(tag, "Setting BO failed");
          output = ErrorCode.ERR_BAD_PARAM;
        }
      } else {
        Log.e(tag, "Wrong parameters: 'name' is empty");
        output = ErrorCode.ERR_BAD_PARAM;
      }
    } else {
      Log.e(tag, "Wrong parameters: 'name' is missing");
      output = ErrorCode.ERR_BAD_PARAM;
    }

    return JsonResponses.toJson(output);
  }

}
