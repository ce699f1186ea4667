/*
 * Builds an MWAudioPermissionStatusEvent whose params hold one boolean, permissionGranted, set
 * through setParams after the base constructor.
 */
package com.zenlarix.android.tv.cview.message.event;

import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPermissionStatusEvent extends JsonMessage{
    public AudioPermissionStatusEvent(boolean permissionGranted) throws JSONException {
        super("MWAudioPermissionStatusEvent", null);

        // Params end up as {permissionGranted: true} or {permissionGranted: false}.
        JSONObject value = new JSONObject()
                .put("permissionGranted", permissionGranted);

        setParams(value);
    }
}
