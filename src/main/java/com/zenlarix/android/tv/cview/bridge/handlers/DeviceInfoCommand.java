/*
 * Builds a fixed device-info reply with an unverified HDCP status and an empty IP. Hardware
 * version is 0, and the software block has a null version, newSwAvailable 0 and no modules; params
 * are ignored.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoCommand extends NativeHandlerBase
{
    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        JSONObject response = new JSONObject();
        JSONObject hw = new JSONObject();
        JSONObject sw = new JSONObject();

        // Static responses
        hw.put("version", 0);
        // JSONObject.NULL keeps the key with a JSON null value, whereas putting a Java null would
        // remove the key.
        sw.put("version", JSONObject.NULL);
        sw.put("newSwAvailable", 0);
        sw.put("modules", new JSONObject());

        response.put("hdcpStatus", "unverified");
        response.put("ip", "");
        response.put("hw", hw);
        response.put("sw", sw);
        
        return JsonResponses.toJson(response);
    }
}
