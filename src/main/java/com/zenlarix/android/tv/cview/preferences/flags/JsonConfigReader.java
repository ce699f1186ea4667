/*
 * Holds one shared json config and narrows it in three steps: setBaseConfig stores the whole file,
 * setProfile picks a profile from its Profiles, and setBackoffice picks a backoffice from that
 * profile. The order matters because setProfile needs the base config and setBackoffice needs a
 * profile. A feature lookup walks five objects from most to least specific: the backoffice, the
 * backoffice named by its UseFeatures, the profile, the profile named by its UseProfile, then the
 * base config. Environment values come only from the selected backoffice. All callers of
 * getInstance share these fields.
 */
package com.zenlarix.android.tv.cview.preferences.flags;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads environment and feature values from a json config, layered by profile and backoffice
 */

public class JsonConfigReader {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile JsonConfigReader instance;
    private static final String TAG = JsonConfigReader.class.toString();

    private JsonConfigReader() {
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static JsonConfigReader getInstance() {
        if (instance == null) {
            synchronized (JsonConfigReader.class) {
                if (instance == null)
                    instance = new JsonConfigReader();
            }
        }
        return instance;
    }

    private JSONObject baseConfig;
    private JSONObject profileConfig;
    private JSONObject backofficeConfig;
    /**
     * profileFeatures and backofficeFeatures hold the sibling entries named by UseProfile and
     * UseFeatures; each is null when its entry is absent.
     */
    private JSONObject profileFeatures;
    private JSONObject backofficeFeatures;

    /**
     * ENVIRONMENT and FEATURES are sections read inside a config object; the other names are the
     * entries used to walk from the base config to a profile and a backoffice.
     */
    enum Section {
        ENVIRONMENT("Environment"),
        FEATURES("Features"),
        USE_FEATURES("UseFeatures"),
        PROFILES("Profiles"),
        USE_PROFILE("UseProfile"),
        BACKOFFICES("Backoffices");

        private final String jsonName;

        Section(String jsonName) {
            this.jsonName = jsonName;
        }

        String getJsonName() {
            return jsonName;
        }
    }

    /**
     * Returns jsonObject[section][key], or null when jsonObject is null, the section or key is
     * absent, or the section is not an object (the JSONException is logged). An explicit json null
     * comes back as JSONObject.NULL, so findFeature treats it as found and does not fall back.
     */
    private Object findValue(JSONObject jsonObject, Section section, String key) {
        if (jsonObject != null && jsonObject.has(section.getJsonName())) {
            try {
                JSONObject values = jsonObject.getJSONObject(section.getJsonName());
                if (values != null && values.has(key)) {
                    return values.get(key);
                }
            } catch (JSONException e) {
                Log.e(TAG, "get: failed to handle json object: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Searches only backofficeConfig, so this gives null before setBackoffice succeeds, and also
     * for a non-string value such as a number.
     */
    public String getEnvironment(EnvironmentKey key) {
        final String keyString = key.getKey();


        Object obj = findValue(backofficeConfig, Section.ENVIRONMENT, keyString);

        return obj instanceof String ? (String)obj : null;
    }

    /**
     * Stops at the first layer that has the key. For example, if the backoffice lacks DRMType but
     * its UseFeatures backoffice has it, that value wins over both the profile and the base
     * config.
     */
    private Object findFeature(FeatureKey key) {
        final String keyString = key.getKey();

        Object obj = findValue(backofficeConfig, Section.FEATURES, keyString);

        if (obj == null) obj = findValue(backofficeFeatures, Section.FEATURES, keyString);

        if (obj == null) obj = findValue(profileConfig, Section.FEATURES, keyString);

        if (obj == null) obj = findValue(profileFeatures, Section.FEATURES, keyString);

        if (obj == null) obj = findValue(baseConfig, Section.FEATURES, keyString);

        return obj;
    }

    /**
     * A value that is found but is not a string, e.g. true, yields null rather than falling
     * through to a lower layer.
     */
    public String getFeatureString(FeatureKey key) {
        Object obj = findFeature(key);

        return obj instanceof String ? (String)obj : null;
    }

    public void setBaseConfig(JSONObject jsonObject) {
        this.baseConfig = jsonObject;
    }

    /**
     * A string such as "true" is not a Boolean, so it yields defaultVal.
     */
    public boolean getFeatureBoolean(FeatureKey key, boolean defaultVal) {
        Object obj = findFeature(key);

        if (obj == null) return defaultVal;

        if (obj instanceof Boolean) return (Boolean)obj;

        return defaultVal;
    }

    /**
     * Returns null when the feature is missing or is not a json array. An element that getString
     * rejects is logged and skipped, so the list can be shorter than the array.
     */
    public List<String> getFeatureList(FeatureKey key) {
        Object obj = findFeature(key);

        if (!(obj instanceof JSONArray)) return null;

        List<String> result = new ArrayList<>(((JSONArray)obj).length());

        for (int i = 0; i < ((JSONArray)obj).length(); i++) {
            try {
                result.add(((JSONArray)obj).getString(i));
            } catch (JSONException e) {
                Log.e(TAG, "Json exception: " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Needs setBaseConfig first. It replaces profileConfig and profileFeatures but leaves
     * backofficeConfig and backofficeFeatures unchanged.
     */
    public void setProfile(String profile) throws MissingConfigException, ConfigException {
        Log.d(TAG, "setProfile: " + profile);

        if (baseConfig == null) {
            Log.e(TAG, "setProfile: jsonConfig is null");
            throw new MissingConfigException("config hasn't been set");
        }

        try {
            // getJSONObject throws when Profiles is absent, and the catch below turns that into a
            // ConfigException.
            JSONObject profiles = baseConfig.getJSONObject(Section.PROFILES.getJsonName());
            if (profiles == null) {
                Log.e(TAG, "setProfile: lack of Profiles in the config");
                throw new ConfigException("lack of Profiles in the config");
            }

            if (!profiles.has(profile)) {
                Log.e(TAG, "setProfile: profile " + profile + " is missing");
                throw new ConfigException("profile " + profile + " is missing");
            }

            // A profile without UseProfile has no profileFeatures.
            profileConfig = profiles.getJSONObject(profile);
            // Cleared before the UseProfile check so that features of a previously selected
            // profile cannot remain. If the UseProfile target is missing, profileConfig has
            // already been replaced when the exception is thrown.
            profileFeatures = null;
            if (profileConfig.has(Section.USE_PROFILE.getJsonName())) {
                // Only one level is followed: a UseProfile inside the referenced profile is not
                // read.
                String useProfile = profileConfig.getString(Section.USE_PROFILE.getJsonName());
                if (!profiles.has(useProfile)) {
                    Log.e(TAG, "setProfile: useProfile: " + profile + " is missing");
                    throw new ConfigException("useProfile: " + profile + " is missing");
                }
                profileFeatures = profiles.getJSONObject(useProfile);
            }
        } catch (JSONException e) {
            Log.e(TAG, "setProfile: json exception: " + e.getMessage());
            // The JSONException is kept as the cause, so a cause-chain log shows the original
            // parse error.
            ConfigException ce = new ConfigException("json exception: " + e.getMessage());
            ce.initCause(e);
            throw ce;
        }
    }

    /**
     * Needs a successful setProfile. Backoffices is taken from the profile itself, or otherwise
     * from its UseProfile profile.
     */
    public void setBackoffice(String backoffice) throws MissingConfigException, ConfigException {
        Log.d(TAG, "setBackoffice: " + backoffice);

        if (profileConfig == null) {
            Log.e(TAG, "setBackoffice: profile hasn't been set");
            throw new MissingConfigException("profile hasn't been set");
        }

        try {
            JSONObject backoffices;
            if (profileConfig.has(Section.BACKOFFICES.getJsonName())) {
                backoffices = profileConfig.getJSONObject(Section.BACKOFFICES.getJsonName());
            }
            else if (profileFeatures != null && profileFeatures.has(Section.BACKOFFICES.getJsonName())){
                backoffices = profileFeatures.getJSONObject(Section.BACKOFFICES.getJsonName());
            }

            else {
                Log.e(TAG, "setBackoffice: lack of Backoffices in the profile");
                throw new ConfigException("lack of Backoffices in the profile");
            }

            if (!backoffices.has(backoffice)) {
                Log.e(TAG, "setBackoffice: backoffice " + backoffice + " is missing");
                throw new ConfigException("backoffice " + backoffice + " is missing");
            }
            // backofficeConfig is replaced before UseFeatures is checked, so a missing UseFeatures
            // target leaves the new backoffice in place with no backofficeFeatures.
            backofficeConfig = backoffices.getJSONObject(backoffice);
            // Without UseFeatures, there are no backofficeFeatures.
            backofficeFeatures = null;
            if (backofficeConfig.has(Section.USE_FEATURES.getJsonName())) {
                String useFeatures = backofficeConfig.getString(Section.USE_FEATURES.getJsonName());
                // UseFeatures must name a sibling in the same Backoffices object.
                if (!backoffices.has(useFeatures)) {
                    Log.e(TAG, "setBackoffice: use features backoffice " + useFeatures + " is missing");
                    throw new ConfigException("use features backoffice " + useFeatures + " is missing");
                }
                backofficeFeatures = backoffices.getJSONObject(useFeatures);
            }
        } catch (JSONException e) {
            Log.e(TAG, "setProfile: json exception: " + e.getMessage());
            ConfigException ce = new ConfigException("json exception: " + e.getMessage());
            ce.initCause(e);
            throw ce;
        }
    }
}
