package com.zenlarix.android.tv.cview.ui.callback;

import com.zenlarix.android.tv.cview.NitroActivity;

/**
 * Forwards trigger() to NitroActivity.onUiLoaded on the activity given at construction.
 */
public class NitroActivityCallback implements ActivityCallback {

    private final NitroActivity activity;

    NitroActivityCallback(NitroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void trigger() {
        this.activity.onUiLoaded();
    }
}
