/*
 * Marks the MdnsRegistrar as initialized with the request's "context" string and replies through
 * JsonResponses. A missing key yields the ERR_BAD_PARAM error object; otherwise ERR_OK becomes
 * {"result": <OK message>}.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.bridge.MdnsRegistrar;

import org.json.JSONException;
import org.json.JSONObject;

public class InitializeCompanionServiceHandler extends NativeHandlerBase {
  private final static String tag = InitializeCompanionServiceHandler.class.toString();

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {
    Log.d(tag, "execute: " + parameters);
    ErrorCode code;
    if (!parameters.has("context")) {
      Log.e(tag, "Wrong parameters: context key needed. Got: " + parameters);
      code = ErrorCode.ERR_BAD_PARAM;
    } else {
      MdnsRegistrar.getInstance().setInitialized(parameters.getString("context"));
      code = ErrorCode.ERR_OK;
    }
    return JsonResponses.toJson(code);
  }
}
