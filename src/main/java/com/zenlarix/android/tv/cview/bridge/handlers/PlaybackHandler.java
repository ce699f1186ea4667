/*
 * Turns a JSON playback request into PlaybackParameters, asks the PlayerManager to build the
 * stream, and replies with the window type and the player's return code. parseParameters
 * overwrites a field only for a key present with a non-null value. Every other field keeps its
 * PlaybackParameters default.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.graphics.Rect;
import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.player.ContentType;
import com.zenlarix.android.tv.cview.bridge.MethodHandler;
import com.zenlarix.android.tv.cview.playback.PlaybackHandler.PlaybackParameters;
import com.zenlarix.android.tv.cview.playback.PlayerManager;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackHandler extends NativeHandlerBase implements MethodHandler {
  private final static String tag = PlaybackHandler.class.toString();

  private PlayerManager player;

  public PlaybackHandler(PlayerManager player) {
    this.player = player;
  }

  /**
   * JSON null counts as absent, so an explicit null leaves the field at its default instead of
   * reaching getString or getInt.
   */
  private static boolean hasNonNull(JSONObject parameters, String key) {
    return parameters.has(key) && !parameters.isNull(key);
  }

  public static PlaybackParameters parseParameters(JSONObject parameters) throws JSONException {
    PlaybackParameters params = new PlaybackParameters();

    // A null request yields an all-default PlaybackParameters rather than an exception.
    if (parameters == null) return params;

    if (hasNonNull(parameters, "url")) {
      params.url = parameters.getString("url");
    }

    if (hasNonNull(parameters, "window")) {
      JSONObject window = parameters.getJSONObject("window");

      if (hasNonNull(window, "type")) {
        params.windowType = window.getString("type");
      }

      // The rect is set only when all four keys are non-null; e.g. x, y and width without height
      // leave it unset.
      if (hasNonNull(window, "x") &&
          hasNonNull(window, "y") &&
          hasNonNull(window, "width") &&
          hasNonNull(window, "height")) {
        params.rect = new Rect(
            window.getInt("x"),
            window.getInt("y"),
            window.getInt("width"),
            window.getInt("height"));
      }
    }

    if (hasNonNull(parameters, "perceivable")) {
      params.perceivable = parameters.getBoolean("perceivable");
    }

    if (hasNonNull(parameters, "muted")) {
      params.muted = parameters.getBoolean("muted");
    }

    if (hasNonNull(parameters, "rate")) {
      // JSON numbers are read as double and narrowed to float; e.g. 1.5 stays 1.5.
      params.rate = (float) parameters.getDouble("rate");
    }

    if (hasNonNull(parameters, "skip")) {
      params.skip = parameters.getInt("skip");
    }

    if (hasNonNull(parameters, "playPos")) {
      params.playPosition = parameters.getInt("playPos");
    }

    if (hasNonNull(parameters, "lowestAllowedPosition")) {
      params.boundaryStart = parameters.getLong("lowestAllowedPosition");
    }

    if(hasNonNull(parameters, "highestAllowedPosition")) {
      params.boundaryEnd = parameters.getLong("highestAllowedPosition");
    }

    if (hasNonNull(parameters, "contentType")) {
      try {
        // An unknown name makes valueOf throw. The exception is logged and contentType keeps its
        // prior value, so one bad field does not fail the request.
        params.contentType = ContentType.valueOf(parameters.getString("contentType"));
      } catch (IllegalArgumentException e) {
        Log.d(tag, "getPlaybackParameters: invalid contentType: " + params.contentType);
      }
    }

    if (hasNonNull(parameters, "isRollingBuffer")) {
      params.isRollingBuffer = parameters.getBoolean("isRollingBuffer");
    }

    if (hasNonNull(parameters, "drmProperties")) {
      // Each value is read with getString and copied into a new map. An empty object yields an
      // empty map rather than leaving the default.
      params.playerConfig = new HashMap<>();
      JSONObject props = parameters.getJSONObject("drmProperties");
      Iterator<String> iter = props.keys();
      while (iter.hasNext()) {
        String key = iter.next();
        params.playerConfig.put(key, props.getString(key));
      }
    }

    if (hasNonNull(parameters, "drmHeaders")) {
      params.playerHeaders = new HashMap<>();
      JSONObject headers = parameters.getJSONObject("drmHeaders");
      Iterator<String> iter = headers.keys();
      while (iter.hasNext()) {
        String key = iter.next();
        params.playerHeaders.put(key, headers.getString(key));
      }
    }

    return params;
  }

  @Override
  public JSONObject handle(JSONObject parameters) throws JSONException {
    Log.d(tag, "execute: parameters: " + parameters);

    PlaybackParameters params = parseParameters(parameters);

    // The ErrorCode goes inside the result object as returnCode, so even a failure reaches the
    // caller as a result, not an error object. A missing window type reports "main".
    ErrorCode error = this.player.buildStream(params);

    return JsonResponses.toJson(new JSONObject()
        .put("windowType", params.windowType == null ? "main" : params.windowType)
        .put("returnCode", error.getCode()));
  }
}
