/*
 * Holds one analytics plugin in a lazily created singleton. The constructor builds the plugin only
 * when the ENABLED_YOUBORA feature flag is on, using the account code, the device id and user from
 * app config. When the flag is off, plugin stays null and every method does nothing. Callers
 * attach the player and bandwidth meter with setPlayer, describe each item with startMonitoring,
 * push bitrate updates and finish with stopMonitoring. All of these are synchronized on the
 * instance.
 */
package com.zenlarix.android.tv.cview.playback.youbora;

import android.util.Log;

import com.c.a.b.a.a_2;
import com.c.a.c.e.d_2;
import com.google.android.exoplayer2.af;
import com.google.android.exoplayer2.k.l;
import com.zenlarix.android.tv.cview.player.Player;
import com.zenlarix.android.tv.cview.storage.AppConfig;
import com.zenlarix.android.tv.cview.preferences.flags.FeatureKey;
import com.zenlarix.android.tv.cview.preferences.flags.JsonConfigReader;

import java.util.HashMap;
import java.util.Map;

public class YouboraAnalytics {

    private final static String TAG = YouboraAnalytics.class.toString();
    /**
     * Built on the first getInstance call; the flag is read only then, so a later flag change has
     * no effect until the process restarts.
     */
    private static YouboraAnalytics instance = null;
    private a_2 plugin;

    public static YouboraAnalytics getInstance() {
        if (instance == null) {
            instance = new YouboraAnalytics();
        }
        return instance;
    }

    private YouboraAnalytics() {
        AppConfig appConfig = AppConfig.getInstance();

        // When the flag is missing it counts as false, which leaves the plugin disabled.
        Boolean enabled = JsonConfigReader.getInstance().getFeatureBoolean(FeatureKey.ENABLED_YOUBORA, false);
        Log.d(TAG, "Youbora Creating plugin: " + (enabled.booleanValue() ? "enabled" : "disabled"));

        if (!enabled) { // initialize the plugin only if feature flag is enabled
            return;
        }

        d_2.a(0);


        // YouboraConfig
        Map<String, Object> youboraOptions = new HashMap<>();
        youboraOptions.put("enableAnalytics", true);
        youboraOptions.put("accountCode", "YOUR_ACCOUNT_CODE");
        youboraOptions.put("parseHLS", true);

        Map<String, Object> device = new HashMap<>(1);
        // The device id comes from "traxis"/"TraxisCpeId" and the username below from
        // "SSO"/"User".
        device.put("id", appConfig.getConfig("traxis", "TraxisCpeId"));
        youboraOptions.put("device", device);

        youboraOptions.put("username", appConfig.getConfig("SSO", "User"));
        Map<String, Object> extraParams = new HashMap<>(1);
        extraParams.put("param1", "4.9.8");
        youboraOptions.put("extraParams", extraParams);

        // Initialize plugin
        plugin = new a_2(youboraOptions);
        plugin.c(false);
    }

    public synchronized void setBitrate(double bitrate) {
        if (plugin != null) {
            Log.v(TAG, "setBitrate");
            plugin.a(Double.valueOf(bitrate));
        }
    }

    public synchronized void setPlayer(af exoPlayer, l bandwidthMeter) {
        if (plugin != null) {
            Log.d(TAG, "setPlayer");
            plugin.a(exoPlayer);
            plugin.a(bandwidthMeter);
        }
    }

    public synchronized void startMonitoring(Player player) {
        if (plugin != null) {
            Log.d(TAG, "startMonitoring(): isLive: " + player.isLive() + " resource: " + player.getSourceUrl() + " duration: " + player.getDuration());
            Map<String, Object> options = new HashMap<>();

            Map<String, Object> media = new HashMap<>();
            boolean isLive = player.isLive();
            media.put("isLive", isLive);
            media.put("resource", player.getSourceUrl());
            // Duration is sent as a double and forced to 0 for live content; a 60000 ms item sends
            // 60000.0, and TvInputPlayer always sends 0.0.
            media.put("duration", (double) (isLive ? 0L : player.getDuration()));
            // extend youbora options
            options.put("media", media);

            plugin.a(options);
            plugin.d();
        }
    }

    public synchronized void stopMonitoring() {
        if (plugin != null) {
            Log.v(TAG, "stopMonitoring");
            plugin.c();
        }
    }
}
