/*
 * Builds an MWAudioLanguageListEvent that reports the stream's audio tracks and the selected
 * index, tagged with the window type. Params are set after construction because normalize is an
 * instance method and cannot be called in the arguments to super.
 */
package com.zenlarix.android.tv.cview.message.event;

import android.util.Log;

import com.zenlarix.android.tv.cview.player.AudioTrack;
import com.zenlarix.android.tv.cview.sse.JsonMessage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioLanguageListEvent extends JsonMessage {
    private static final String LOG_TAG = AudioLanguageListEvent.class.toString();

    public AudioLanguageListEvent(String windowType,
                                  List<AudioTrack> tracks,
                                  int currentTrack,
                                  long streamId) throws JSONException {
        super("MWAudioLanguageListEvent", null);

        JSONObject languageList = new JSONObject();
        languageList.put("streamId", streamId);
        // currentTrack is written as given, with no range check against the tracks list.
        languageList.put("currentTrack", currentTrack);
        JSONArray trackList = new JSONArray();
        for (AudioTrack m : tracks) {
            // Track fields are filled from AudioTrack getters named after the
            // keys; each value is lower-cased, and null becomes "".
            JSONObject track = new JSONObject()
                    .put("language", normalize(m.getLanguage()))
                    .put("type", normalize(m.getType()))
                    .put("codec", normalize(m.getCodec()));
            trackList.put(track);
        }
        languageList.put("tracks", trackList);

        // Resulting params: {audioLanguageList: {streamId, currentTrack, tracks: [...]},
        // windowType}; an empty track list yields tracks: [].
        JSONObject response = new JSONObject()
                .put("audioLanguageList", languageList)
                .put("windowType", windowType);

        super.setParams(response);
        Log.v(LOG_TAG, "response: " + response.toString());
    }
}
