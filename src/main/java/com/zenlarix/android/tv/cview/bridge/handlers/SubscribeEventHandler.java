/*
 * Registers subscriptions to player events for the command that NamedPlayerCommand resolves, and
 * PLAYER_POSITION is the only command handled. That case asks PlayerManager to call back at the
 * requested frequency and forwards each position as a PlayerPositionEvent through the SseManager
 * singleton, so events keep arriving after this request has been answered. Every other command
 * answers ERR_BAD_PARAM.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.playback.PlayerManager;
import com.zenlarix.android.tv.cview.bridge.MethodHandler;
import com.zenlarix.android.tv.cview.sse.SseManager;
import com.zenlarix.android.tv.cview.message.event.PlayerPositionEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeEventHandler extends NamedPlayerCommand implements MethodHandler {

    private static final String TAG = SubscribeEventHandler.class.toString();

    public SubscribeEventHandler(PlayerManager playerController) {
        super(playerController);
    }

    @Override
    protected JSONObject handleNamed(PlayerManager.PlayerType windowType, CommandName command,
                                     PlayerManager playerController, JSONObject parameters)
            throws JSONException {

        Log.d(TAG, "handle " +command.wireName);
        // Typed as ErrorCode because every reply is built by errorToJson from a code.
        ErrorCode output;
        switch (command) {
            case PLAYER_POSITION:
                // Without a frequency no subscription is made, and the switch exits with
                // ERR_BAD_PARAM.
                if (!parameters.has("frequency")) {
                    Log.e(TAG, "missing frequency parameter");
                    output = ErrorCode.ERR_BAD_PARAM;
                    break;
                }
                // frequency is read with getInt, so a non-integer value throws JSONException out
                // of the method.
                playerController.subscribePositionNotification(windowType, parameters.getInt(
                        "frequency"), new PlayerManager.PositionListener()
                {
                    @Override
                    public void onPosition(int pos, long timestamp) {
                        try {
                            SseManager.getInstance().sendMessage(new PlayerPositionEvent(pos, timestamp));
                        } catch (JSONException e) {
                            Log.e(TAG, "notifyPosition: Failed to send notification: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
                // ERR_OK confirms only that the listener was registered, not that any event was
                // sent.
                output = ErrorCode.ERR_OK;
                break;
            default:
                output = ErrorCode.ERR_BAD_PARAM;
                break;
        }

        return JsonResponses.errorToJson(output);
    }

}
