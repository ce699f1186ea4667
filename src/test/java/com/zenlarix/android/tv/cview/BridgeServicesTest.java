/*
 * Checks bridge methods that rely on app services: resource locks, NAF notifications, the
 * companion service's mDNS advertisement, and log and crash reports. The lock test makes the
 * second LockResource call from another thread, because it blocks until the first holder unlocks.
 * The NAF test swaps NAFWrapper.init inside the JavaScript runtime through onV8 to force a failed
 * init, then puts the original back. Log output is read back through Robolectric's ShadowLog.
 */
package com.zenlarix.android.tv.cview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.zenlarix.android.tv.cview.service.NAFService;
import com.zenlarix.android.tv.cview.storage.AppConfig;
import com.zenlarix.android.tv.cview.util.HandlerResult;
import com.zenlarix.android.tv.cview.webapi.WebContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Resource locks, NAF notifications, the companion service and crash reports.
 */
public class BridgeServicesTest extends RunningApp {

    @Test
    public void aHeldLockMakesTheNextLockerWaitUntilUnlocked() throws Exception {
        JSONObject tuner = new JSONObject().put("name", "tuner");
        // The first lock is granted at once, with locked true.
        assertTrue(bridge.call("LockResource", tuner).getJSONObject("result").getBoolean("locked"));
        // Runs on a pool thread because this call blocks, and the test thread must stay free to
        // unlock.
        CompletableFuture<JSONObject> second = CompletableFuture.supplyAsync(() -> {
            try {
                return bridge.call("LockResource", tuner);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // If the call is still pending after 300 ms, it is waiting on the lock; an immediate
        // answer would fail the next assertion.
        Thread.sleep(300);
        assertTrue(!second.isDone());
        assertEquals("No error", bridge.call("UnlockResource", tuner).getString("result"));
        // Once unlocked, the waiting call returns with the lock granted to it.
        assertTrue(second.get(5, TimeUnit.SECONDS).getJSONObject("result").getBoolean("locked"));
        // Releases the lock the second call now holds.
        bridge.call("UnlockResource", tuner);
    }

    @Test
    public void notificationsCompanionServiceAndCrashReports() throws Exception {
        // NAF's init failing (a broken bundle) leaves NAF uninitialized, so that a later sign-in retries.
        bridge.call("ConfigSet", new JSONObject().put("section", "SSO").put("key", "User").put("value", "viewer"));
        // The original init is kept under initBefore, so it can be restored after the forced
        // failure.
        onV8("NAFWrapper.initBefore = NAFWrapper.init; NAFWrapper.init = function() { throw new Error('broken bundle'); };");
        bridge.call("NAFNotification", new JSONObject().put("type", "INITIALIZED"));
        onV8("NAFWrapper.init = NAFWrapper.initBefore;");
        // After the throw, the service is left UNINITIALIZED.
        assertEquals(NAFService.ServiceState.UNINITIALIZED, NAFService.getState());
        bridge.call("ConfigSet", new JSONObject().put("section", "SSO").put("key", "User").put("value", ""));

        for (String type : new String[]{"INITIALIZED", "LOGGEDOUT", "UPDATE_LOCKED_CHANNELS"}) {
            // The type is the assertion message, so a failure names which notification did not
            // answer "No error".
            assertEquals(type, "No error", bridge.call("NAFNotification", new JSONObject().put("type", type)).getString("result"));
        }
        assertEquals("No error", bridge.call("NAFNotification", new JSONObject().put("type", "PROFILE_CHANGED").put("profileId", "kid")).getString("result"));
        assertEquals("No error", bridge.call("NAFNotification", new JSONObject().put("type", "PURCHASED")
                .put("item", new JSONObject().put("type", "VOD"))).getString("result"));
        // The channel list can change only once the channel provider has set up (after NAF init).
        assertEquals(2, bridge.call("NAFNotification", new JSONObject().put("type", "CHANLIST_CHANGED")).getJSONObject("error").getInt("code"));

        // The companion service is advertised over mDNS with the UI's context.
        assertEquals("No error", bridge.call("InitializeCompanionService", new JSONObject().put("context", "/ui")).getString("result"));
        NsdServiceInfo service = new NsdServiceInfo();
        String name = AppConfig.getInstance().getConfig("Device", "DeviceName");
        // The lookup needs a service with the same name and type as the registered one. The name
        // comes from Device/DeviceName, or is "Gateway ATV" when that key is unset.
        service.setServiceName(name == null ? "Gateway ATV" : name);
        service.setServiceType("_mediawareGW._tcp");
        NsdManager nsd = (NsdManager) app.activity.get().getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo registered = shadowOf(nsd).getRegisteredServiceInfo(shadowOf(nsd).getRegistrationListener(service));
        assertNotNull(registered);
        // The advertised port is the bridge's own port.
        assertEquals(app.port, registered.getPort());

        // Clearing the log makes index 0 below the entry from this call.
        ShadowLog.clear();
        bridge.call("FirebaseTools", new JSONObject().put("action", "log").put("text", "opened guide"));
        // The logcat action logs the text under the given tag at the given level, here warn as
        // Log.WARN.
        bridge.call("FirebaseTools", new JSONObject().put("action", "logcat").put("level", "warn").put("tag", "ui").put("text", "slow"));
        bridge.call("FirebaseTools", new JSONObject().put("action", "report").put("text", "TypeError")
                .put("stack", "TypeError: x is undefined\n    at render (app.js:12:3)\n    at app.js:40:7"));
        assertEquals("opened guide", ShadowLog.getLogsForTag("Crashlytics").get(0).msg);
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("ui").get(0).type);
        Throwable report = ShadowLog.getLogsForTag("Crashlytics").get(1).throwable;
        assertEquals("TypeError", report.getMessage());
        assertEquals(12, report.getStackTrace()[0].getLineNumber());
        // An anonymous function's frame has no name.
        assertEquals(40, report.getStackTrace()[1].getLineNumber());
        // A forced crash throws on the server thread: the call fails.
        assertEquals(500, bridge.request("POST", "/ajax", "{\"method\":\"FirebaseTools\",\"params\":{\"action\":\"crash\"}}").status);
    }

    /** Runs the script on the runtime's thread, after what the app has posted there. */
    private static void onV8(String script) {
        // get() blocks until the script has run, so the next bridge call already sees the changed
        // NAFWrapper.
        new HandlerResult<>(WebContext.getInstance().getHandler(), () -> {
            WebContext.getInstance().getJsRuntime().executeVoidScript(script);
            return null;
        }).get();
    }
}
