package com.zenlarix.android.tv.cview.playback.cdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cdn.Redirector;

import com.google.android.exoplayer2.af;
import com.google.android.exoplayer2.g_2;
import com.google.android.exoplayer2.j.a_2;
import com.google.android.exoplayer2.j.c_2;
import com.google.android.exoplayer2.j_2;
import com.zenlarix.android.tv.cview.Bridge;
import com.zenlarix.android.tv.cview.launcher.Launcher;
import com.zenlarix.android.tv.cview.player.PlayerFactory;
import com.zenlarix.android.tv.cview.storage.AppConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ZENMETOR CDN: with the CDN feature on, MapPlayer resolves the stream URL
 * through the configured resolver against a redirector stand-in, plays the resolved URL and keeps
 * the session alive until it is torn down.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenmetorCdnTest {
    /**
     * A 60 s static period with one 3000 kbps video and one 128 kbps audio representation; the
     * teardown report's bitrate fields (3000) and completion bounds follow from these numbers.
     */
    private static final String MPD = "<?xml version=\"1.0\"?><MPD type=\"static\" mediaPresentationDuration=\"PT60S\"><Period>"
            + "<AdaptationSet contentType=\"video\" mimeType=\"video/mp4\">"
            + "<Representation id=\"hd\" bandwidth=\"3000000\" width=\"1280\" height=\"720\" codecs=\"avc1.64001f\"/></AdaptationSet>"
            + "<AdaptationSet contentType=\"audio\" lang=\"en\"><Representation id=\"a\" bandwidth=\"128000\" codecs=\"mp4a.40.2\"/></AdaptationSet>"
            + "</Period></MPD>";

    private Redirector cdn;
    private Launcher.App app;
    private Bridge bridge;
    private BlockingQueue<JSONObject> events;
    /**
     * One thread, so MapPlayer calls never overlap; each waits behind the one before it.
     */
    private final ExecutorService caller = Executors.newSingleThreadExecutor();

    /** Starts the app with the given client type set as ConfigSet would have left it. */
    private void start(String clientType) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig config = AppConfig.getInstance();
        config.initialize(context.getAssets(), context.getFilesDir(), context.getContentResolver());
        // Written before Launcher.start, so the app starts with these values already in place.
        config.setConfig("NXPAL", "BPKClientType", clientType);
        config.setConfig("NXFF", "previousBackoffice", "staging");
        app = Launcher.start();
        bridge = new Bridge(app);
        events = bridge.stream("/server-sent-events");
        // The staging backoffice turns the CDN feature on (CDNType ZENMETOR).
        assertEquals("OK", bridge.call("SetBOConfig", new JSONObject().put("name", "staging").put("profile", "default")).getString("result"));
    }

    @Before
    public void setUp() throws Exception {
        Redirector.folder().mkdirs();
        // Only vod.mpd is written; /missing.mpd is never created, so redirecting to it fails.
        Files.write(new File(Redirector.folder(), "vod.mpd").toPath(), MPD.getBytes(StandardCharsets.UTF_8));
        Launcher.launchServers();
        cdn = Launcher.cdn;
        // Cleared for each test: the edgeRequests.get(0) checks expect the first request of this
        // test, not one left from an earlier test.
        cdn.edgeRequests.clear();
        cdn.openSessions().clear();
    }

    @After
    public void tearDown() throws Exception {
        // app stays null in tests that use a resolver without starting the app, and those have no
        // stream to stop.
        if (app != null) {
            // The stream is stopped as the UI would, so its CDN session ends with the test.
            play(null);
            // Back to the shipped backoffice; the bridge's port (an override the switch cleared) is given back.
            String port = String.valueOf(app.port);
            bridge.call("SetBOConfig", new JSONObject().put("name", "production").put("profile", "default"));
            AppConfig.getInstance().setOverride("httpserver", "port", port);
            app.stop();
        }
        caller.shutdownNow();
        // The player options are process-wide; later tests start without the CDN feature.
        PlayerFactory.getInstance().setOptions(null);
    }

    private JSONObject play(String url) throws Exception {
        // Cleared so that sent() only sees events from this call, not a FIRST_FRAME from an
        // earlier stream.
        events.clear();
        JSONObject params = new JSONObject().put("window", new JSONObject().put("type", "main")).put("contentType", "VOD");
        // With no url and no rate, the call stops the main window's stream.
        if (url != null) {
            params.put("url", url).put("rate", 1);
        }
        return mapPlayer(params);
    }

    private JSONObject mapPlayer(JSONObject params) throws Exception {
        // The bridge waits for the app's main thread, which this thread runs meanwhile.
        Future<JSONObject> reply = caller.submit(() -> bridge.call("MapPlayer", params));
        // The main loop runs here while the other thread waits, so get() below returns at once.
        await(reply::isDone, 15);
        return reply.get().getJSONObject("result");
    }

    /** Runs the app's main loop, its clock following real time, until the condition holds. */
    private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        assertTrue("timed out", Launcher.serve(condition, seconds * 1000L));
    }

    private static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition becomes true only once the time is up, so this simply runs the loop for
        // millis. The limit gets 2 s extra so the wait never times out; 1000 ms gives a 3 s limit.
        await(() -> System.currentTimeMillis() > end, (int) (millis / 1000) + 2);
    }

    private boolean sent(String method, String part) {
        for (JSONObject event : events) {
            // part can match anywhere in the event's JSON text, not only in one field.
            if (method.equals(event.optString("method")) && event.toString().contains(part)) {
                return true;
            }
        }
        return false;
    }

    private String edgeRequest(String part) {
        for (String request : cdn.edgeRequests) {
            if (request.contains(part)) {
                return request;
            }
        }
        // null while no such request has arrived; resolvedSession polls until it is not null.
        return null;
    }

    /** Starts the app and plays a stream through the CDN. */
    private void playing(String clientType, String path) throws Exception {
        start(clientType);
        assertEquals(0, play(cdn.url(path)).getInt("returnCode"));
        await(() -> sent("MWMediaEvent", "FIRST_FRAME"), 10);
    }

    /** The ticket of the session the app resolved: its keep-alive and teardown calls go to that URL. */
    private String resolvedSession(String call) throws InterruptedException {
        await(() -> edgeRequest(call) != null, 8);
        String request = edgeRequest(call);
        // The first path segment: "/T/vod.mpd/keepalive?metrics=…" gives "T". Starting at index 1
        // skips the leading slash.
        return request.substring(1, request.indexOf('/', 1));
    }

    /** The report in a keep-alive or teardown call, split into its fields. */
    private static String[] report(String request) throws Exception {
        // 8 is the length of "metrics="; the report runs to the end of the request.
        String metrics = request.substring(request.indexOf("metrics=") + 8);
        // Once decoded, the fields are separated by spaces. Their indexes follow the list in the
        // teardown test.
        return java.net.URLDecoder.decode(metrics.replace("+", "%20"), "UTF-8").split(" ");
    }

    @Test
    public void bpkClientResolvesThenPlaysAndKeepsTheSessionAlive() throws Exception {
        playing("BPK", "/vod.mpd?token=abc");
        String ticket = resolvedSession("/keepalive?metrics=");
        // The resolved URL is played without its bk-* parameters.
        assertEquals("/" + ticket + "/vod.mpd?token=abc", cdn.edgeRequests.get(0));
        String[] alive = report(edgeRequest("/keepalive?metrics="));
        // Field 1 is the player; field 8 is the played seconds.
        assertEquals("ExoPlayer", alive[1]);
        assertTrue(Integer.parseInt(alive[8]) >= 4);
    }

    @Test
    public void teardownCarriesTheEndStatusAndTheSessionReport() throws Exception {
        playing("BPK", "/vod.mpd");
        run(1000);
        // A seek from about 1 s to 30 s, with no url, so the same stream goes on playing.
        mapPlayer(new JSONObject().put("window", new JSONObject().put("type", "main")).put("rate", 1).put("playPos", 30));
        run(1000);
        play(null);
        // Taken from the teardown, which is only sent once playback has stopped.
        String ticket = resolvedSession("/teardown/");
        assertEquals("/" + ticket + "/vod.mpd", cdn.edgeRequests.get(0));
        String teardown = edgeRequest("/teardown/");
        // The 200 in the path is the end status.
        assertTrue(teardown, teardown.startsWith("/" + ticket + "/vod.mpd/teardown/200?metrics="));
        assertTrue(cdn.openSessions().isEmpty());
        // redirection, player, version, os, os version, device, startup, completion (per mille),
        // played s, type, stalls (count, max, total), rebuffering (count, max, total), bitrate
        // max/min/avg, switches, session s, kbps:ms per layer.
        String[] r = report(teardown);
        // Fields: 6 startup, 8 played s, 10 stall count, 16/17 bitrate max/min, 19 switches, 21
        // first layer.
        assertTrue(Integer.parseInt(r[6]) > 0);
        int completion = Integer.parseInt(r[7]);
        // About 2 of 60 s were watched: the seek from 1 s to 30 s is not counted as watched.
        assertTrue(String.valueOf(completion), completion > 10 && completion < 100);
        assertTrue(Integer.parseInt(r[8]) >= 1);
        assertEquals("VOD", r[9]);
        assertEquals("0", r[10]);
        assertEquals("3000", r[16]);
        // The audio track's format is no bitrate switch.
        assertEquals("3000", r[17]);
        assertEquals("0", r[19]);
        assertTrue(r[21], r[21].startsWith("3000:"));
    }

    @Test
    public void failedRedirectLeavesNoSessionRunning() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BpkCdnResolver.initialize();
        try {
            af player = j_2.a(new g_2(context), new c_2(new a_2.a_3(null, 0, 0, 0, 1f)), null, null);
            BlockingQueue<String> resolved = new LinkedBlockingQueue<>();
            new BpkCdnResolver(player, null).getUrl(context, cdn.url("/missing.mpd"), url -> resolved.add(String.valueOf(url)));
            // String.valueOf turns a null url into "null". A failed resolve then shows as "null",
            // while poll's own null means it timed out.
            assertEquals("null", resolved.poll(10, TimeUnit.SECONDS));
            // idle() runs what is already due, so only delayed tasks remain in the queue.
            shadowOf(Looper.getMainLooper()).idle();
            // Nothing is left ticking on the main thread for the failed session.
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        } finally {
            // In finally, so a failed assertion does not leave the resolver initialized for the
            // other tests.
            BpkCdnResolver.uninitialize();
        }
    }

    @Test
    public void aRedirectSessionStoppedAsItResolvesTearsDownAtOnce() throws Exception {
        RedirectCdnResolver.initialize();
        try {
            // The stream is released as soon as its URL is resolved, before the first keep-alive wait.
            RedirectCdnResolver resolver = new RedirectCdnResolver(null);
            resolver.getUrl(RuntimeEnvironment.getApplication(), cdn.url("/vod.mpd"), url -> resolver.release());
            // The 2 s limit passes only if the teardown is sent at once, not at a later
            // keep-alive.
            await(() -> edgeRequest("/vod.mpd/teardown") != null, 2);
            assertTrue(cdn.openSessions().isEmpty());
        } finally {
            RedirectCdnResolver.uninitialize();
        }
    }

    @Test
    public void redirectClientResolvesThenKeepsAliveAndTearsDown() throws Exception {
        // An empty client type, unlike "BPK", gives the keep-alive and teardown paths checked
        // below.
        playing("", "/vod.mpd");
        String ticket = resolvedSession("/vod.mpd/keepalive");
        assertEquals("/" + ticket + "/vod.mpd", cdn.edgeRequests.get(0));
        play(null);
        assertEquals(ticket, resolvedSession("/vod.mpd/teardown"));
        assertTrue(cdn.openSessions().isEmpty());
    }
}
