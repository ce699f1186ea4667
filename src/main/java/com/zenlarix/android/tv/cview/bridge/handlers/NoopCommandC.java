package com.zenlarix.android.tv.cview.bridge.handlers;

import org.json.JSONException;
import org.json.JSONObject;

public class NoopCommandC extends NativeHandlerBase
{
    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        // Replies with JSON null; the parameters are ignored.
        return JsonResponses.toJson(JSONObject.NULL);
    }
}
