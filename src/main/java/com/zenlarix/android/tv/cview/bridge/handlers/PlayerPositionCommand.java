/*
 * Replies with {"position": value} for the given window type, using
 * PlayerManager.getPositionChecked. Two failures map to error codes. No player for that window
 * gives ERR_MAPPLAYER_PLAYER_NOT_FOUND. A position that is not yet known (TimeUnsetException)
 * gives ERR_MAPPLAYER_UNKNOWN_PLAYER_POSITION.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.playback.PlayerManager;
import com.zenlarix.android.tv.cview.playback.PlayerManager.PlayerNotFoundException;
import com.zenlarix.android.tv.cview.playback.PlayerManager.PlayerType;
import com.zenlarix.android.tv.cview.playback.PlayerManager.TimeUnsetException;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerPositionCommand extends WindowTypeHandler
{
    private static final String TAG = PlayerPositionCommand.class.toString();
    private PlayerManager player;

    public PlayerPositionCommand(PlayerManager player)
    {
        this.player = player;
    }

    @Override
    public JSONObject handleWindow(PlayerType windowType, JSONObject params) throws JSONException
    {
        // Set by whichever catch block runs; the success path returns from inside the try, so the
        // final return is reached only after one of the two exceptions.
        ErrorCode reason;

        try {
            JSONObject response = new JSONObject();
            response.put("position", player.getPositionChecked(windowType));
            return JsonResponses.toJson(response);
        }
        catch (PlayerNotFoundException e) {
            Log.e(TAG, "Player not found");
            reason = ErrorCode.ERR_MAPPLAYER_PLAYER_NOT_FOUND;
        }
        catch (TimeUnsetException e) {
            // Logs the error code's own message text rather than a literal string.
            Log.e(TAG, ErrorCode.ERR_MAPPLAYER_UNKNOWN_PLAYER_POSITION.getMessage());
            reason = ErrorCode.ERR_MAPPLAYER_UNKNOWN_PLAYER_POSITION;
        }

        return JsonResponses.errorToJson(reason);
    }
}
