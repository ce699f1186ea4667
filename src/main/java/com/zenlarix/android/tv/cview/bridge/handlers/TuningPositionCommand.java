/*
 * Replies with {"tuningPosition": value} for the given window type, read from
 * PlayerManager.getTuningPosition. If no player exists for that window, the failure is logged and
 * ERR_MAPPLAYER_PLAYER_NOT_FOUND is returned instead.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.playback.PlayerManager;
import com.zenlarix.android.tv.cview.playback.PlayerManager.PlayerNotFoundException;
import com.zenlarix.android.tv.cview.playback.PlayerManager.PlayerType;

import org.json.JSONException;
import org.json.JSONObject;

public class TuningPositionCommand extends WindowTypeHandler
{
    private static final String TAG = TuningPositionCommand.class.toString();
    /**
     * Supplied once at construction and used for every request this handler serves.
     */
    private PlayerManager player;

    public TuningPositionCommand(PlayerManager player)
    {
        this.player = player;
    }

    @Override
    public JSONObject handleWindow(PlayerType windowType, JSONObject params) throws JSONException
    {
        try {
            JSONObject response = new JSONObject();
            response.put("tuningPosition", player.getTuningPosition(windowType));
            return JsonResponses.toJson(response);
        } catch (PlayerNotFoundException e) {
            Log.e(TAG, "Player not found");
            return JsonResponses.errorToJson(ErrorCode.ERR_MAPPLAYER_PLAYER_NOT_FOUND);
        }
    }
}
