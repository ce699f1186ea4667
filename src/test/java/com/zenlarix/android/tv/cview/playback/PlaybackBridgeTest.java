/*
 * Drives the app's player through JSON-RPC calls on the running app's bridge, as the web UI would,
 * and checks what the app publishes on its server-sent-events stream. Each test gets a local HTTP
 * server with fixed HLS playlists: on-demand, live with a program date-time, and one with a key
 * line for the licence test. Calls run on a single worker thread while the test thread spins the
 * main looper, because a bridge call waits for the main thread to answer. Events drained from the
 * stream collect in seen, where await searches them and clear empties them. run and idleFor move
 * the Robolectric clock so that time-driven events can fire.
 */
package com.zenlarix.android.tv.cview.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Base64;
import android.media.session.MediaSession;
import android.media.tv.TvView;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;
import com.zenlarix.android.tv.cview.RunningApp;
import com.zenlarix.android.tv.cview.core.ErrorCode;
import com.zenlarix.android.tv.cview.exoplayer.VideoVisibilityController;
import com.zenlarix.android.tv.cview.launcher.Launcher;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import license.LicenseServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Playback jobs as the web UI does them: JSON-RPC on the running app's bridge, events from its SSE stream. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackBridgeTest extends RunningApp {
    /**
     * Two audio renditions in group a (en, then fr), one subtitle rendition, one closed-caption
     * stream and two variants; the tests expect both resolutions in the resolution list and French
     * audio at track index 1.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\",CODECS=\"mp4a.40.2\",URI=\"a_en.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Francais\",LANGUAGE=\"fr\",CODECS=\"mp4a.40.2\",URI=\"a_fr.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"English\",LANGUAGE=\"en\",URI=\"s_en.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID=\"cc\",NAME=\"CC1\",LANGUAGE=\"en\",INSTREAM-ID=\"CC1\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=3000000,RESOLUTION=1280x720,CODECS=\"avc1.64001f,mp4a.40.2\",AUDIO=\"a\"\nhd.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\",AUDIO=\"a\"\nsd.m3u8\n";
    /**
     * Three 20-second segments make every stream 60 seconds long, which is the duration the tests
     * assert; a live stream tuned without a position is expected at LIVE_START + 60, the end of
     * that window.
     */
    private static final String SEGMENTS = "#EXTINF:20.0,\n0.ts\n#EXTINF:20.0,\n1.ts\n#EXTINF:20.0,\n2.ts\n";
    /** The live window starts at 2024-01-01T00:00:00Z. */
    private static final long LIVE_START = 1704067200L;

    /**
     * One thread stands in for the UI's thread, so calls reach the bridge in the order the test
     * makes them; tearDown shuts it down.
     */
    private final ExecutorService ui = Executors.newSingleThreadExecutor();
    /**
     * Fed by the bridge's event stream; settle and clear move its contents into seen, which is
     * what await reads.
     */
    private BlockingQueue<JSONObject> events;
    private final List<JSONObject> seen = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // The stream is opened before anything plays, so no event of the test is lost; what
        // arrives during setup is dropped below.
        events = bridge.stream("/server-sent-events");
        // Port 0 lets the system choose a free port; base is built from the bound address only
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/vod/master.m3u8", MASTER);
        serve("/vod/hd.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:20\n" + SEGMENTS + "#EXT-X-ENDLIST\n");
        serve("/live/master.m3u8", MASTER);
        serve("/live/hd.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:20\n#EXT-X-PROGRAM-DATE-TIME:2024-01-01T00:00:00.000Z\n" + SEGMENTS);
        serve("/drm/master.m3u8", MASTER);
        serve("/drm/hd.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"data:text/plain;base64,cHNzaA==\","
                + "KEYFORMAT=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"\n" + SEGMENTS + "#EXT-X-ENDLIST\n");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Events from app start-up are dropped so that await only finds ones caused by the test.
        events.clear();
        seen.clear();
    }

    @After
    public void tearDown() throws Exception {
        // A MapPlayer call with only a window stops the main player, as
        // mapPlayerPlaysHlsAndAdjustsIt shows with its STOPPED event; JUnit runs this before
        // RunningApp's stopApp, so the player stops while the app still runs.
        call("MapPlayer", new JSONObject().put("window", new JSONObject().put("type", "main")));
        server.stop(0);
        ui.shutdownNow();
    }

    /**
     * Each path answers status 200 with the same fixed body whatever the method or query.
     */
    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            // sendResponseHeaders needs the body's length in bytes, so the string is encoded first
            // rather than measured in characters.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** A JSON-RPC call from the UI's thread, while the main looper runs, as the bridge blocks on it. */
    private JSONObject call(String method, JSONObject params) throws Exception {
        // Made on the test thread, the call would block with nobody left to run the main looper
        // that answers it.
        Future<JSONObject> reply = ui.submit(() -> bridge.call(method, params));
        long end = System.currentTimeMillis() + 10000;
        while (!reply.isDone()) {
            // Gives up after ten seconds of wall time, naming the method that did not answer.
            assertTrue(method + " timed out", System.currentTimeMillis() < end);
            Launcher.idle();
            Thread.yield();
        }
        // get rethrows a failure of the call wrapped in an ExecutionException.
        return reply.get();
    }

    /**
     * Adds the url and the main window to the caller's params object, which is changed in place,
     * and returns the call's reply.
     */
    private JSONObject play(String url, JSONObject params) throws Exception {
        return call("MapPlayer", params.put("url", url).put("window", new JSONObject().put("type", "main")));
    }

    /**
     * The query and track calls name the window with a windowType field instead of MapPlayer's
     * window object.
     */
    private static JSONObject main() throws Exception {
        return new JSONObject().put("windowType", "main");
    }

    /** An event of the method whose text holds all parts, seen since the last clear. The clock stands still meanwhile. */
    private JSONObject await(String method, String... parts) throws Exception {
        // i starts at zero on each call, so every await searches all events since the last clear
        // and successive awaits check presence, not order; each event is tested once per call
        // because i survives the settle rounds.
        long end = System.currentTimeMillis() + 10000;
        for (int i = 0; System.currentTimeMillis() < end; ) {
            for (; i < seen.size(); i++) {
                JSONObject event = seen.get(i);
                boolean all = method.equals(event.optString("method"));
                for (String part : parts) {
                    // Parts match as substrings of the whole event's JSON text, so a part may
                    // match in any field of the event.
                    all &= event.toString().contains(part);
                }
                if (all) {
                    return event.getJSONObject("params");
                }
            }
            settle();
        }
        // The failure message lists every event seen, to show what did arrive instead.
        throw new AssertionError("no " + method + " with " + String.join(", ", parts) + " in " + seen);
    }

    /** Lets the app's threads and the event stream catch up, running the main looper without moving its clock. */
    private void settle() throws InterruptedException {
        // Ten rounds of running the host and a 2 ms pause give the app's background threads and
        // the stream time to deliver.
        for (int i = 0; i < 10; i++) {
            Launcher.idle();
            Thread.sleep(2);
        }
        // drainTo takes what has arrived without blocking, so settle never waits for an event.
        events.drainTo(seen);
    }

    /** Moves the clock a second at a time, letting the app work after each. */
    private void run(int seconds) throws InterruptedException {
        // Each second is ten 100 ms clock steps, each followed by settle, so a periodic event is
        // drained at the step it fires.
        for (int i = 0; i < seconds; i++) {
            for (int step = 0; step < 10; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                settle();
            }
        }
    }

    private void clear() {
        // Draining before clearing also discards events still queued, which would otherwise appear
        // in seen after the clear.
        events.drainTo(seen);
        seen.clear();
    }

    private long position() throws Exception {
        // Positions come back in seconds: after playPos 30 the reply is 30.
        return call("MAPGetPlaybackPosition", main()).getJSONObject("result").getLong("position");
    }

    @Test
    public void mapPlayerPlaysHlsAndAdjustsIt() throws Exception {
        String url = base + "/vod/master.m3u8";
        JSONObject reply = play(url, new JSONObject().put("contentType", "VOD").put("rate", 1).put("playPos", 0));
        assertEquals(0, reply.getJSONObject("result").getInt("returnCode"));
        assertEquals("main", reply.getJSONObject("result").getString("windowType"));
        assertEquals(url, await("MWTuneEvent", "SUCCESS").getString("url"));
        await("MWMediaEvent", "BUFFERING");
        await("MWMediaEvent", "FIRST_FRAME");
        await("MWAvailableVideoResolutionListEvent", "1280x720", "640x360");

        // The window moves to (10, 20) at 640 by 360 and perceivable false is expected to show the
        // black curtain view over it.
        JSONObject adjust = new JSONObject().put("window", new JSONObject().put("type", "main")
                .put("x", 10).put("y", 20).put("width", 640).put("height", 360)).put("perceivable", false);
        assertEquals(0, call("MapPlayer", adjust).getJSONObject("result").getInt("returnCode"));
        // Runs the main looper so the layout change the call posted is applied before it is read.
        Launcher.idle();
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) VideoVisibilityController.getInstance().getPlayerView().getLayoutParams();
        assertEquals(10, layout.leftMargin);
        assertEquals(20, layout.topMargin);
        assertEquals(640, layout.width);
        assertEquals(View.VISIBLE, app.activity.get().findViewById(com.zenlarix.android.tv.cview.newteksavvy.R.id.blackCurtainView).getVisibility());

        // Rate 0 pauses at playPos 30; the five seconds of clock that follow must leave the
        // position at 30.
        call("MapPlayer", new JSONObject().put("window", new JSONObject().put("type", "main")).put("rate", 0).put("playPos", 30));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(30, position());
        // A request with only a position seeks the stream; it does not stop it.
        assertEquals(0, call("MapPlayer", new JSONObject().put("window", new JSONObject().put("type", "main")).put("playPos", 30))
                .getJSONObject("result").getInt("returnCode"));
        assertEquals(30, position());
        // skip is relative: 30 + 10 = 40; then 25 seconds of playing reach 65, past the 60-second
        // end, so the end-of-content event must come.
        call("MapPlayer", new JSONObject().put("window", new JSONObject().put("type", "main")).put("rate", 1).put("skip", 10));
        assertEquals(40, position());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        await("MWMediaEvent", "END_OF_CONTENT_EVENT");

        clear();
        call("MapPlayer", new JSONObject().put("window", new JSONObject().put("type", "main")));
        await("MWMediaEvent", "STOPPED");
        // With the player stopped, the position query answers with an error object carrying
        // player-not-found instead of a result.
        assertEquals(ErrorCode.ERR_MAPPLAYER_PLAYER_NOT_FOUND.getCode(), call("MAPGetPlaybackPosition", main()).getJSONObject("error").getInt("code"));
    }

    @Test
    public void positionDurationAndTuningPositionForLiveAndOnDemand() throws Exception {
        play(base + "/live/master.m3u8", new JSONObject().put("contentType", "LIVE").put("rate", 1));
        await("MWMediaEvent", "FIRST_FRAME");
        // The live position is absolute in seconds: the playlist's date-time LIVE_START plus three
        // 20-second segments gives LIVE_START + 60; the tuning position comes in milliseconds,
        // hence the division.
        assertEquals(LIVE_START + 60, position());
        assertEquals(60, call("MAPGetPlaybackDuration", main()).getJSONObject("result").getLong("duration"));
        assertEquals(LIVE_START + 60, call("MAPGetPlaybackAbsoluteTuningPosition", main()).getJSONObject("result").getLong("tuningPosition") / 1000);

        // A seek before the lowest allowed position goes to the window's beginning and says so.
        clear();
        JSONObject window = new JSONObject().put("type", "main");
        // The first call only sets the allowed range, LIVE_START + 30 to LIVE_START + 60; the seek
        // to LIVE_START + 10 lies below it and is expected to land at LIVE_START, the window's
        // start, with a begin-of-content event.
        call("MapPlayer", new JSONObject().put("window", window).put("lowestAllowedPosition", LIVE_START + 30).put("highestAllowedPosition", LIVE_START + 60));
        call("MapPlayer", new JSONObject().put("window", window).put("rate", 1).put("playPos", LIVE_START + 10));
        await("MWMediaEvent", "BEGIN_OF_CONTENT_EVENT");
        assertEquals(LIVE_START, position());

        clear();
        // On demand, positions count from zero, so playPos 20 reads back as 20 and the tuning
        // position as 20000 ms.
        play(base + "/vod/master.m3u8", new JSONObject().put("contentType", "VOD").put("rate", 1).put("playPos", 20));
        await("MWMediaEvent", "FIRST_FRAME");
        assertEquals(20, position());
        assertEquals(60, call("MAPGetPlaybackDuration", main()).getJSONObject("result").getLong("duration"));
        assertEquals(20, call("MAPGetPlaybackAbsoluteTuningPosition", main()).getJSONObject("result").getLong("tuningPosition") / 1000);
    }

    @Test
    public void positionEventsFollowTheSubscription() throws Exception {
        play(base + "/vod/master.m3u8", new JSONObject().put("contentType", "VOD").put("rate", 1).put("playPos", 0));
        await("MWMediaEvent", "FIRST_FRAME");
        clear();
        // With frequency 2 and five seconds of clock, events are expected at positions 0, 2 and 4;
        // the four seconds after unsubscribing must add none, so the list is exactly these three.
        call("MAPSubscribeEvent", new JSONObject().put("name", "MWPlayerPosition").put("frequency", 2));
        run(5);
        call("MAPUnsubscribeEvent", new JSONObject().put("name", "MWPlayerPosition"));
        run(4);
        List<Long> positions = new ArrayList<>();
        for (JSONObject event : seen) {
            if ("MWPlayerPosition".equals(event.optString("method"))) {
                positions.add(event.getJSONObject("params").getLong("position"));
            }
        }
        assertEquals(java.util.Arrays.asList(0L, 2L, 4L), positions);
    }

    @Test
    public void trackSelectionAndCaptionSettings() throws Exception {
        play(base + "/vod/master.m3u8", new JSONObject().put("contentType", "VOD").put("rate", 1));
        await("MWMediaEvent", "FIRST_FRAME");
        // Waiting for a list that holds fr before clearing ensures the next list event comes from
        // the language switch, not from start-up.
        await("MWAudioLanguageListEvent", "\"fr\"");
        clear();
        // The upper-case FR is expected to pick the fr rendition, the second in the master
        // playlist.
        call("SetAudioLanguage", main().put("language", "FR").put("type", "regular").put("codec", "mp4a.40.2"));
        await("MWAudioLanguageListEvent", "\"currentTrack\":1");
        call("SetSubtitleLanguage", main().put("language", "en").put("type", "regular"));
        await("MWSubtitleLanguageListEvent", "\"currentTrack\":1");
        clear();
        // off with an empty type switches subtitles off, reported as currentTrack -1.
        call("SetSubtitleLanguage", main().put("language", "off").put("type", ""));
        await("MWSubtitleLanguageListEvent", "\"currentTrack\":-1");
        call("SetClosedCaptionsEnabled", main().put("enabled", true));
        await("MWClosedCaptionsAvailableEvent", "\"enabled\":true");
        // Switched off, the captions stay off when the tracks change with it.
        clear();
        call("SetClosedCaptionsEnabled", main().put("enabled", false));
        await("MWClosedCaptionsAvailableEvent", "\"enabled\":false");
        // 640 is expected to select the 640x360 variant; adaptive then returns to automatic
        // selection, with nothing asserted after it.
        call("SetVideoResolution", main().put("resolution", "640"));
        await("MWAvailableVideoResolutionListEvent", "\"currentResolution\":\"640x360\"");
        call("SetVideoResolution", main().put("resolution", "adaptive"));

        // Only the four positions are read back; textSize is sent but not checked.
        call("SetTextTrackSettings", main().put("positionTop", 500).put("positionBottom", 700)
                .put("positionLeft", 100).put("positionRight", 1100).put("textSize", 0.08));
        JSONObject read = call("GetTextTrackSettings", main()).getJSONObject("result").getJSONObject("textTrackSettings");
        assertEquals(500, read.getInt("positionTop"));
        assertEquals(700, read.getInt("positionBottom"));
        assertEquals(100, read.getInt("positionLeft"));
        assertEquals(1100, read.getInt("positionRight"));
    }

    @Test
    public void licenceIsAskedWithTheHeadersAndItsRefusalIsAnErrorEvent() throws Exception {
        LicenseServer licenses = Launcher.licenseServer;
        // The licence server grants licences only for an entitled token, so the same playlist
        // succeeds with t0ken and fails with any other.
        licenses.entitle("t0ken");
        JSONObject drm = new JSONObject().put("widevineLicenseUrl", licenses.url());
        play(base + "/drm/master.m3u8", new JSONObject().put("contentType", "VOD").put("rate", 1)
                .put("drmProperties", drm).put("drmHeaders", new JSONObject().put(Launcher.TOKEN_HEADER, "t0ken")));
        await("MWMediaEvent", "FIRST_FRAME");
        // The token sent under Launcher.TOKEN_HEADER must reach the licence server unchanged, read
        // there as x-token.
        assertEquals("t0ken", licenses.lastHeaders().get("x-token"));

        // The first player is stopped and its events cleared so the error event awaited next can
        // only come from the refused licence.
        call("MapPlayer", new JSONObject().put("window", new JSONObject().put("type", "main")));
        clear();
        play(base + "/drm/master.m3u8", new JSONObject().put("contentType", "VOD").put("rate", 1)
                .put("drmProperties", drm).put("drmHeaders", new JSONObject().put(Launcher.TOKEN_HEADER, "other")));
        await("MWErrorEvent", "TUN.PBK.1353");
    }

    @Test
    public void ocapTunesTheDvbChannelThroughTheTvInput() throws Exception {
        // The host's TV input has service 16 on 500 MHz.
        assertEquals(0, play("ocap://f=0x1F4.0x10", new JSONObject().put("contentType", "LIVE")).getJSONObject("result").getInt("returnCode"));
        await("MWMediaEvent", "FIRST_FRAME");
        TvView tvView = VideoVisibilityController.getInstance().getTvView();
        // The tuned channel's URI is read from TvView's private session callback and then looked
        // up in the TV provider to check its service_id.
        Uri channel = ReflectionHelpers.getField(ReflectionHelpers.getField(tvView, "mSessionCallback"), "mChannelUri");
        try (Cursor row = app.activity.get().getContentResolver().query(channel, new String[] {"service_id"}, null, null, null)) {
            assertTrue(row.moveToNext());
            assertEquals(16, row.getInt(0));
        }
        assertEquals(View.VISIBLE, tvView.getVisibility());

        // A channel the TV input lacks fails each time it is asked for; a malformed locator fails too.
        int notFound = ErrorCode.ERR_MAPPLAYER_PLAYER_NOT_FOUND.getCode();
        // Asked twice, the missing channel must fail both times; the third locator lacks the
        // frequency digits.
        assertEquals(notFound, play("ocap://f=0x1F4.0x99", new JSONObject().put("contentType", "LIVE")).getJSONObject("result").getInt("returnCode"));
        assertEquals(notFound, play("ocap://f=0x1F4.0x99", new JSONObject().put("contentType", "LIVE")).getJSONObject("result").getInt("returnCode"));
        assertEquals(notFound, play("ocap://f=0x.0x10", new JSONObject().put("contentType", "LIVE")).getJSONObject("result").getInt("returnCode"));
    }

    @Test
    public void mediaSessionTransportKeysBecomeMediaSessionMessages() throws Exception {
        // The system hands the transport keys to the session's framework callback.
        MediaSessionCompat session = ReflectionHelpers.getField(MediaSessionController.getInstance(), "mediaSession");
        // Calling the framework callback directly stands in for the system delivering transport
        // keys to the session.
        MediaSession.Callback keys = ReflectionHelpers.getField(ReflectionHelpers.getField(session.getMediaSession(), "mCallback"), "mCallback");
        keys.onPause();
        assertEquals(0, await("MsgSend", "\"pause\"").getJSONObject("value").getInt("playRate"));
        // 42999 ms is expected to give 42 seconds: the fraction is dropped, not rounded.
        keys.onSeekTo(42999);
        assertEquals(42, await("MsgSend", "\"seek\"").getJSONObject("value").getLong("position"));
        keys.onSkipToNext();
        await("MsgSend", "mediaSession", "\"next\"");
    }

    @Test
    public void wavAndAudioDataPlayThroughMediaPlayer() throws Exception {
        // The device's decoders: every source is a three-second clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        JSONObject reply = play(base + "/chime.wav", new JSONObject().put("contentType", "AUDIO").put("rate", 1));
        assertEquals(0, reply.getJSONObject("result").getInt("returnCode"));
        await("MWMediaEvent", "FIRST_FRAME");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        await("MWMediaEvent", "END_OF_CONTENT_EVENT");

        clear();
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the locator.
        String clip = "audiodata://" + Base64.encodeToString("RIFF\0\0\0\0WAVEfmt ".getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP);
        play(clip, new JSONObject().put("contentType", "AUDIO").put("rate", 1));
        // await does not check order, so the stop of the previous clip and the new clip's first
        // frame may arrive either way round; the first frame must carry the clip's locator as its
        // url.
        await("MWMediaEvent", "STOPPED");
        assertEquals(clip, await("MWMediaEvent", "FIRST_FRAME").getString("url"));
    }
}
