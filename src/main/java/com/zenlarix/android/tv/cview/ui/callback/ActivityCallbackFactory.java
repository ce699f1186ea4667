/*
 * Builds the ActivityCallback for a NitroActivity, so callers outside this package never need the
 * package-private NitroActivityCallback constructor.
 */
package com.zenlarix.android.tv.cview.ui.callback;

import com.zenlarix.android.tv.cview.NitroActivity;

public class ActivityCallbackFactory {
    public static ActivityCallback create(NitroActivity activity) {
        return new NitroActivityCallback(activity);
    }
}
