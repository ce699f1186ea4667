package com.zenlarix.android.tv.cview.bridge;

import com.zenlarix.android.tv.cview.NitroActivity;

/**
 * Lets a service drop activity-bound state on start and bind to an activity on attach.
 */
public interface ServiceLifecycle
{
    void start();
    void attach(NitroActivity activity);
}
