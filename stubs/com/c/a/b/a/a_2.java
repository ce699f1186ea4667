// Stand-in for the NPAW Youbora ExoPlayer plugin (obfuscated "com.c.a.b.a.a_2"), not served by any
// registry. An analytics service is not rebuilt: this keeps the options and the monitored player,
// and logs each view's start and stop with its bitrate at the level set through c.e.d_2.
package com.c.a.b.a;

import android.util.Log;

import com.c.a.c.e.d_2;
import com.google.android.exoplayer2.af;
import com.google.android.exoplayer2.k.l;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private static final String TAG = "Youbora";

    private final Map<String, Object> options;
    private af player;
    private Double bitrate;
    private boolean viewStarted;

    public a_2(Map<String, Object> options) {
        this.options = new HashMap<>(options);
    }

    public void c(boolean enableBackgroundDetection) {
    }

    public void a(Double bitrate) {
        this.bitrate = bitrate;
    }

    public void a(af player) {
        this.player = player;
    }

    public void a(l bandwidthMeter) {
    }

    public void a(Map<String, Object> options) {
        this.options.putAll(options);
    }

    /** Starts a view. */
    public void d() {
        viewStarted = true;
        if (d_2.level() <= Log.INFO) {
            Log.i(TAG, "start: " + options.get("media") + ", player: " + player);
        }
    }

    /** Stops the view. */
    public void c() {
        if (viewStarted && d_2.level() <= Log.INFO) {
            Log.i(TAG, "stop: bitrate " + bitrate);
        }
        viewStarted = false;
    }
}
