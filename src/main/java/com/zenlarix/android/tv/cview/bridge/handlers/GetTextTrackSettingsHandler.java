/*
 * Answers a request for a player's caption layout by looking up the player's caption settings for
 * the window type and returning its four edge positions and text size wrapped under a single
 * "textTrackSettings" key. If no player exists for that type, it returns an error code instead,
 * and both results go through JsonResponses.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.player.CaptionSettings;
import com.zenlarix.android.tv.cview.playback.PlayerManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns the text track settings (position and text size) of the player.
 */
public class GetTextTrackSettingsHandler extends WindowTypeHandler {
  private final String TAG = GetTextTrackSettingsHandler.class.toString();
  private PlayerManager playerManager;
  
  public GetTextTrackSettingsHandler(PlayerManager playerManager) {
    this.playerManager = playerManager;
  }
  
  @Override
  public JSONObject handleWindow(PlayerManager.PlayerType type, JSONObject message) throws JSONException {
    Log.d(TAG, "Serving AudioSettings requested.");
    // Declared as Object so the same variable can carry either the error code or a JSONObject into
    // JsonResponses.toJson.
    Object json;
    CaptionSettings captionSettings;
    try {
    	captionSettings = playerManager.getCaptionSettings(type);
    } catch (PlayerManager.PlayerNotFoundException e) {
    	Log.e(TAG, "Player not found");
    	json = ErrorCode.ERR_MAPPLAYER_PLAYER_NOT_FOUND;
    	return JsonResponses.toJson(json);
    }
    // Builds the response in two layers, with the inner object holding positionTop, positionRight,
    // positionBottom, positionLeft and textSize, and the outer object holding it as
    // textTrackSettings.
    json = new JSONObject().put("positionTop", captionSettings.getPositionTop())
    	.put("positionRight", captionSettings.getPositionRight())
    	.put("positionBottom", captionSettings.getPositionBottom())
    	.put("positionLeft", captionSettings.getPositionLeft())
    	.put("textSize", captionSettings.getTextSize());
    json = new JSONObject().put("textTrackSettings", json);
    return JsonResponses.toJson(json);
  }
  
}
