/*
 * Forwards an exit request to the activity by calling exitApp, then replies with the fixed string
 * "Request Scheduled"; params are ignored.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.bridge.MethodHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitAppCommand extends NativeHandlerBase implements MethodHandler
{
    private NitroActivity activity;
    private final String TAG = ExitAppCommand.class.toString();


    public ExitAppCommand(NitroActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        Log.d(TAG, "Exit app requested.");
        // The reply text does not depend on anything exitApp does; it is sent whenever exitApp
        // returns without throwing.
        activity.exitApp();

        return JsonResponses.toJson("Request Scheduled");
    }
}
