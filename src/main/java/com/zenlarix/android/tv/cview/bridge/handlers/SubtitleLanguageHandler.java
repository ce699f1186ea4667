/*
 * Selects the subtitle track of a window. Both "language" and "type" must be present; each is
 * lower-cased, or becomes an empty string when it holds JSON null, and the pair goes to
 * PlayerManager.setCurrentSubtitleTrack. Replies 0, ERR_MAPPLAYER_PLAYER_NOT_FOUND or
 * ERR_BAD_PARAM.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.playback.PlayerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SubtitleLanguageHandler extends WindowTypeHandler {

  private final String tag = SubtitleLanguageHandler.class.toString();
  private PlayerManager playerController;

  public SubtitleLanguageHandler(PlayerManager playerController) {
    this.playerController = playerController;
  }

  @Override
  public JSONObject handleWindow(PlayerManager.PlayerType windowType, JSONObject parameters) throws JSONException {
    // Stays ERR_BAD_PARAM unless both keys exist and the player call succeeds.
    Object output = ErrorCode.ERR_BAD_PARAM;

    if (parameters.has("language") && parameters.has("type")) {
      String lang;
      // A null language becomes "", e.g. {"language":null,"type":"Forced"} sends ("", "forced").
      if (parameters.isNull("language")) {
        lang = "";
      } else {
        lang = parameters.getString("language").toLowerCase();
      }

      String type;
      if (parameters.isNull("type")) {
        type = "";
      } else {
        type = parameters.getString("type").toLowerCase();
      }

      try {
        playerController.setCurrentSubtitleTrack(windowType, lang, type);
      } catch (PlayerManager.PlayerNotFoundException e) {
        Log.e(tag, "Player not found");
        // Returns early, so the success log and the 0 result are skipped.
        return JsonResponses.toJson(ErrorCode.ERR_MAPPLAYER_PLAYER_NOT_FOUND);
      }

      Log.d(tag, "Subtitle language set to " + lang);
      output = 0;
    } else {
      Log.e(tag, "Wrong parameters: 'language' or 'type' is missing: " + parameters);
    }

    return JsonResponses.toJson(output);
  }
}
