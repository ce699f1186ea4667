/*
 * Checks configuration through the running bridge. ConfigSet/ConfigGet and profile reads and
 * writes go into AppConfig and persist to local.ini, and SetBOConfig switches backoffice layers.
 * The first test stops and restarts the app to show the values come back from the file. The second
 * switches backoffice and restores it in finally, so later tests see the shipped backoffice and
 * the original port.
 */
package com.zenlarix.android.tv.cview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.zenlarix.android.tv.cview.launcher.Launcher;
import com.zenlarix.android.tv.cview.preferences.flags.EnvironmentKey;
import com.zenlarix.android.tv.cview.preferences.flags.FeatureKey;
import com.zenlarix.android.tv.cview.preferences.flags.JsonConfigReader;
import com.zenlarix.android.tv.cview.storage.AppConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Configuration through the running bridge.
 */
public class BridgeConfigTest extends RunningApp {

    @Test
    public void configAndProfilesAreSetSeenAndKeptInLocalIni() throws Exception {
        List<String> seen = new ArrayList<>();
        // The listener is bound to ui/theme only and receives each new value when ConfigSet
        // changes it.
        AppConfig.getInstance().addListener("ui", "theme", (section, key, value) -> seen.add(value));
        bridge.call("ConfigSet", new JSONObject().put("section", "ui").put("key", "theme").put("value", "dark"));
        // Exactly one notification, carrying "dark".
        assertEquals("[dark]", seen.toString());
        JSONObject got = bridge.call("ConfigGet", new JSONObject().put("section", "ui").put("keys", new JSONArray().put("theme").put("none")));
        assertEquals("dark", got.getJSONObject("result").getString("theme"));
        // A key with no value comes back as an empty string, not absent and not null.
        assertEquals("", got.getJSONObject("result").getString("none"));

        // The profile id acts as a config section, which is why pin is read back below as kid/pin.
        bridge.call("WriteProfile", new JSONObject().put("profileId", "kid").put("Settings", new JSONObject().put("pin", "1234")));
        assertEquals("1234", bridge.call("ReadProfile", new JSONObject().put("profileId", "kid")
                .put("Settings", new JSONArray().put("pin"))).getJSONObject("result").getString("pin"));

        // A restart reads local.ini again.
        app.stop();
        // The AppConfig singleton is initialized again from assets and the files folder before the
        // app starts, so the values checked below are the ones read back.
        AppConfig.getInstance().initialize(RuntimeEnvironment.getApplication().getAssets(), Launcher.filesDir(),
                RuntimeEnvironment.getApplication().getContentResolver());
        app = Launcher.start();
        assertEquals("dark", AppConfig.getInstance().getConfig("ui", "theme"));
        assertEquals("1234", AppConfig.getInstance().getConfig("kid", "pin"));
        // The profile is written to local.ini as its own [kid] section.
        assertTrue(new String(Files.readAllBytes(new File(Launcher.filesDir(), "local.ini").toPath()), StandardCharsets.UTF_8).contains("[kid]"));
    }

    @Test
    public void setBoConfigSwitchesLayersAndDropsTheOldBackofficesCookies() throws Exception {
        // Saved first because the switch clears this override, and the bridge must keep listening
        // on the same port.
        String port = AppConfig.getInstance().getConfig("httpserver", "port");
        // A session cookie for the old backoffice's SSO address, which the switch must remove.
        CookieManager.getInstance().setCookie("http://127.0.0.1:9080/sso", "SSOSESSION=old; Path=/");
        try {
            JSONObject reply = bridge.call("SetBOConfig", new JSONObject().put("name", "staging").put("profile", "lab"));
            assertEquals("OK", reply.getString("result"));
            JsonConfigReader config = JsonConfigReader.getInstance();
            // The staging/lab layers point TRAXIS_URL at port 9081, where production uses 9080
            // (checked after the restore).
            assertEquals("http://127.0.0.1:9081/traxis/web", config.getEnvironment(EnvironmentKey.TRAXIS_URL));
            assertEquals("ZENMETOR", config.getFeatureString(FeatureKey.CDN_TYPE));
            assertEquals("[RECOMMENDED, TV]", config.getFeatureList(FeatureKey.ENABLED_CHANNELS).toString());
            // The chosen backoffice name is recorded under NXFF/Backoffice.
            assertEquals("staging", AppConfig.getInstance().getConfig("NXFF", "Backoffice"));
            assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1:9080/sso"));
        } finally {
            // Back to the shipped backoffice; the bridge's port (an override the switch cleared) is given back.
            bridge.call("SetBOConfig", new JSONObject().put("name", "production").put("profile", "default"));
            AppConfig.getInstance().setOverride("httpserver", "port", port);
        }
        // After switching back, the production TRAXIS URL is in effect again.
        assertEquals("http://127.0.0.1:9080/traxis/web", JsonConfigReader.getInstance().getEnvironment(EnvironmentKey.TRAXIS_URL));
    }
}
