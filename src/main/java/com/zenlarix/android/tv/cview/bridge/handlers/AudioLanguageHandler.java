/*
 * Handles a request to choose the audio track of one player window. WindowTypeHandler first
 * resolves the window type, then handleWindow reads language, type and codec, lower-cases each,
 * and passes them to PlayerManager.setCurrentAudioTrack. The reply is 0 on success,
 * ERR_MAPPLAYER_PLAYER_NOT_FOUND when no player exists for the window, or ERR_BAD_PARAM when a key
 * is absent.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.playback.PlayerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioLanguageHandler extends WindowTypeHandler {

  private final String tag = AudioLanguageHandler.class.toString();
  private PlayerManager playerController;

  public AudioLanguageHandler(PlayerManager playerController) {
    this.playerController = playerController;
  }

  @Override
  public JSONObject handleWindow(PlayerManager.PlayerType windowType, JSONObject parameters)
          throws JSONException {
    // Starts as the bad-parameter code, so only a completed track change replaces it with 0.
    Object output = ErrorCode.ERR_BAD_PARAM;

    // All three keys must be present, but any of them may hold JSON null; a null value becomes an
    // empty string instead of failing, e.g. {"language":null,"type":"Main","codec":"AAC"} sends
    // ("", "main", "aac").
    if (parameters.has("language") && parameters.has("type") && parameters.has("codec")) {
      String lang;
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

      String codec;
      if (parameters.isNull("codec")) {
        codec = "";
      } else {
        codec = parameters.getString("codec").toLowerCase();
      }

      try {
        playerController.setCurrentAudioTrack(windowType, lang, type, codec);
      } catch (PlayerManager.PlayerNotFoundException e) {
        Log.e(tag, "Player not found");
        // Returns early, so the success log and the 0 result are skipped.
        return JsonResponses.toJson(ErrorCode.ERR_MAPPLAYER_PLAYER_NOT_FOUND);
      }

      Log.d(tag, "Audio language set to " + lang);
      output = 0;
    } else {
      Log.e(tag, "Wrong parameters: 'language', 'type' or 'codec' is missing: " + parameters);
    }

    return JsonResponses.toJson(output);
  }
}
