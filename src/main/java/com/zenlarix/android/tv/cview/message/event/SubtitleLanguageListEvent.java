/*
 * Turns a player's subtitle tracks into an MWSubtitleLanguageListEvent message: each track becomes
 * a language/type pair, grouped with the stream id and selected index under subtitleLanguageList,
 * beside the window type.
 */
package com.zenlarix.android.tv.cview.message.event;

import android.util.Log;

import java.util.List;

import com.zenlarix.android.tv.cview.player.NamedItem;
import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubtitleLanguageListEvent extends JsonMessage {
    private static final String TAG = SubtitleLanguageListEvent.class.toString();

    public SubtitleLanguageListEvent(String windowType, List<NamedItem> subtitleTracks, int currentSubtitleTrack, long streamId) throws JSONException {
        // Null params are passed because super() must come first; the nested object is attached
        // with setParams once it is built.
        super("MWSubtitleLanguageListEvent", null);

        JSONObject subtitleLanguageList = new JSONObject();

        subtitleLanguageList.put("streamId", streamId);
        subtitleLanguageList.put("currentTrack", currentSubtitleTrack);

        JSONArray tracks = new JSONArray();

        // Each track's name fills language and its code fills type, both through normalize(); an
        // empty list yields an empty tracks array.
        for (NamedItem track : subtitleTracks) {
            tracks.put(
                    new JSONObject()
                            .put("language", normalize(track.getName()))
                            .put("type", normalize(track.getCode()))
            );
        }

        subtitleLanguageList.put("tracks", tracks);

        JSONObject response = new JSONObject()
                .put("subtitleLanguageList", subtitleLanguageList)
                .put("windowType", windowType);

        setParams(response);

        Log.v(TAG, "response: " + response.toString());
    }
}
