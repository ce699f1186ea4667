/*
 * Callback that AppConfig.setConfig invokes with the section, key and value it stored.
 */
package com.zenlarix.android.tv.cview.storage;

public interface ConfigListener {
    void onConfigChanged( String section, String key, String val );
}
