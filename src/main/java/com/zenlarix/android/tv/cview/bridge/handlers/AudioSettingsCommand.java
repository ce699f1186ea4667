/*
 * Answers an audio-settings request by reading one VolumeState from the activity and copying its
 * minimum, maximum, current level and mute flag into a JSON object, which JsonResponses.toJson
 * then wraps. The incoming params are ignored.
 */
package com.zenlarix.android.tv.cview.bridge.handlers;

import android.util.Log;

import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.core.VolumeUtils;
import com.zenlarix.android.tv.cview.bridge.MethodHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Commands to fetch current audio-related settings.
 */
public class AudioSettingsCommand extends NativeHandlerBase implements MethodHandler
{
    /**
     * Class.toString() puts "class " before the class name, so log lines from this handler carry
     * that prefix.
     */
    private final String TAG = AudioSettingsCommand.class.toString();
    private NitroActivity activity;

    public AudioSettingsCommand(NitroActivity callback)
    {
        this.activity = callback;
    }

    @Override
    public JSONObject handle(JSONObject params) throws JSONException
    {
        Log.d(TAG, "Serving AudioSettings requested.");
        JSONObject vol = new JSONObject();
        VolumeUtils.VolumeState state = activity.getVolumeState();
        vol.put("minVolume", state.min);
        vol.put("maxVolume", state.max);
        vol.put("volume", state.current);
        vol.put("muted", state.muted);

        return JsonResponses.toJson(vol);
    }
}
