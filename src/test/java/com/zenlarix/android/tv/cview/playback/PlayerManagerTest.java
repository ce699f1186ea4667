/*
 * Drives PlayerManager's stream, track, caption and position calls from one worker thread while
 * the test thread pumps Robolectric's main looper, so that work the manager posts to the main
 * thread can finish. A local HttpServer on a free port serves two DASH manifests and a licence
 * endpoint whose answer status a test can change. Each status event the manager broadcasts is kept
 * as JSON text by a StatusSseHandler installed on the SseManager singleton, and assertions search
 * that text for substrings. Tests start by playing a stream; tearDown stops it, releases notifiers
 * and puts the original handler back.
 */
package com.zenlarix.android.tv.cview.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.ui.c_2;
import com.sun.net.httpserver.HttpServer;
import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.exoplayer.VideoVisibilityController;
import com.zenlarix.android.tv.cview.newteksavvy.R;
import com.zenlarix.android.tv.cview.player.CaptionSettings;
import com.zenlarix.android.tv.cview.player.ContentType;
import com.zenlarix.android.tv.cview.player.PlayerFactory;
import com.zenlarix.android.tv.cview.sse.JsonMessage;
import com.zenlarix.android.tv.cview.sse.SseManager;
import com.zenlarix.android.tv.cview.sse.StatusSseHandler;
import com.zenlarix.android.tv.cview.storage.ConfigInitializer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Playback jobs through PlayerManager, called from a worker thread as the bridge's handlers do. */
@RunWith(RobolectricTestRunner.class)
public class PlayerManagerTest {
    /**
     * Period body shared by both manifests: a video set with 1280x720 and 640x360 representations
     * and a caption accessibility descriptor, English and French audio sets, and one English text
     * set. The track, resolution and caption assertions name these exact values, so changing them
     * means changing those assertions.
     */
    private static final String VIDEO = "<AdaptationSet contentType=\"video\" mimeType=\"video/mp4\">"
            + "<Accessibility schemeIdUri=\"urn:scte:dash:cc:cea-608:2015\" value=\"CC1=eng\"/>"
            + "<Representation id=\"hd\" bandwidth=\"3000000\" width=\"1280\" height=\"720\" codecs=\"avc1.64001f\"/>"
            + "<Representation id=\"sd\" bandwidth=\"800000\" width=\"640\" height=\"360\" codecs=\"avc1.4d401e\"/></AdaptationSet>"
            + "<AdaptationSet contentType=\"audio\" lang=\"en\"><Representation id=\"a_en\" bandwidth=\"128000\" codecs=\"mp4a.40.2\"/></AdaptationSet>"
            + "<AdaptationSet contentType=\"audio\" lang=\"fr\"><Representation id=\"a_fr\" bandwidth=\"128000\" codecs=\"mp4a.40.2\"/></AdaptationSet>"
            + "<AdaptationSet contentType=\"text\" mimeType=\"text/vtt\" lang=\"en\"><Representation id=\"s_en\" bandwidth=\"1000\"/></AdaptationSet>";
    /**
     * Spliced in by mpd() just before the hd representation, inside the video adaptation set, to
     * make /drm.mpd a protected stream.
     */
    private static final String PROTECTION = "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">"
            + "<cenc:pssh>cHNzaA==</cenc:pssh></ContentProtection>";

    /**
     * Copy-on-write so the handler can append from whatever thread broadcasts while sent()
     * iterates on the test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Single thread for every manager call, which leaves the test thread free to pump the main
     * looper.
     */
    private final ExecutorService bridge = Executors.newSingleThreadExecutor();
    /**
     * Holds the body and the X-Token header of the latest licence request; read by
     * licenceIsRequestedAndItsRefusalReported.
     */
    private final Map<String, String> licenseRequest = new HashMap<>();
    /**
     * Volatile because the server's handler thread reads it after the test thread sets it to 403.
     */
    private volatile int licenseStatus = 200;
    private HttpServer server;
    private String base;
    private PlayerManager manager;
    /** The bridge server's event handler, given back after each test: SseManager lives for the whole run. */
    private StatusSseHandler bridgeEvents;

    /**
     * Loads the app config and gives PlayerFactory the application context. It then reads the
     * SseManager's current status handler through reflection before replacing it, so that tearDown
     * can restore it.
     */
    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigInitializer.initialize(context.getAssets(), context.getFilesDir(),
                context.getString(R.string.NXFF_CONFIG_FILE), context.getContentResolver());
        PlayerFactory.getInstance().setContext(context);
        VideoVisibilityController.getInstance().setPlayerView(new c_2(context));
        // Taken from the private field before it is replaced: SseManager is a process-wide
        // singleton, and without restoring it later tests would keep broadcasting into this test's
        // list.
        bridgeEvents = ReflectionHelpers.getField(SseManager.getInstance(), "statusHandler");
        SseManager.getInstance().setStatusHandler(new StatusSseHandler() {
            @Override
            public synchronized void broadcast(JsonMessage message) {
                try {
                    events.add(message.toJsonString());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        // Port 0 lets the OS choose a free port, and a backlog of 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // No context is registered for /missing.mpd or /tone.mp3, so HttpServer answers 404 for
        // them.
        serve("/vod.mpd", 200, mpd(""));
        serve("/drm.mpd", 200, mpd(PROTECTION));
        // Records the request first, then answers with the current licenseStatus; the error-code
        // header is added on success and on refusal alike.
        server.createContext("/license", exchange -> {
            licenseRequest.put("body", new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            licenseRequest.put("token", exchange.getRequestHeaders().getFirst("X-Token"));
            exchange.getResponseHeaders().add("X-Irdeto-Error-Code", "USER_NOT_ENTITLED");
            send(exchange, licenseStatus, "licence");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        manager = new PlayerManager();
    }

    /**
     * Stops playback through the bridge before the executor is shut down, because onBridge submits
     * to it and a shut-down executor rejects the task.
     */
    @After
    public void tearDown() {
        stop();
        manager.releaseNotifiers();
        server.stop(0);
        bridge.shutdownNow();
        SseManager.getInstance().setStatusHandler(bridgeEvents);
    }

    /**
     * Builds a static 60-second, single-period manifest. /vod.mpd passes no protection text, so
     * its video set is left unchanged.
     */
    private static String mpd(String protection) {
        return "<?xml version=\"1.0\"?><MPD xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"static\" "
                + "mediaPresentationDuration=\"PT60S\"><Period>"
                + VIDEO.replace("<Representation id=\"hd\"", protection + "<Representation id=\"hd\"") + "</Period></MPD>";
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Declares the exact body length before writing; try-with-resources closes the body stream,
     * which completes the exchange.
     */
    private static void send(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void serve(String path, int status, String body) {
        server.createContext(path, exchange -> send(exchange, status, body));
    }

    /** Runs the main looper until the condition holds, at most ten seconds of real time. */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the looper clock by 10 ms so that delayed tasks come due, while
            // the deadline is measured in wall-clock time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Submits the call and, until it finishes, runs due main-looper tasks with idle(), which
     * leaves the clock alone. A bridge call that waits for the main thread could not finish
     * otherwise. Any failure is rethrown as an AssertionError.
     */
    private <T> T onBridge(java.util.concurrent.Callable<T> call) {
        Future<T> result = bridge.submit(call);
        // The player's clock stands still while the bridge thread works, so positions are exact.
        long end = System.currentTimeMillis() + 10000;
        while (!result.isDone()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        try {
            return result.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sets the full parameters for the main window: URL, VOD type and rate. When a DRM config is
     * given, it also sets the player config and an X-Token header, which the licence endpoint
     * records.
     */
    private ErrorCode play(String path, Float rate, Map<String, String> drm) {
        PlaybackHandler.PlaybackParameters p = new PlaybackHandler.PlaybackParameters();
        p.windowType = "main";
        p.url = base + path;
        p.contentType = ContentType.VOD;
        p.rate = rate;
        p.playerConfig = drm;
        if (drm != null) {
            p.playerHeaders = new HashMap<>();
            p.playerHeaders.put("X-Token", "t0ken");
        }
        return onBridge(() -> manager.buildStream(p));
    }

    /**
     * Leaves the URL unset, so only rate, play position (in seconds, going by the position test)
     * and skip are passed; null means that value is not changed.
     */
    private ErrorCode adjust(Float rate, Integer playPosition, Integer skip) {
        PlaybackHandler.PlaybackParameters p = new PlaybackHandler.PlaybackParameters();
        p.windowType = "main";
        p.rate = rate;
        p.playPosition = playPosition;
        p.skip = skip;
        return onBridge(() -> manager.buildStream(p));
    }

    /**
     * Passes only the window type; stopReleasesThePlayer shows that this stops the main player and
     * clears it.
     */
    private ErrorCode stop() {
        PlaybackHandler.PlaybackParameters p = new PlaybackHandler.PlaybackParameters();
        p.windowType = "main";
        return onBridge(() -> manager.buildStream(p));
    }

    /**
     * True only when a single event contains every part; parts spread across different events do
     * not count. With no parts, any recorded event matches.
     */
    private boolean sent(String... parts) {
        for (String event : events) {
            boolean all = true;
            for (String part : parts) {
                all &= event.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private long position() {
        return onBridge(() -> manager.getPositionChecked(PlayerManager.PlayerType.MAIN));
    }

    @Test
    public void playsDashAndReportsItsTracksAndEvents() {
        assertEquals(ErrorCode.ERR_OK, play("/vod.mpd", 1f, null));
        // FIRST_FRAME is awaited first; the other events are expected to have arrived by that
        // point.
        await(() -> sent("MWMediaEvent", "FIRST_FRAME"));
        assertTrue(sent("MWMediaEvent", "BUFFERING"));
        assertTrue(sent("MWAudioLanguageListEvent", "\"fr\""));
        assertTrue(sent("MWSubtitleLanguageListEvent", "\"en\""));
        assertTrue(sent("MWAvailableVideoResolutionListEvent", "1280x720", "640x360"));
        assertTrue(sent("MWClosedCaptionsAvailableEvent"));
    }

    @Test
    public void stopReleasesThePlayer() {
        play("/vod.mpd", 1f, null);
        await(() -> sent("FIRST_FRAME"));
        assertEquals(ErrorCode.ERR_OK, stop());
        await(() -> sent("MWMediaEvent", "STOPPED"));
        assertNull(manager.getCurrentPlayer(PlayerManager.PlayerType.MAIN));
    }

    @Test
    public void anUnmuteQueuedAsTheActivityGoesLeavesTheViewAlone() throws Exception {
        // The bridge thread unmutes, then the activity is destroyed before the main thread runs it.
        bridge.submit(() -> VideoVisibilityController.getInstance().muteVideo(false)).get();
        // Cleared before the looper runs the queued unmute; the test passes when idle() then runs
        // that task without throwing.
        VideoVisibilityController.getInstance().clearPlayerView();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void positionFollowsRateSeekAndSkip() throws Exception {
        play("/vod.mpd", 1f, null);
        await(() -> sent("FIRST_FRAME"));
        // Seeking to 0 at rate 1 gives a known starting point for the clock arithmetic below.
        adjust(1f, 0, null);
        assertEquals(0, position());
        // Five seconds of looper time move the position from 0 to 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(5, position());
        // Matches the manifest's PT60S duration.
        assertEquals(60, (long) onBridge(() -> manager.getDuration(PlayerManager.PlayerType.MAIN)));
        assertEquals(0, (long) onBridge(() -> manager.getTuningPosition(PlayerManager.PlayerType.MAIN)));

        // Rate 0 pauses playback, so another five seconds leave the position at 5.
        adjust(0f, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(5, position());
        // Seeking to 30 and then skipping 10 gives 40; three more seconds at rate 1 give 43.
        adjust(1f, 30, null);
        assertEquals(30, position());
        adjust(null, null, 10);
        assertEquals(40, position());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(43, position());
    }

    @Test
    public void positionEventsFlowUntilUnsubscribed() {
        play("/vod.mpd", 1f, null);
        await(() -> sent("FIRST_FRAME"));
        List<Long> positions = new CopyOnWriteArrayList<>();
        // Interval 1; await pumps the looper until at least two positions have arrived.
        manager.subscribePositionNotification(PlayerManager.PlayerType.MAIN, 1, (stream, position) -> positions.add(position));
        await(() -> positions.size() >= 2);
        manager.unsubscribeFromPositionNotification(PlayerManager.PlayerType.MAIN);
        // The audio window has no position notifiers: asking for them is refused.
        manager.subscribePositionNotification(PlayerManager.PlayerType.AUDIO, 1, (stream, position) -> positions.add(position));
        manager.unsubscribeFromPositionNotification(PlayerManager.PlayerType.AUDIO);
    }

    @Test
    public void tracksAreSelectedByLanguageAndResolution() throws Exception {
        play("/vod.mpd", 1f, null);
        await(() -> sent("FIRST_FRAME"));
        PlayerManager.PlayerType main = PlayerManager.PlayerType.MAIN;
        // fr is the second audio set, so currentTrack is 1; de is not in the manifest, so that
        // request returns false.
        assertTrue(onBridge(() -> manager.setCurrentAudioTrack(main, "fr", "regular", "mp4a.40.2")));
        await(() -> sent("MWAudioLanguageListEvent", "\"currentTrack\":1"));
        assertFalse(onBridge(() -> manager.setCurrentAudioTrack(main, "de", "regular", "mp4a.40.2")));
        assertTrue(onBridge(() -> manager.setCurrentSubtitleTrack(main, "en", "regular")));
        await(() -> sent("MWSubtitleLanguageListEvent", "\"currentTrack\":1"));
        // Passing "off" with an empty kind turns subtitles off and is accepted.
        assertTrue(onBridge(() -> manager.setCurrentSubtitleTrack(main, "off", "")));
        // selectDefaultTrack returns nothing, so the lambda returns null to satisfy Callable.
        onBridge(() -> {
            manager.selectDefaultTrack(main, true);
            return null;
        });
        await(() -> sent("MWClosedCaptionsAvailableEvent", "\"enabled\":true"));
        // Asking for 640 selects the 640x360 representation; adaptive is accepted, and 999 matches
        // no width offered.
        assertTrue(onBridge(() -> manager.setVideoResolution(main, "640")));
        await(() -> sent("MWAvailableVideoResolutionListEvent", "\"currentResolution\":\"640x360\""));
        assertTrue(onBridge(() -> manager.setVideoResolution(main, "adaptive")));
        assertFalse(onBridge(() -> manager.setVideoResolution(main, "999")));
    }

    @Test
    public void captionLayoutIsSetAndReadBack() {
        play("/vod.mpd", 1f, null);
        await(() -> sent("FIRST_FRAME"));
        CaptionSettings read = onBridge(() -> {
            // Set and read back within one bridge call; only the four positions are checked, not
            // the 0.08 value.
            manager.setCaptionSettings(PlayerManager.PlayerType.MAIN, new CaptionSettings(500, 700, 100, 1100, 0.08f));
            return manager.getCaptionSettings(PlayerManager.PlayerType.MAIN);
        });
        assertEquals(500, read.getPositionTop());
        assertEquals(700, read.getPositionBottom());
        assertEquals(100, read.getPositionLeft());
        assertEquals(1100, read.getPositionRight());
    }

    @Test
    public void licenceIsRequestedAndItsRefusalReported() {
        Map<String, String> drm = new HashMap<>();
        drm.put("widevineLicenseUrl", base + "/license");
        play("/drm.mpd", 1f, drm);
        await(() -> sent("FIRST_FRAME"));
        // By the first frame the server has seen the licence request and the X-Token that play()
        // added.
        assertEquals("pssh", licenseRequest.get("body"));
        assertEquals("t0ken", licenseRequest.get("token"));
        stop();

        // The next licence request is refused with 403, and the test waits for the error event
        // carrying TUN.PBK.1353.
        licenseStatus = 403;
        play("/drm.mpd", 1f, drm);
        await(() -> sent("MWErrorEvent", "TUN.PBK.1353"));
    }

    @Test
    public void unreachableStreamEndsInAPlayerError() {
        // buildStream reports ERR_OK before the fetch fails; the 404 surfaces later as an error
        // event.
        assertEquals(ErrorCode.ERR_OK, play("/missing.mpd", 1f, null));
        await(() -> sent("MWErrorEvent", "TUN.PBK.1318"));
    }

    @Test
    public void playsMp3ThroughMediaPlayer() {
        String url = base + "/tone.mp3";
        // Registers a 60000 ms duration and no preparation delay for this URL with
        // ShadowMediaPlayer, because the server serves nothing at /tone.mp3.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        assertEquals(ErrorCode.ERR_OK, play("/tone.mp3", 1f, null));
        await(() -> sent("MWMediaEvent", "FIRST_FRAME"));
    }
}
