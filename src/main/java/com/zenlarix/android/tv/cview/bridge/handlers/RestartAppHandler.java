/*
 * Asks the activity to restart the app, passing the localized APP_RESTART string resource, and
 * replies "Request Scheduled" without looking at the parameters.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.newteksavvy.R;
import com.zenlarix.android.tv.cview.bridge.MethodHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class RestartAppHandler extends NativeHandlerBase implements MethodHandler {

  private final String tag = RestartAppHandler.class.toString();
  private NitroActivity activity;

  public RestartAppHandler(NitroActivity activity) {
    this.activity = activity;
  }

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {

    Log.d(tag, "Restart app requested.");

    activity.restartApp(activity.getString(R.string.APP_RESTART));

    // The reply only confirms that restartApp was called; its outcome is not reported.
    return JsonResponses.toJson("Request Scheduled");
  }
}
