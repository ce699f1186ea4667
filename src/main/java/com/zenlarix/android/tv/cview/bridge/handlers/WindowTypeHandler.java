package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.playback.PlayerManager;
import com.zenlarix.android.tv.cview.bridge.MethodHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A base for commands operating on a specific window type.
 */
public abstract class WindowTypeHandler extends NativeHandlerBase implements MethodHandler {

  private static final String TAG = WindowTypeHandler.class.toString();

  /**
   * Handle the call to a command which affects a certain window type.
   *
   * @param windowType A type of window
   * @param parameters Parameters of the request
   * @return A JSON representation of the expected response
   * @throws JSONException on malformed parameters
   */
  abstract JSONObject handleWindow(PlayerManager.PlayerType windowType, JSONObject parameters)
          throws JSONException;

  /**
   * Parses out the window type and delegates to the subclass.
   */
  @Override
  public final JSONObject handle(JSONObject parameters) throws JSONException {
    // A missing "windowType" becomes "" and is resolved the same way as an unknown name.
    PlayerManager.PlayerType windowType = PlayerManager.PlayerType
            .fromName(parameters.optString("windowType"));
    // Unknown window types are rejected here, so subclasses can assume a non-null type.
    if (windowType == null) {
      Log.e(TAG, "Unsupported windowType: " + parameters.optString("windowType"));
      return JsonResponses.errorToJson(ErrorCode.ERR_BAD_PARAM);
    }
    return handleWindow(windowType, parameters);
  }
}
