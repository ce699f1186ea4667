/*
 * Ignores its parameters and always replies with the fixed version string, as {"result":"4.9.8"},
 * logging each request.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionHandler extends NativeHandlerBase {

  private final String tag = VersionHandler.class.toString();

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {
    Log.d(tag, "Sending current app version");
    return JsonResponses.toJson("4.9.8");
  }

}
