/*
 * Base for player commands selected by a "name" parameter. handle checks that "name" exists and
 * maps its wire string to a CommandName constant. It then calls the subclass's handleNamed with
 * that constant, PlayerType.MAIN and the stored PlayerManager. A missing or unrecognised name
 * returns ERR_BAD_PARAM before the subclass runs.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.playback.PlayerManager;
import com.zenlarix.android.tv.cview.playback.PlayerManager.PlayerType;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NamedPlayerCommand extends NativeHandlerBase
{
    private static final String TAG = NamedPlayerCommand.class.toString();

    /**
     * Pairs each supported command with the string the bridge sends; PLAYER_POSITION is matched by
     * "MWPlayerPosition".
     */
    protected enum CommandName
    {
        PLAYER_POSITION("MWPlayerPosition")
        ;

        final String wireName;

        CommandName(String wireName) { this.wireName = wireName; }

        /**
         * Scans the constants in order with an exact, case-sensitive equals and returns null when
         * none matches, which handle turns into ERR_BAD_PARAM.
         */
        static CommandName fromWireName(String wireName) {
            for (CommandName el : values()) {
                if (el.wireName.equals(wireName)) {
                    return el;
                }
            }
            return null;
        }
    }

    private PlayerManager player;

    /**
     * Package-private, so only classes in this package can call it from a subclass constructor.
     */
    NamedPlayerCommand(PlayerManager player)
    {
        this.player = player;
    }

    protected abstract JSONObject handleNamed(PlayerType playerType,
                                              CommandName name,
                                              PlayerManager player,
                                              JSONObject params) throws JSONException;

    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        Log.d(TAG, "execute: " + params);

        if (!params.has("name")) {
            Log.e(TAG, "Missing name parameter");
            return JsonResponses.errorToJson(ErrorCode.ERR_BAD_PARAM);
        }

        CommandName commandName = CommandName.fromWireName(params.getString("name"));
        if (commandName == null) {
            Log.e(TAG, "Unhandled name");
            return JsonResponses.errorToJson(ErrorCode.ERR_BAD_PARAM);
        }

        // The player type is fixed here, so subclasses always act on the main player.
        return handleNamed(PlayerType.MAIN, commandName, player, params);
    }
}
