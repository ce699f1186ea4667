/*
 * Lists the keys read from the Environment section of the json config, each carrying the exact
 * json name that getKey returns for JsonConfigReader.getEnvironment to look up.
 */
package com.zenlarix.android.tv.cview.preferences.flags;

/**
 * enum with keys for environment json file
 */

public enum  EnvironmentKey {
    TRAXIS_URL("TraxisURL"),
    TRAXIS_PREFIX("TraxisPrefix"),
    SESSION_PREFIX("SessionPrefix"),
    ADDITIONAL_PARAMETERS("AdditionalParameters"),

    SSO_URL("SSOURL"),
    NOTIFICATIONS_URL("NotificationsURL"),
    SSO_CLIENT_ID("SSOClientId"),

    WIDEVINE_LICENSE_URL("WidevineLicenseURL"),

    MERCHANT_ID("MerchantId");

    private final String key;

    EnvironmentKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
