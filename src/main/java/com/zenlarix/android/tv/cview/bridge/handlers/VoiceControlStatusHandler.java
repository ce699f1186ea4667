/*
 * Reports voice control as enabled by negating the activity's isVoiceControlDisabled(), so the
 * reply is {"result":true} when it is not disabled. The activity given at construction is asked on
 * every call and must be non-null.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.bridge.MethodHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceControlStatusHandler extends NativeHandlerBase implements MethodHandler {
  private final String tag = VoiceControlStatusHandler.class.toString();
  private NitroActivity activity;

  public VoiceControlStatusHandler(NitroActivity activity) {
    this.activity = activity;
  }

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {
    Log.d(tag, "Getting voice control status");
    return JsonResponses.toJson(!this.activity.isVoiceControlDisabled());
  }
}
