/*
 * Updates caption placement and size for a window. Any of positionTop, positionRight,
 * positionBottom, positionLeft and textSize may be sent; absent ones default to 0, and all five
 * form a CaptionSettings passed to PlayerManager.setCaptionSettings. At least one of these keys is
 * needed, else the reply is ERR_BAD_PARAM; a missing player gives ERR_MAPPLAYER_PLAYER_NOT_FOUND.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.player.CaptionSettings;
import com.zenlarix.android.tv.cview.playback.PlayerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TextTrackHandler extends WindowTypeHandler {

    private final String tag = TextTrackHandler.class.toString();
    private PlayerManager playerController;

    public TextTrackHandler(PlayerManager playerController) {
        this.playerController = playerController;
    }

    @Override
    public JSONObject handleWindow(PlayerManager.PlayerType windowType, JSONObject parameters)
            throws JSONException {

        // Any one of the five keys sets this flag; the request is rejected only when all five are
        // absent.
        boolean hasAcceptableParameter = false;
        // Absent values are sent as 0, e.g. {"textSize":1.5} yields top, right, bottom and left of
        // 0 with a size of 1.5.
        int positionTop = 0;
        if (parameters.has("positionTop")) {
            hasAcceptableParameter = true;
            positionTop = parameters.getInt("positionTop");
        }
        int positionRight = 0;
        if (parameters.has("positionRight")) {
            hasAcceptableParameter = true;
            positionRight = parameters.getInt("positionRight");
        }
        int positionBottom = 0;
        if (parameters.has("positionBottom")) {
            hasAcceptableParameter = true;
            positionBottom = parameters.getInt("positionBottom");
        }
        int positionLeft = 0;
        if (parameters.has("positionLeft")) {
            hasAcceptableParameter = true;
            positionLeft = parameters.getInt("positionLeft");
        }
        float textSize = 0f;
        if (parameters.has("textSize")) {
            hasAcceptableParameter = true;
            // The double is narrowed to float; a non-numeric value throws JSONException out of the
            // method.
            textSize = (float) parameters.getDouble("textSize");
        }

        Object output;
        if (hasAcceptableParameter) {
            // The constructor takes top, bottom, left, right and then size, which is not the order
            // in which the keys are read above.
            CaptionSettings captionSettings = new CaptionSettings(positionTop, positionBottom, positionLeft, positionRight, textSize);
            try {
                playerController.setCaptionSettings(windowType, captionSettings);
            } catch (PlayerManager.PlayerNotFoundException e) {
                Log.e(tag, "Player not found");
                return JsonResponses.toJson(ErrorCode.ERR_MAPPLAYER_PLAYER_NOT_FOUND);
            }
            // Logs the raw parameters, so keys that were ignored also appear here.
            Log.d(tag, "TextTrack properties set as: " + parameters);
            output = 0;
        } else {
            Log.e(tag, "Wrong parameters: no positionTop/Bottom/Right/Left or textSize found: " + parameters);
            output = ErrorCode.ERR_BAD_PARAM;
        }

        return JsonResponses.toJson(output);
    }
}
