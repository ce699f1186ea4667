/*
 * Turns key requests into RemoteKeyEvent messages pushed through the shared SseManager instance. A
 * request with both "KeyName" and "KeyState" sends one event. Without "KeyState" it sends a press
 * at once and a release 200 ms later from a timer thread. The reply is JSON null whenever KeyName
 * is present.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.sse.SseManager;
import com.zenlarix.android.tv.cview.message.event.RemoteKeyEvent;
import com.zenlarix.input.key.KeyAction;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns bridge key requests into RemoteKeyEvent messages sent over SSE.
 */
public class KeyEventCommand extends NativeHandlerBase
{
    private static final String TAG = KeyEventCommand.class.toString();

    /**
     * Failures stay inside this method: an unknown key name only logs a warning, and a
     * JSONException from building or sending the event is logged, so neither reaches the caller's
     * reply.
     */
    private static void dispatchKey(String keyName, boolean down, boolean repeat)
    {
        if (RemoteKeyEvent.isKnownKeyName(keyName)) {
            try {
                SseManager.getInstance().sendMessage(
                        new RemoteKeyEvent(keyName, KeyAction.fromFlags(down, repeat)));
            }
            catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
        else {
            Log.w(TAG, "key not handled: " + keyName);
        }
    }

    /**
     * State strings are compared with case: "DOWN" gives a press, "REPEAT" gives a press with the
     * repeat flag, and any other value such as "UP" or "down" gives a release.
     */
    private boolean isDownState(String keyState) {
        return keyState.equals("DOWN") || keyState.equals("REPEAT");
    }

    private boolean isRepeatState(String keyState) {
        return keyState.equals("REPEAT");
    }

    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        Object response;

        if (!params.has("KeyName")) {
            Log.w(TAG,"Missing KeyName");
            // A missing KeyName is answered with this plain string rather than an ErrorCode.
            response = "Missing KeyName";
        }
        else {
            // Declared final so the anonymous TimerTask below can capture it.
            final String keyName = params.getString("KeyName");
            if (params.has("KeyState")) {
                String keyState = params.getString("KeyState");
                dispatchKey(keyName, isDownState(keyState), isRepeatState(keyState));
            }
            else {
                // No state given: send a press and release it shortly after
                dispatchKey(keyName, true, false);
                // Each such request creates its own Timer. handle returns right after the press,
                // and the release is sent later on that Timer's thread.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        dispatchKey(keyName, false, false);
                    }
                }, 200);
            }
            response = JSONObject.NULL;
        }

        return JsonResponses.toJson(response);
    }
}
