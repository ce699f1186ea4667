/*
 * Checks how AppConfig and JsonConfigReader resolve settings from stacked layers. For AppConfig,
 * the shipped ini values are hidden by values written through setConfig to local.ini, and those
 * are hidden by overrides. For JsonConfigReader, base features combine with the selected profile
 * and backoffice, following UseProfile and UseFeatures links. Every test loads config through
 * init(), and the reader singleton's selection is set back at the end of the JSON tests.
 */
package com.zenlarix.android.tv.cview.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenlarix.android.tv.cview.core.AppReadiness;
import com.zenlarix.android.tv.cview.newteksavvy.R;
import com.zenlarix.android.tv.cview.preferences.flags.EnvironmentKey;
import com.zenlarix.android.tv.cview.preferences.flags.FeatureKey;
import com.zenlarix.android.tv.cview.preferences.flags.JsonConfigReader;
import com.zenlarix.android.tv.cview.runtime.host.UserAgentProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayeredConfigTest {

    /**
     * Initialises config from the app's assets and files directory, taking the config file name
     * from resources; each test begins with this call.
     */
    private Context init() {
        Context context = RuntimeEnvironment.getApplication();
        ConfigInitializer.initialize(context.getAssets(), context.getFilesDir(),
                context.getString(R.string.NXFF_CONFIG_FILE), context.getContentResolver());
        return context;
    }

    @Test
    public void layersResolveInOrderAndLocalIniSurvives() throws Exception {
        Context context = init();
        AppConfig config = AppConfig.getInstance();

        // Shipped platform.ini and environment.ini
        assertEquals("", config.getConfig("NXPAL", "BPKClientType"));
        assertEquals("/reverseproxy/BO", config.getConfig("reverseproxy", "BO"));
        // A key that no layer defines reads as null, not as an empty string.
        assertNull(config.getConfig("nosuch", "key"));

        List<String> seen = new ArrayList<>();
        // The listener is registered for SSO/User only, so the reverseproxy change below never
        // reaches it and exactly one entry is recorded.
        config.addListener("SSO", "User", (section, key, value) -> seen.add(section + "/" + key + "=" + value));
        config.setConfig("SSO", "User", "alice");
        config.setConfig("reverseproxy", "BO", "/bo");
        assertEquals("[SSO/User=alice]", seen.toString());
        assertEquals("alice", config.getConfig("SSO", "User"));
        assertEquals("/bo", config.getConfig("reverseproxy", "BO"));

        // setConfig persists to local.ini in the files directory; the assertion accepts either
        // spacing around the equals sign.
        String localIni = new String(Files.readAllBytes(new File(context.getFilesDir(), "local.ini").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(localIni, localIni.contains("User = alice") || localIni.contains("User=alice"));

        // An override wins over local.ini until the local layer is cleared.
        config.setOverride("reverseproxy", "BO", "/override");
        assertEquals("/override", config.getConfig("reverseproxy", "BO"));
        // Clearing the local layer also removes the override: BO falls back to the shipped value
        // and SSO User to empty.
        config.clearLocalConfig();
        assertEquals("/reverseproxy/BO", config.getConfig("reverseproxy", "BO"));
        assertEquals("", config.getConfig("SSO", "User"));
    }

    @Test
    public void jsonLayersFollowProfileAndBackoffice() throws Exception {
        init();
        JsonConfigReader reader = JsonConfigReader.getInstance();

        // environment.ini selects profile "default" and backoffice "production".
        assertEquals("http://127.0.0.1:9080/traxis/web", reader.getEnvironment(EnvironmentKey.TRAXIS_URL));
        assertEquals("NONE", reader.getFeatureString(FeatureKey.CDN_TYPE));
        assertEquals("TekSavvy", reader.getFeatureString(FeatureKey.DRM_TYPE));

        // A backoffice layer overrides the base features; UseFeatures pulls in another backoffice.
        reader.setBackoffice("staging");
        assertEquals("ZENMETOR", reader.getFeatureString(FeatureKey.CDN_TYPE));
        assertEquals("http://127.0.0.1:9081/sso", reader.getEnvironment(EnvironmentKey.SSO_URL));

        // A profile with UseProfile takes its own features first and the backoffices of the other.
        reader.setProfile("lab");
        // The backoffice is set again after the profile switch, before the lab profile's channels
        // and CDN type are read.
        reader.setBackoffice("production");
        assertEquals("[RECOMMENDED, TV]", reader.getFeatureList(FeatureKey.ENABLED_CHANNELS).toString());
        assertEquals("NONE", reader.getFeatureString(FeatureKey.CDN_TYPE));

        // Restores the shipped selection, because the JsonConfigReader singleton's state carries
        // over to other tests.
        reader.setProfile("default");
        reader.setBackoffice("production");
    }

    @Test
    public void anEarlierLayerDoesNotStayAndAnEmptyUserAgentIsAbsent() throws Exception {
        Context context = init();
        JsonConfigReader reader = JsonConfigReader.getInstance();
        // A minimal base config: profile full takes extra's features, its backoffice s pulls in
        // p's features (CDNType ZENMETOR), and q adds nothing; profile plain has only q.
        reader.setBaseConfig(new JSONObject("{\"Features\": {\"CDNType\": \"NONE\", \"UserAgent\": \"\"}, \"Profiles\": {"
                + "\"full\": {\"UseProfile\": \"extra\", \"Backoffices\": {\"s\": {\"UseFeatures\": \"p\"}, "
                + "\"p\": {\"Features\": {\"CDNType\": \"ZENMETOR\"}}, \"q\": {}}}, "
                + "\"extra\": {\"Features\": {\"DRMType\": \"Other\"}}, \"plain\": {\"Backoffices\": {\"q\": {}}}}}"));
        reader.setProfile("full");
        reader.setBackoffice("s");
        // DRMType comes from extra through UseProfile, and CDNType from p through UseFeatures.
        assertEquals("Other", reader.getFeatureString(FeatureKey.DRM_TYPE));
        assertEquals("ZENMETOR", reader.getFeatureString(FeatureKey.CDN_TYPE));
        // A backoffice without UseFeatures, then a profile without UseProfile, drop the other's layer.
        reader.setBackoffice("q");
        assertEquals("NONE", reader.getFeatureString(FeatureKey.CDN_TYPE));
        reader.setProfile("plain");
        reader.setBackoffice("q");
        // With plain and q, neither extra nor p applies, and the base defines no DRMType, so the
        // result is null.
        assertNull(reader.getFeatureString(FeatureKey.DRM_TYPE));

        // An empty configured user agent is absent when the app is ready, as at init.
        UserAgentProvider.getInstance().init(context);
        // Captured before markReady; afterwards the provider must return this same string.
        String built = UserAgentProvider.getInstance().getUserAgent();
        assertTrue(built, built.startsWith("NitroX/4.9.8 ("));
        AppReadiness.getInstance().markReady();
        assertEquals(built, UserAgentProvider.getInstance().getUserAgent());
        init();
    }
}
