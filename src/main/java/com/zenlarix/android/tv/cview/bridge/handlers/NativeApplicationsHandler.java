package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.AppInfo;
import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.core.SystemNavigator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge handler that exposes the system app list and per-app remove, open and info actions. The
 * reply is chosen by the "action" parameter.
 */
public class NativeApplicationsHandler extends NativeHandlerBase {
  private final String tag = NativeApplicationsHandler.class.toString();

  /**
   * Wraps the converted entries under "appList". An empty list from SystemNavigator yields an
   * empty array rather than an error; no list (null) is answered as not supported.
   */
  private Object getApplicationList() throws JSONException {
    ArrayList<AppInfo> list = SystemNavigator.getInstance().getAppList();
    if (list == null) {
      // Not a launcher build: the list is not supported, as the other actions answer.
      return ErrorCode.ERR_NOT_SUPPORTED;
    }

    JSONArray infoList = new JSONArray();
    for (AppInfo info : list) {
      infoList.put(info.toJson());
    }

    return new JSONObject().put("appList", infoList);
  }

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {
    // optString gives "" when "action" is absent, so a missing action falls through to the
    // unknown-command branch instead of throwing.
    String action = parameters.optString("action");
    Log.d(tag, "NativeApplications: execute " + action);
    // Any action not matched below keeps this default and is answered as not supported.
    Object output = ErrorCode.ERR_NOT_SUPPORTED;
    if (action.equals("getApplications")) {
      output = getApplicationList();
    } else if (action.equals("removeApplication")) {
      // A missing "appId" is passed on as an empty string. The integer result from SystemNavigator
      // is returned to the caller unchanged.
      output = SystemNavigator.getInstance().removeApp(parameters.optString("appId"));
    } else if (action.equals("openApplication")) {
      output = SystemNavigator.getInstance().openApp(parameters.optString("appId"));
    } else if (action.equals("infoApplication")) {
      output = SystemNavigator.getInstance().showApplicationInfo(parameters.optString("appId"));
    } else {
      Log.w(tag, "NativeApplications: unknown command " + action);
    }

    return JsonResponses.toJson(output);
  }
}
