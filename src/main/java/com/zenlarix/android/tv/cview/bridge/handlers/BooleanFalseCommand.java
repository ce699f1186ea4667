/*
 * Replies to any request with the boolean false wrapped by JsonResponses.toJson, ignoring the
 * params.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import org.json.JSONException;
import org.json.JSONObject;

public class BooleanFalseCommand extends NativeHandlerBase
{
    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        return JsonResponses.toJson(false);
    }
}
