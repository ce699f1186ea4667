/*
 * Reads the boolean "enabled" for the window type that WindowTypeHandler resolved and passes it to
 * PlayerManager.selectDefaultTrack, replying 0, ERR_MAPPLAYER_PLAYER_NOT_FOUND or ERR_BAD_PARAM.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.playback.PlayerManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enables or disables closed captions for a window.
 */
public class ClosedCaptionsHandler extends WindowTypeHandler {

  private final String tag = ClosedCaptionsHandler.class.toString();
  private PlayerManager playerController;

  public ClosedCaptionsHandler(PlayerManager playerController) {
    this.playerController = playerController;
  }

  @Override
  public JSONObject handleWindow(PlayerManager.PlayerType windowType, JSONObject parameters)
          throws JSONException {

    // Remains ERR_BAD_PARAM unless the key is present and the player call returns normally.
    Object output = ErrorCode.ERR_BAD_PARAM;
    if (parameters.has("enabled")) {
      // A value that cannot be read as a boolean makes getBoolean throw JSONException out of the
      // method, rather than yielding ERR_BAD_PARAM.
      Boolean enabled = parameters.getBoolean("enabled");
      try {
        playerController.selectDefaultTrack(windowType, enabled);
      } catch (PlayerManager.PlayerNotFoundException e) {
        Log.e(tag, "Player not found");
        // Returns early, so the success log and the 0 result are skipped.
        return JsonResponses.toJson(ErrorCode.ERR_MAPPLAYER_PLAYER_NOT_FOUND);
      }
      Log.d(tag, "Closed Captions " + (enabled ? "enabled" : "disabled"));
      output = 0;
    } else {
      Log.e(tag, "Wrong parameters: 'enabled' is missing: " + parameters);
    }

    return JsonResponses.toJson(output);
  }
}
