/*
 * Names one setting by section and key for AppConfig.getConfig; the only constructor leaves value
 * null, so toString always shows value: null.
 */
package com.zenlarix.android.tv.cview.storage;

public class AppSetting {
    final String section;
    final String key;
    final String value;

    public AppSetting(String section, String key) {
        this.section = section;
        this.key = key;
        this.value = null;
    }

    public String getSection() {
        return section;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "AppSetting { section: " + section + ", key: " + key + ", value: " + value + " }";
    }
}
