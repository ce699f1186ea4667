package com.zenlarix.android.tv.cview.bridge.handlers;

import org.json.JSONException;
import org.json.JSONObject;

public class NullHandler extends NativeHandlerBase {
  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {
    // Replies with {"result":null}.
    return JsonResponses.toJson(JSONObject.NULL);
  }
}
