package com.zenlarix.android.tv.cview.launcher;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentValues;
import android.media.tv.TvView;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: a plain stand-in for the device's DVB TV input (a tuner), which Robolectric does
 * not have. Its channels are in the TV provider from the start; a TvView tuned to a channel is told
 * that its video is available, as the input's session tells it once the tuner has locked.
 */
@Implements(TvView.class)
public class TvInputHost extends ShadowViewGroup {
    /** The input's channels: service id, frequency (MHz) and modulation. */
    private static final int[][] CHANNELS = {{16, 500, 8}, {17, 500, 8}, {32, 618, 8}};

    /**
     * The TvView this shadow stands for.
     */
    @RealObject
    private TvView tvView;

    /** The input's channel rows, as the TV provider keeps them. */
    static List<ContentValues> channels() {
        List<ContentValues> rows = new ArrayList<>();
        // {32, 618, 8} becomes "DVB 32" with {"frequency":618,"modulation":8}.
        for (int[] channel : CHANNELS) {
            ContentValues row = new ContentValues();
            row.put("package_name", "com.droidlogic.tvinput");
            row.put("input_id", "com.droidlogic.tvinput/.services.DTVInputService/HW11");
            row.put("display_name", "DVB " + channel[0]);
            row.put("service_id", channel[0]);
            row.put("internal_provider_data", "{\"frequency\":" + channel[1] + ",\"modulation\":" + channel[2] + "}");
            rows.add(row);
        }
        return rows;
    }

    @Implementation
    protected void tune(String inputId, Uri channelUri, Bundle params) {
        // Calls TvView's real tune, so the view keeps its own tuning state.
        reflector(TvViewReflector.class, tvView).tune(inputId, channelUri, params);
        // Posted, so the callback comes on a later main looper turn after tune returns, as a
        // session's answer would.
        new Handler(Looper.getMainLooper()).post(() -> {
            TvView.TvInputCallback callback = ReflectionHelpers.getField(tvView, "mCallback");
            // With no callback set, there is no one to tell.
            if (callback != null) {
                callback.onVideoAvailable(inputId);
            }
        });
    }

    @ForType(TvView.class)
    interface TvViewReflector {
        @Direct
        void tune(String inputId, Uri channelUri, Bundle params);
    }
}
