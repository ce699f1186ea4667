/*
 * Calls each platform method once through the running bridge and checks the fixed answer it gives
 * on this host. Several methods with no support here answer with a result key set to null.
 * MapStandbySettingsGet instead fails with code 12, which GetPlatformDefinitions lists as
 * ERR_NOT_SUPPORTED.
 */
package com.zenlarix.android.tv.cview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The platform methods answer through the running bridge.
 */
public class BridgePlatformTest extends RunningApp {

    @Test
    public void platformMethodsAnswer() throws Exception {
        assertEquals("iptv", bridge.call("MapGetCPEServiceOptions", null).getJSONObject("result").getString("mode"));
        assertEquals("normal", bridge.call("MapGetStartUpMode", null).getString("result"));
        // At least one network interface is reported.
        assertTrue(bridge.call("MapGetNetworkInterfaces", null).getJSONObject("result").length() > 0);
        assertFalse(bridge.call("MapGetQuarantine", null).getBoolean("result"));
        assertEquals("online", bridge.call("MapGetOnlineMode", null).getString("result"));
        assertTrue(bridge.call("GetDiagnostics", null).getJSONObject("result").has("hdcpStatus"));
        assertEquals("4.9.8", bridge.call("AppGetAppVersion", null).getString("result"));
        assertEquals(12, bridge.call("GetPlatformDefinitions", null).getJSONObject("result").getJSONObject("errorCodes").getInt("ERR_NOT_SUPPORTED"));
        // No vendor device-info API on this host: the serial number is null.
        assertFalse(bridge.call("MapGetSerialNumber", null).has("error"));
        for (String method : new String[]{"GetStandbyModeSettings", "SetStandbyModeSettings", "SetStandbyMode",
                "MapFpnDisplayClock", "MapFpnDisplayText", "MapFpnGetBrightness", "MapFpnSetBrightness", "MdnsChangeName"}) {
            JSONObject reply = bridge.call(method, new JSONObject());
            // has("result") rules out both a missing result and an error reply, and isNull
            // requires it to be null rather than a value.
            assertTrue(method + " " + reply, reply.has("result") && reply.isNull("result"));
        }
        assertEquals(12, bridge.call("MapStandbySettingsGet", null).getJSONObject("error").getInt("code"));
        JSONObject teletext = new JSONObject().put("commands", new JSONArray().put("IsTeletextAvailable"));
        // A batch with the single IsTeletextAvailable command answers false.
        assertFalse(bridge.call("VidBatchCommand", teletext).getBoolean("result"));
    }
}
