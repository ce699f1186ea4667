/*
 * Answers every start-up mode query with the fixed string "normal", whatever the message holds.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for the normal mode support type.
 */
public class NormalModeHandler extends NativeHandlerBase {
  private static final String START_UP_MODE = "normal";

  @Override
  public JSONObject handle(JSONObject message) throws JSONException {
    return JsonResponses.toJson(START_UP_MODE);
  }
}
