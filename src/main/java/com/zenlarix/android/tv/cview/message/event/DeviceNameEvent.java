/*
 * Builds a DeviceName message whose params are {newName: deviceName}; a null name leaves params as
 * an empty object.
 */
package com.zenlarix.android.tv.cview.message.event;

import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceNameEvent extends JsonMessage {
    public DeviceNameEvent(String deviceName) throws JSONException {
        super("DeviceName", new JSONObject().put("newName", deviceName));
    }
}
