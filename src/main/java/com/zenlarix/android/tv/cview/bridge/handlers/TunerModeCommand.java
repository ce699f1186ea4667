/*
 * Always replies {"mode": "iptv"}, whatever the params.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import org.json.JSONException;
import org.json.JSONObject;

public class TunerModeCommand extends NativeHandlerBase
{
    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        JSONObject response = new JSONObject();


        // Static response
        response.put("mode", "iptv");

        return JsonResponses.toJson(response);
    }
}
