package com.zenlarix.android.tv.cview.core;

import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import com.zenlarix.android.tv.cview.storage.AppConfig;
import com.zenlarix.android.tv.cview.preferences.flags.FeatureKey;
import com.zenlarix.android.tv.cview.preferences.flags.JsonConfigReader;

import java.util.Objects;

/**
 * Class for configuring backoffice.
 */
public class BackofficeConfig {
    private final String TAG = BackofficeConfig.class.toString();

    private static BackofficeConfig instance = null;
    /**
     * Must be set through setSettings before setBackoffice runs, since both setBackoffice and
     * hasBackofficeUrl read it.
     */
    private AppConfig settings = null;

    private BackofficeConfig() {}

    /**
     * Used to obtain BackofficeConfig instance
     *
     * @return BackofficeConfig instance
     */
    public static BackofficeConfig getInstance() {
        if (instance == null) {
            synchronized (BackofficeConfig.class) {
                if (instance == null) {
                    instance = new BackofficeConfig();
                }
            }
        }

        return instance;
    }

    /**
     * Helper method for checking if backoffice url is set in backoffice config.
     *
     * @return Returns true if backoffice url is set in config, or false otherwise
     */
    private boolean hasBackofficeUrl() {
        // A non-empty traxis URL counts as a backoffice already being configured.
        String traxis = settings.getConfig("traxis", "TraxisWebURL");
        return traxis != null && !traxis.isEmpty();
    }

    /**
     * Helper method to remove old cookies
     */
    private void removeCookies() {
        Log.d(TAG, "removeCookies");
        final CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies exists from Lollipop on; older releases use the deprecated call. The
        // null callback means completion is not waited for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }
    }

    /**
     * Method used to set app settings.
     *
     * @param settings Application config
     */
    public void setSettings(AppConfig settings) {
        this.settings = settings;
    }

    /**
     * Method used to apply development settings.
     *
     * @param inputIntent intent used to set traxis or to run app
     * @return Returns true if traxis is set, or false if traxis is not set
     */
    public boolean applyDevelopmentSettings(Intent inputIntent) {
        String devTraxis = inputIntent.getStringExtra("com.zenlarix.android.tv.cview.TRAXIS");

        // Applies only when the runtime-traxis feature flag is on and the intent carries a traxis
        // extra; otherwise nothing is changed.
        if (!JsonConfigReader.getInstance().getFeatureBoolean(FeatureKey.TRAXIS_IN_RUNTIME, false)
                || devTraxis == null) {
            return false;
        }

        String devUser = inputIntent.getStringExtra("com.zenlarix.android.tv.cview.USER");
        Log.i(TAG, "tryToApplyDevelopmentSettings: traxis: " + devTraxis + ", user: " + devUser);

        // Uses the AppConfig singleton, not the settings field, so this works even if setSettings
        // was never called.
        AppConfig settings = AppConfig.getInstance();
        // Local config is cleared first, then the development values are written.
        settings.clearLocalConfig();
        settings.setConfig("traxis", "TraxisWebURL", devTraxis);
        if (devUser != null) {
            settings.setConfig("SSO", "User", devUser);
        }
        return true;
    }

    /**
     * Method used to set the backoffice configuration.
     *
     * @param backoffice Id of backoffice to set
     * @param profile Optional parameter setting specific Backoffice settings
     * @return Returns true if backoffice is successfully set, or false otherwise
     */
    public boolean setBackoffice(String backoffice, String profile) {
        String previousBackoffice;

        Log.d(TAG, "setBOConfig: " + backoffice);
        // Never overwrites: once a traxis URL is stored, every call returns false.
        if (hasBackofficeUrl()) {
            Log.e(TAG, "setBOConfig: BO is already set");
            return false;
        }

        // Profile is applied before the backoffice. An exception from either returns false before
        // any stored setting is touched.
        try {
            JsonConfigReader config = JsonConfigReader.getInstance();
            if (profile != null && !profile.isEmpty()) {
                config.setProfile(profile);
            }
            config.setBackoffice(backoffice);
        } catch (Exception e) {
            Log.e(TAG, "setBOConfig: Failed to set bo: " + backoffice + ", cause: " + e.getMessage());
            return false;
        }

        previousBackoffice = settings.getConfig("NXFF", "previousBackoffice");
        Log.d(TAG, "setBOConfig: " + backoffice + " previousBO: " + previousBackoffice);
        // A different backoffice, or the first one when previousBackoffice is null, wipes local
        // config and cookies; re-selecting the same one keeps them.
        if (!Objects.equals(previousBackoffice, backoffice)) {
            settings.clearLocalConfig(); // Clear old backoffice settings
            removeCookies(); // Clear old backoffice cookies
        }

        settings.setConfig("NXFF", "Backoffice", backoffice);
        // Recorded so the next call can tell whether the backoffice changed.
        settings.setConfig("NXFF", "previousBackoffice", backoffice);
        settings.setConfig("NXFF", "Profile", profile);

        // Readiness is signalled only after the config is written, so listeners see the new
        // backoffice.
        AppReadiness.getInstance().markReady();
        Log.d(TAG, "Config set for BO: " + backoffice + ", application ready");

        return true;
    }

}
