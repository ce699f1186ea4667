package com.zenlarix.android.tv.cview;

/**
 * Implemented by NitroActivity; the check turns false again once the activity finishes.
 */
public interface UiHost {
    /**
     * Returns true once the web UI has been started, until the activity finishes.
     */
    boolean isUiStarted();
}
