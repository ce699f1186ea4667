package com.zenlarix.android.tv.cview.bridge.handlers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command which returns nothing (null), and does nothing - for special cases
 * where the platform really doesn't, shouldn't want to do anything.
 */
public class NoopCommand extends NativeHandlerBase
{
    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        // Replies with JSON null whatever the parameters are.
        return JsonResponses.toJson(JSONObject.NULL);
    }
}
