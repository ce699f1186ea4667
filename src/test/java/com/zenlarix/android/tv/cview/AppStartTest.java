/*
 * Checks a launched app end to end through RunningApp, whose app and bridge fields give the
 * started app and a Bridge client on its loopback port. The tests cover the page the WebView
 * loads, JSON-RPC on /ajax and its error answers, UI files served from an upgraded copy or the
 * assets with path checks, the two event streams, and reboot and turn-off of the activity.
 */
package com.zenlarix.android.tv.cview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenlarix.android.tv.cview.bridge.MapApiHandler;
import com.zenlarix.android.tv.cview.launcher.Launcher;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app launches through the launcher and serves its bridge on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends RunningApp {

    @Test
    public void launchGivesTheWebViewTheUiPageFromTheBridge() throws Exception {
        // The WebView must have loaded the UI page from the bridge's own port, and that page
        // refers to the event stream path the UI opens.
        String url = shadowOf(app.webView).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:" + app.port + "/ui/index.html", url);
        assertTrue(app.activity.get().isReady());
        Bridge.Reply page = bridge.request("GET", "/ui/index.html", null);
        assertEquals(200, page.status);
        assertTrue(page.body.contains("/server-sent-events"));
    }

    @Test
    public void jsonRpcAnswersAndItsErrors() throws Exception {
        // The answer echoes the request id and marks itself as JSON-RPC 2.0.
        JSONObject version = new JSONObject(bridge.request("POST", "/ajax", "{\"method\":\"AppGetAppVersion\",\"id\":7}").body);
        assertEquals("4.9.8", version.getString("result"));
        assertEquals("2.0", version.getString("jsonrpc"));
        assertEquals(7, version.getInt("id"));

        // GET carries the JSON as the query's only parameter name.
        Bridge.Reply get = bridge.request("GET", "/ajax?" + java.net.URLEncoder.encode("{\"method\":\"MapGetStartUpMode\"}", "UTF-8"), null);
        assertEquals("normal", new JSONObject(get.body).getString("result"));

        // An unknown method is still answered with HTTP 200, since call throws otherwise, and
        // reports error code 12 in the body; malformed JSON and an unknown path get HTTP 400
        // instead.
        JSONObject unknown = bridge.call("NoSuchMethod", null);
        assertEquals(12, unknown.getJSONObject("error").getInt("code"));
        assertEquals(400, bridge.request("POST", "/ajax", "{not json").status);
        assertEquals(400, bridge.request("GET", "/nothing-here", null).status);

        // A caller from another host may not use a local-only method.
        MapApiHandler handler = new MapApiHandler();
        // The handler is called directly with a fake session because requests through bridge
        // always come from the loopback address, and only here can the client IP be another
        // host's.
        NanoHTTPD.Response remote = handler.handle("/ajax", session("192.0.2.10",
                "{\"method\":\"ConfigGet\",\"params\":{\"section\":\"httpserver\",\"keys\":[\"port\"]}}"));
        assertEquals(403, remote.getStatus().getRequestStatus());
    }

    @Test
    public void uiFilesComeFromTheUpgradedCopyOrTheAssets() throws Exception {
        // A missing UI file gives 404, while a path that climbs out of the UI folder gets 403
        // rather than 404.
        assertEquals(404, bridge.request("GET", "/ui/missing.js", null).status);
        assertEquals(403, bridge.request("GET", "/ui/../../../local.ini", null).status);

        // A file under static/ui in the app's files folder is served instead of the bundled asset
        // of the same name.
        File upgraded = new File(Launcher.filesDir(), "static/ui/index.html");
        upgraded.getParentFile().mkdirs();
        Files.write(upgraded.toPath(), "upgraded UI".getBytes(StandardCharsets.UTF_8));
        // A file of the app's outside the UI folder is not served, though the path names more
        // folders after it than it steps up.
        File note = new File(Launcher.filesDir(), "notes/a.txt");
        note.getParentFile().mkdirs();
        Files.write(note.toPath(), "note".getBytes(StandardCharsets.UTF_8));
        try {
            assertEquals("upgraded UI", bridge.request("GET", "/ui/index.html", null).body);
            // The path resolves from static/ui up to the files folder and into notes, where the
            // file exists, so the 403 comes from the path check and not from a missing file.
            assertEquals(403, bridge.request("GET", "/ui/../../notes/a.txt", null).status);
        } finally {
            // Deleted in finally so a failed assert does not leave the upgraded page behind for
            // the other tests sharing the app.
            upgraded.delete();
            note.delete();
        }
    }

    @Test
    public void eventStreamsCarryStatusEventsAndMessages() throws Exception {
        BlockingQueue<JSONObject> events = bridge.stream("/server-sent-events");
        BlockingQueue<JSONObject> messages = bridge.stream("/messaging-events");
        // Stream connections are kept for the whole run and shared across tests, so messages left
        // over from earlier tests are cleared first.
        events.clear();
        messages.clear();

        bridge.call("EmulateRemoteKey", new JSONObject().put("KeyName", "VK_ENTER").put("KeyState", "DOWN"));
        JSONObject key = Bridge.next(events, "MWKeyEvent", 10).getJSONObject("params");
        // Emulating the enter key must raise an MWKeyEvent with key code 13 and the same key
        // state.
        assertEquals(13, key.getInt("KeyCode"));
        assertEquals("DOWN", key.getString("KeyState"));

        bridge.call("MsgEvent", new JSONObject().put("method", "hello").put("params", new JSONObject().put("n", 1)));
        // MsgEvent relays its method and params to the messaging stream, where they arrive as the
        // message's own method and params.
        assertEquals(1, Bridge.next(messages, "hello", 10).getJSONObject("params").getInt("n"));
    }

    @Test
    public void rebootRestartsAndTurnOffFinishesTheActivity() throws Exception {
        NitroActivity before = app.activity.get();
        // Reboot only schedules the restart; Launcher.idle runs the scheduled work before the old
        // activity is checked.
        assertEquals("Request Scheduled", bridge.call("Reboot", null).getString("result"));
        Launcher.idle();
        assertTrue(before.isFinishing() || before.isChangingConfigurations());
        // The new activity's page is loaded as at the start.
        assertTrue(app.activity.get() != before && app.activity.get().isReady());

        assertEquals("Request Scheduled", bridge.call("TurnOff", null).getString("result"));
        Launcher.idle();
        // After TurnOff the current activity must end destroyed.
        assertTrue(app.activity.get().isDestroyed());
    }

    /**
     * Only the client-ip header, the remote address, the URI and the body carry data; parseBody
     * puts the body under postData, where NanoHTTPD places a raw POST body.
     */
    private static NanoHTTPD.IHTTPSession session(final String clientIp, final String body) {
        return new NanoHTTPD.IHTTPSession() {
            @Override public void execute() { }
            @Override public NanoHTTPD.CookieHandler getCookies() { return null; }
            @Override public Map<String, String> getHeaders() { return Collections.singletonMap("http-client-ip", clientIp); }
            @Override public InputStream getInputStream() { return null; }
            @Override public NanoHTTPD.Method getMethod() { return NanoHTTPD.Method.POST; }
            @Override public Map<String, String> getParms() { return Collections.emptyMap(); }
            @Override public Map<String, java.util.List<String>> getParameters() { return Collections.emptyMap(); }
            @Override public String getQueryParameterString() { return null; }
            @Override public String getUri() { return "/ajax"; }
            @Override public void parseBody(Map<String, String> files) { files.put("postData", body); }
            @Override public String getRemoteIpAddress() { return clientIp; }
            @Override public String getRemoteHostName() { return clientIp; }
        };
    }
}
