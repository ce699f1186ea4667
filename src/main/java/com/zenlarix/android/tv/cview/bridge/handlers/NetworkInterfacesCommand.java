/*
 * Replies with one entry per interface reported by NetworkUtils.getNetworkInterfaces, mapping the
 * interface name to its address, and logs the result.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkInterfacesCommand extends NativeHandlerBase
{
    private final String TAG = NetworkInterfacesCommand.class.toString();

    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        JSONObject response = new JSONObject();

        for (NetworkUtils.InterfaceInfo info : NetworkUtils.getNetworkInterfaces()) {
            // Two interfaces with the same name leave only the later address, and an empty list
            // gives {}.
            response.put(info.name, info.address);
        }

        Log.d(TAG, "Returning: " + response);
        return JsonResponses.toJson(response);
    }
}
