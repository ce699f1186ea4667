/*
 * Asks the activity to show its audio permission dialog and replies "Request Scheduled" at once,
 * without reading any request parameter.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.bridge.MethodHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPermissionDialogHandler extends NativeHandlerBase implements MethodHandler {

  private final String tag = AudioPermissionDialogHandler.class.toString();
  private NitroActivity activity;

  public AudioPermissionDialogHandler(NitroActivity activity) {
    this.activity = activity;
  }

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {

    Log.d(tag, "Audio permission dialog requested.");

    activity.showAudioPermissionDialog();

    // The reply only confirms that showAudioPermissionDialog was called, not what the user chose.
    return JsonResponses.toJson("Request Scheduled");
  }
}
