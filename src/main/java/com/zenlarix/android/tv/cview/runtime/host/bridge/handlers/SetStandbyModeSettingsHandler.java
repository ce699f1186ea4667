package com.zenlarix.android.tv.cview.runtime.host.bridge.handlers;

import com.zenlarix.android.tv.cview.bridge.handlers.NullResultHandler;

/**
 * SetStandbyModeSettings: accepted and answered with a null result, like its standby neighbours.
 */
public class SetStandbyModeSettingsHandler extends NullResultHandler {
}
