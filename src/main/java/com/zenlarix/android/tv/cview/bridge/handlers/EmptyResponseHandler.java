package com.zenlarix.android.tv.cview.bridge.handlers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A handler that always responds with a null result.
 */
public class EmptyResponseHandler extends NativeHandlerBase {
  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {
    // Behaves identically to NullResponseHandler. The result is JSON null, not an empty object.
    return JsonResponses.toJson(JSONObject.NULL);
  }
}
