/*
 * Stops player notifications chosen by name. NamedPlayerCommand has already checked the name and
 * fixed the player type to MAIN, so handleNamed only switches on the CommandName. For
 * PLAYER_POSITION it unsubscribes the main player from position notifications and replies with
 * ERR_OK through errorToJson.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.bridge.MethodHandler;
import com.zenlarix.android.tv.cview.playback.PlayerManager;
import com.zenlarix.android.tv.cview.playback.PlayerManager.PlayerType;

import org.json.JSONException;
import org.json.JSONObject;

public class UnsubscribeEventCommand extends NamedPlayerCommand implements MethodHandler
{
    private static final String TAG = UnsubscribeEventCommand.class.toString();

    public UnsubscribeEventCommand(PlayerManager player) {
        super(player);
    }

    @Override
    protected JSONObject handleNamed(PlayerType playerType,
                                     CommandName name,
                                     PlayerManager player,
                                     JSONObject params) throws JSONException
    {
        Log.d(TAG, "handle " + name.wireName);
        ErrorCode reason;

        switch (name) {
            case PLAYER_POSITION:
                player.unsubscribeFromPositionNotification(playerType);
                reason = ErrorCode.ERR_OK;
                break;
            // Any other CommandName constant is answered with ERR_BAD_PARAM.
            default:
                reason = ErrorCode.ERR_BAD_PARAM;
        }

        return JsonResponses.errorToJson(reason);
    }
}
