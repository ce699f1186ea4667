/*
 * Builds an MWAvailableVideoResolutionListEvent that lists every video track as a WIDTHxHEIGHT
 * string, adds the selected one when the index is valid, and tags the list with the stream id and
 * window type.
 */
package com.zenlarix.android.tv.cview.message.event;

import android.util.Log;

import com.zenlarix.android.tv.cview.player.Dimensions;
import com.zenlarix.android.tv.cview.sse.JsonMessage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailableVideoResolutionListEvent extends JsonMessage {
    private static final String LOG_TAG =
            AvailableVideoResolutionListEvent.class.toString();

    public AvailableVideoResolutionListEvent(String windowType,
                                             List<Dimensions> tracks,
                                             int currentTrack,
                                             long streamId) throws JSONException {
        super("MWAvailableVideoResolutionListEvent", null);

        JSONObject resolutionList = new JSONObject();
        resolutionList.put("streamId", streamId);

        // currentResolution is added only for an index inside the list: with tracks [1920x1080,
        // 1280x720], currentTrack 1 gives "1280x720", while -1, 2 or an empty list leaves the key
        // out.
        if (currentTrack >= 0 && currentTrack < tracks.size()) {
            Dimensions r = tracks.get(currentTrack);
            String resolution = formatResolution(r);
            resolutionList.put("currentResolution", resolution);
        }

        // Every track appears here in list order, including the current one.
        JSONArray formattedTrackList = new JSONArray();
        for (Dimensions r : tracks) {
            formattedTrackList.put(formatResolution(r));
        }
        resolutionList.put("videoResolutions", formattedTrackList);

        JSONObject response = new JSONObject()
                .put("availableVideoResolutionList", resolutionList)
                .put("windowType", windowType);

        super.setParams(response);
        Log.v(LOG_TAG, "response: " + response.toString());
    }

    /**
     * Concatenates width, "x" and height, so width 1280 and height 720 give "1280x720".
     */
    private String formatResolution(Dimensions r) {
        return r.getWidth() + "x" + r.getHeight();
    }
}
