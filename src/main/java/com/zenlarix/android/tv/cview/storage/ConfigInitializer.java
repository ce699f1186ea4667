/*
 * Runs configuration setup at startup. It loads the json asset at `path` as the JsonConfigReader
 * base config, initializes AppConfig, then reads NXFF/Profile and NXFF/Backoffice from AppConfig
 * and selects them on the reader in that order. Failures are logged and not thrown, so startup
 * continues with whatever was set.
 */
package com.zenlarix.android.tv.cview.storage;

import android.content.ContentResolver;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import com.zenlarix.android.tv.cview.preferences.flags.JsonConfigReader;
import com.zenlarix.android.tv.cview.util.JsonFiles;

public class ConfigInitializer {

    private static final String TAG = ConfigInitializer.class.toString();

    public static void initialize(AssetManager am, File dir, String path, ContentResolver resolver) {
        Log.d(TAG, "initialize");

        JsonConfigReader jsonConfigReader = JsonConfigReader.getInstance();
        try {
            InputStream in = am.open(path);
            jsonConfigReader.setBaseConfig(JsonFiles.readJson(in));
        } catch (IOException e) {
            Log.e(TAG, "initialize: Failed to set config in NXFF: " + e.getMessage());
        }

        AppConfig appConfig = AppConfig.getInstance();
        appConfig.initialize(am, dir, resolver);
        // A single catch means a failed setProfile also skips setBackoffice. If AppConfig failed
        // to initialize, getConfig returns "" and both steps are skipped.
        try {
            String profile = appConfig.getConfig("NXFF", "Profile");
            if (profile != null && !profile.isEmpty())
                jsonConfigReader.setProfile(appConfig.getConfig("NXFF", "Profile"));
            String backoffice = appConfig.getConfig("NXFF", "Backoffice");
            if (backoffice != null && !backoffice.isEmpty())
                jsonConfigReader.setBackoffice(backoffice);
        } catch (Exception e) {
            Log.e(TAG, "initialize: Failed to set profile/backoffice in NXFF: " + e.getMessage());
        }
    }
}
