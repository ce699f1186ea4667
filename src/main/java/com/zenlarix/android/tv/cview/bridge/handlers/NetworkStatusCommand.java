/*
 * Always replies with the string "online", without looking at params or the actual network state.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStatusCommand extends NativeHandlerBase
{
    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        return JsonResponses.toJson("online");
    }

}
