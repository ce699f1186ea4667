/*
 * Builds a PlayerOptions from feature flags in the JSON config and installs it on the
 * PlayerFactory singleton. The flags cover the CDN type, the CDN URL and, when nPLTV is enabled,
 * the nPLTV type. This runs either through a direct initialize call or once app readiness is
 * signalled.
 */
package com.zenlarix.android.tv.cview.player;

import android.util.Log;

import com.zenlarix.android.tv.cview.core.AppReadiness;
import com.zenlarix.android.tv.cview.stream.type.MetadataKey;
import com.zenlarix.android.tv.cview.preferences.flags.FeatureKey;
import com.zenlarix.android.tv.cview.preferences.flags.JsonConfigReader;

public class PlayerConfigurator implements AppReadiness.ReadyListener {
    private static final String logTag = PlayerConfigurator.class.toString();

    /**
     * With addHandler false nothing registers for readiness, so the caller must call initialize
     * itself; otherwise onReady runs it.
     */
    public PlayerConfigurator(boolean addHandler) {
        if (addHandler) {
            AppReadiness.getInstance().addListener(this);
        }
    }

    @Override
    public void onReady() {
        initialize();
    }

    public void initialize() {
        Log.d(logTag, "initialize");

        PlayerOptions options = new PlayerOptions();

        JsonConfigReader reader = JsonConfigReader.getInstance();

        // Configure CDN type
        String cdnType = reader.getFeatureString(FeatureKey.CDN_TYPE);
        // A null string leaves the key unset instead of storing null, so getValue on it also
        // returns null.
        if (cdnType != null) {
            options.setValue(MetadataKey.CDN_TYPE.getKey(), cdnType);
        }

        // Configure CDN URL
        String cdnUrl = reader.getFeatureString(FeatureKey.CDN_URL);
        if (cdnUrl != null) {
            options.setValue(MetadataKey.CDN_URL.getKey(), cdnUrl);
        }

        // Configure nPLTV
        boolean enableNpltv = reader.getFeatureBoolean(FeatureKey.ENABLED_NPLTV, false);
        // The nPLTV type is read only when the flag is true, and the flag defaults to false when
        // absent. A type configured without the flag never reaches the options.
        if (enableNpltv) {
            String nPltvType = reader.getFeatureString(FeatureKey.NPLTV_TYPE);
            if (nPltvType != null) {
                options.setValue(MetadataKey.NPLTV_TYPE.getKey(), nPltvType);
            }
        }

        // The new options replace any earlier set. Only players created afterwards get them, since
        // createPlayer applies options at creation.
        PlayerFactory factory = PlayerFactory.getInstance();
        factory.setOptions(options);
    }
}
