/*
 * Single-method hook fired through trigger(); NitroActivityCallback forwards it to
 * NitroActivity.onUiLoaded.
 */
package com.zenlarix.android.tv.cview.ui.callback;

public interface ActivityCallback {
    void trigger();
}
