/*
 * Dispatches on the request's "action". "getCount" returns the SystemNavigator notification count
 * as {"count":n}, "requestActiveNotifications" triggers a request and answers ERR_OK, and any
 * other action answers ERR_NOT_SUPPORTED.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.core.SystemNavigator;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeNotificationsHandler extends NativeHandlerBase {

  private final String tag = NativeNotificationsHandler.class.getSimpleName();

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {
    // optString gives an empty string for a missing action, so the comparisons below never see
    // null and such a request falls to the unknown branch.
    String action = parameters.optString("action");
    Log.d(tag, "NativeNotifications: execute " + action);
    Object output = ErrorCode.ERR_NOT_SUPPORTED;
    if (action.equals("getCount")) {
      int notifCount = SystemNavigator.getInstance().getNotificationCount();
      Log.d(tag, "NativeNotifications counter: " + notifCount);
      // The count is returned exactly as SystemNavigator reports it, -1 included.
      output = new JSONObject().put("count", notifCount);
    } else if (action.equals("requestActiveNotifications")) {
      Log.d(tag, "requestActiveNotifications");
      SystemNavigator.getInstance().requestActiveNotifications();
      output = ErrorCode.ERR_OK;
    } else {
      Log.w(tag, "NativeNotifications: unknown command " + action);
    }

    return JsonResponses.toJson(output);
  }

}
