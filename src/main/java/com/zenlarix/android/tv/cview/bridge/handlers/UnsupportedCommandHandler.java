/*
 * Answers every request with ERR_NOT_SUPPORTED through errorToJson and ignores its parameters;
 * NativeHandlerBase still applies its local-request check.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import com.zenlarix.android.tv.cview.core.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class UnsupportedCommandHandler extends NativeHandlerBase {

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {
    return JsonResponses.errorToJson(ErrorCode.ERR_NOT_SUPPORTED);
  }

}
