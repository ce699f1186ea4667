package com.zenlarix.android.tv.cview.bridge.handlers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A handler that always responds with a null result.
  */
public class NullResponseHandler extends NativeHandlerBase {

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {
    // JSONObject.NULL makes the result an explicit JSON null rather than an absent field.
    return JsonResponses.toJson(JSONObject.NULL);
  }
}
