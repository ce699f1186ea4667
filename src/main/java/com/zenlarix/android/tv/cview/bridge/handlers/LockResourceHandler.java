/*
 * Tries to acquire the named ResourceLock, passing 10000 as the second argument, and replies
 * {"result":{"locked":true|false}}. A failed acquire is still a result, not an error. Without a
 * "name" key the reply is the ERR_BAD_PARAM error object instead.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.runtime.ResourceLock;

import org.json.JSONException;
import org.json.JSONObject;

public final class LockResourceHandler extends NativeHandlerBase {
  private static final String tag = LockResourceHandler.class.toString();

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {
    Log.d(tag, "lock: " + parameters);
    Object object;
    if (!parameters.has("name")) {
      Log.e(tag, "Wrong parameters: Got: " + parameters);
      object = ErrorCode.ERR_BAD_PARAM;
    } else {
      final String resource = parameters.getString("name");
      boolean locked = ResourceLock.getInstance().acquire(resource, 10000);
      Log.d(tag, "resource: " + resource + " locked: " + locked);
      object = new JSONObject().put("locked", locked);
    }
    return JsonResponses.toJson(object);
  }
}
