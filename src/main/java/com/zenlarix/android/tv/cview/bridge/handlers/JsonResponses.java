/*
 * Builds the JSON replies. An ErrorCode other than ERR_OK becomes
 * {"error":{"code":…,"message":…}}, while ERR_OK and any other value become {"result": value},
 * with ERR_OK contributing its message. toJson and errorToJson call each other, but ERR_OK comes
 * back as a String, which ends the recursion.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import com.zenlarix.android.tv.cview.core.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonResponses {
  public static JSONObject errorToJson(ErrorCode error) throws JSONException {
    JSONObject result;
    if (error == ErrorCode.ERR_OK) {
      result = toJson(ErrorCode.ERR_OK.getMessage());
    } else {
      result = new JSONObject().put("error", new JSONObject()
          .put("code", error.getCode())
          .put("message", error.getMessage()));

    }
    return result;
  }

  public static <T> JSONObject toJson(final T obj) throws JSONException {
    JSONObject result;
    // Differentiate between error messages and result
    if (obj instanceof ErrorCode) {
      result = errorToJson((ErrorCode) obj);
    } else {
      result = new JSONObject().put("result", obj);
    }

    return result;
  }
}
