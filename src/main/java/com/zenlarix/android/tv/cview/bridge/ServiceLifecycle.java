package com.zenlarix.android.tv.cview.bridge;

import com.zenlarix.android.tv.cview.NitroActivity;

/**
 * Lets a service drop activity-bound state on detach and bind to an activity on attach.
 */
public interface ServiceLifecycle
{
    void detach();
    void attach(NitroActivity activity);
}
