/*
 * Passes the requested "resolution" string unchanged to PlayerManager.setVideoResolution for the
 * window type that WindowTypeHandler resolved, replying 0, ERR_MAPPLAYER_PLAYER_NOT_FOUND or
 * ERR_BAD_PARAM.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.playback.PlayerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ResolutionHandler extends WindowTypeHandler {

  private final String tag = ResolutionHandler.class.toString();
  private PlayerManager playerController;

  public ResolutionHandler(PlayerManager playerController) {
    this.playerController = playerController;
  }

  @Override
  public JSONObject handleWindow(PlayerManager.PlayerType windowType, JSONObject parameters)
          throws JSONException {

    Object output;
    if (parameters.has("resolution")) {
      // Unlike the language handlers, the value is neither lower-cased nor checked here;
      // setVideoResolution decides what it means.
      String resolution = parameters.getString("resolution");
      try {
        playerController.setVideoResolution(windowType, resolution);
      } catch (PlayerManager.PlayerNotFoundException e) {
        Log.e(tag, "Player not found");
        // Returns before the success log, so no 0 result is sent.
        return JsonResponses.toJson(ErrorCode.ERR_MAPPLAYER_PLAYER_NOT_FOUND);
      }
      Log.d(tag, "Resolution changed to: " + resolution);
      output = 0;
    } else {
      Log.e(tag, "Wrong parameters: 'resolution' is missing: " + parameters);
      output = ErrorCode.ERR_BAD_PARAM;
    }

    return JsonResponses.toJson(output);
  }
}
