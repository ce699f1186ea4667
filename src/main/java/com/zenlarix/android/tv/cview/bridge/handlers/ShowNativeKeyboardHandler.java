/*
 * Shows the native keyboard through the activity, passing the request's "action" as a tag, and
 * returns the activity's result as the reply.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.bridge.MethodHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowNativeKeyboardHandler extends NativeHandlerBase implements JsonAction,
        MethodHandler {

  private final String tag = ShowNativeKeyboardHandler.class.toString();
  private NitroActivity activity;

  public ShowNativeKeyboardHandler(NitroActivity activity) {
    this.activity = activity;
  }

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {
    Log.d(tag, "ShowNativeKeyboard: " + parameters);

    String tagHtml = null;
    // A missing or JSON-null action is logged but not rejected; showNativeKeyboard then receives
    // null as the tag.
    if (!parameters.has("action") || parameters.isNull("action")) {
      Log.w(tag, "ShowNativeKeyboard: no action defined");
    } else {
      tagHtml = parameters.getString("action");
    }

    // Whatever showNativeKeyboard returns is wrapped as the response.
    return JsonResponses.toJson(activity.showNativeKeyboard(tagHtml));
  }
}
