/*
 * Lists the keys read from the Features sections of the json config; getKey gives the json name,
 * which JsonConfigReader looks up as a string, boolean or list across its layered configs.
 */
package com.zenlarix.android.tv.cview.preferences.flags;

/**
 * enum with keys for features json file
 */

public enum  FeatureKey {
    USER_AGENT("UserAgent"),
    DRM_TYPE("DRMType"),
    BPK_CLIENT_TYPE("BPKClientType"),
    CDN_TYPE("CDNType"),
    CDN_URL("CDNURL"),
    ENABLED_YOUBORA("EnabledYoubora"),
    ENABLED_NPLTV("EnabledNPLTV"),
    NPLTV_TYPE("NPLTVType"),
    SSO_TYPE("SSOType"),
    TRAXIS_IN_RUNTIME("TraxisInRuntime"),
    ENABLED_CHANNELS("EnabledChannels"),
    DEFAULT_CHANNEL("DefaultChannel"),
    LAUNCHER_FIRST_BOOT_DELAY("LauncherFirstBootDelay");

    private final String key;

    FeatureKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
