/*
 * Looks up the media duration for the window type handed in by WindowTypeHandler and replies with
 * {"duration": value}. When PlayerManager throws PlayerNotFoundException, the failure is logged
 * and the reply is the player-not-found error code instead.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.playback.PlayerManager;
import com.zenlarix.android.tv.cview.playback.PlayerManager.PlayerNotFoundException;
import com.zenlarix.android.tv.cview.playback.PlayerManager.PlayerType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns the duration of the player's current media.
 */
public class DurationCommand extends WindowTypeHandler
{
    private static final String TAG = DurationCommand.class.toString();
    private PlayerManager player;

    public DurationCommand(PlayerManager player)
    {
        this.player = player;
    }

    @Override
    public JSONObject handleWindow(PlayerType windowType, JSONObject params) throws JSONException
    {
        try
        {
            JSONObject response = new JSONObject();
            // The response object is filled inside the try, so a missing player yields only the
            // error reply and never a partial object.
            response.put("duration", player.getDuration(windowType));
            return JsonResponses.toJson(response);
        }
        catch (PlayerNotFoundException e) {
            Log.e(TAG, "Player not found");
            return JsonResponses.errorToJson(ErrorCode.ERR_MAPPLAYER_PLAYER_NOT_FOUND);
        }
    }
}
