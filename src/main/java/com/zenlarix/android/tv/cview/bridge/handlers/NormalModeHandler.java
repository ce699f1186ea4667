package com.zenlarix.android.tv.cview.bridge.handlers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for the normal mode support type.
 */
public class NormalModeHandler extends NativeHandlerBase {
  private static final String BLAST_MODE = "normal";

  @Override
  public JSONObject handle(JSONObject message) throws JSONException {
    return JsonResponses.toJson(BLAST_MODE);
  }
}
