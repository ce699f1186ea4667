/*
 * Opens native system screens chosen by the request's "action" through the SystemNavigator
 * singleton and returns the result of each open call, or ERR_NOT_SUPPORTED for an unknown or
 * missing action. It also answers "getNotificationCount" through a private helper, which maps a
 * count of -1 to ERR_BAD_PARAM and otherwise returns {"notificationCount":n}.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.core.SystemNavigator;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenNativeScreenHandler extends NativeHandlerBase {

  private final String tag = OpenNativeScreenHandler.class.toString();

  /**
   * Builds the finished response itself, so handle returns it as is instead of wrapping it again.
   */
  private JSONObject getNotificationCount() throws JSONException {
    int count = SystemNavigator.getInstance().getNotificationCount();
    Object output;
    // -1 is the only rejected value; 0 or any other count, e.g. 3, gives {"notificationCount":3}.
    if (count == -1) {
      Log.w(tag, "invalid notificationCount value");
      output = ErrorCode.ERR_BAD_PARAM;
    } else {
      output = new JSONObject().put("notificationCount", count);
    }

    return JsonResponses.toJson(output);
  }

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {
    // A missing action becomes an empty string, which matches no branch and so gets
    // ERR_NOT_SUPPORTED.
    String action = parameters.optString("action");
    Log.d(tag, "OpenNativeScreen execute " + action);
    Object output = ErrorCode.ERR_NOT_SUPPORTED;
    if (action.equals("openSearchKeyboard")) {
      // Keyboard search and voice search share openSearch and differ only in the SearchType
      // passed.
      output = SystemNavigator.getInstance().openSearch(SystemNavigator.SearchType.KEYBOARD);
    } else if (action.equals("openSearchVoice")) {
      output = SystemNavigator.getInstance().openSearch(SystemNavigator.SearchType.VOICE);
    } else if (action.equals("openApps")) {
      output = SystemNavigator.getInstance().openAllApps();
    } else if (action.equals("openSettings")) {
      output = SystemNavigator.getInstance().openSettings();
    } else if (action.equals("openNotifications")) {
      output = SystemNavigator.getInstance().openNotifications();
    } else if (action.equals("openTimeZoneChange")) {
      output = SystemNavigator.getInstance().openTimeZoneSettings();
    } else if (action.equals("getNotificationCount")) {
      // Returns directly because the helper's result is already a complete response.
      return getNotificationCount();
    } else {
      Log.w(tag, "OpenNativeScreen unknown command " + action);
    }

    return JsonResponses.toJson(output);
  }
}
