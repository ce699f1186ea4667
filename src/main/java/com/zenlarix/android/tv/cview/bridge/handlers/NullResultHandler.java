package com.zenlarix.android.tv.cview.bridge.handlers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns a null value with no additional interpretation.
 */
public class NullResultHandler extends NativeHandlerBase {

  @Override
  public JSONObject handle(JSONObject message) throws JSONException {
    // This wraps JSONObject.NULL, not a Java null.
    return JsonResponses.toJson(JSONObject.NULL);
  }
}
