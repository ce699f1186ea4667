package com.zenlarix.android.tv.cview.launcher;

import analytics.DataService;

import com.player.events.PlaybackEventBuilder;
import com.player.plugin.adapter.PlayerAdapter;
import com.player.plugin.core.resource.parser.ResourceInfo;
import com.talmetec.plugin.core.comm.PreloadClient;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.alvanex.DelegatingLogger;
import org.alvanex.Logger;
import org.alvanex.event.LogEntry;
import org.alvanex.event.LogEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One short use of each side library that the app doesn't call, as its user would call it, printing
 * what each step gave: (a) the org.alvanex logger facade queues an entry while it has no delegate
 * and replays it to the delegate once one is set; (b) com.player's PlaybackEventBuilder builds a
 * playback event from a made-up player state; (c) com.talmetec's PreloadClient asks the analytics
 * data service stand-in (stubs/analytics) for /data, then sends the request it queued meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class LibrariesExample {

    /** The delegate: prints each call; the facade replays entries through its public log(LogEvent). */
    public static class PrintingLogger implements Logger {
        /**
         * Public, so the facade can call it when replaying.
         */
        public void log(LogEvent e) {
            System.out.println("(a) replayed to the delegate: " + e.getLevel() + " " + e.getLoggerName() + " "
                    + e.getMessage());
        }

        @Override public String getName() { return "stdout"; }
        @Override public void trace(String m) { System.out.println("(a) delegate: TRACE " + m); }
        @Override public void trace(String m, Throwable t) { trace(m + " " + t); }
        @Override public void debug(String m) { System.out.println("(a) delegate: DEBUG " + m); }
        @Override public void debug(String m, Throwable t) { debug(m + " " + t); }
        @Override public void info(String m) { System.out.println("(a) delegate: INFO " + m); }
    }

    /** A made-up player state: a live channel at 720p, 42 s in. */
    private static final PlayerAdapter PLAYER = new PlayerAdapter() {
        public Plugin getPlugin() { return () -> new ResourceInfo("http://edge.example/ch1.mpd", "edge"); }
        public PlayerAdapter getAdsAdapter() { return null; }
        public String getPluginName() { return "cview-exo"; }
        public String getPluginVersion() { return "1.0"; }
        public String getPlayerVersion() { return "2.8.4"; }
        public String getResource() { return "http://origin.example/ch1.mpd"; }
        public String getTitle() { return "Channel 1"; }
        public String getRendition() { return "1280x720"; }
        public Boolean getIsLive() { return true; }
        // Null because the channel is live; null values are dropped from the event before
        // printing.
        public Double getMediaDuration() { return null; }
        public Double getPlayhead() { return 42.0; }
        public Double getBitrate() { return 3500000.0; }
        public Double getThroughput() { return 12000000.0; }
        public Double getAdPlayhead() { return null; }
        public Double getAdBitrate() { return null; }
    };

    @Test
    public void run() throws Exception {
        Queue<LogEntry> queue = new ArrayDeque<>();
        // The caller's own queue, so the entries queued without a delegate can be counted here.
        DelegatingLogger logger = new DelegatingLogger("example", queue, false);
        logger.info("logged before a delegate is set");
        System.out.println("(a) queued while no delegate is set: " + queue.size() + " entry");
        logger.setDelegate(new PrintingLogger());
        // Drained only after the delegate is set; the ArrayDeque replays entries in the order they
        // were logged.
        while (!queue.isEmpty()) {
            logger.logEvent(queue.poll());
        }
        logger.info("logged with the delegate set");

        PlaybackEventBuilder builder = new PlaybackEventBuilder(PLAYER);
        Map<String, Object> settings = new HashMap<>();
        settings.put("accountCode", "cview");
        settings.put("useCDNFromParser", true);
        builder.mergeSettings(settings);
        Map<String, Object> event = builder.addBitrateParams(builder.addPlaybackParams(null));
        // Needs a modifiable map, since removing through the values view changes the event itself.
        event.values().removeIf(Objects::isNull);
        // A TreeMap, so the keys print sorted.
        System.out.println("(b) playback event (null values left out): " + new TreeMap<>(event));

        DataService service = new DataService();
        PreloadClient client = new PreloadClient(service.host(), false);
        client.nextKey('U');
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        Map<String, Object> start = new HashMap<>();
        start.put("title", "Channel 1");
        // The answer may come on another thread, hence a blocking queue that is polled below.
        client.fetchPath("/start", start, (content, c) -> answers.add(content));
        System.out.println("(c) /start queued under key " + client.getKey());
        Map<String, Object> system = new HashMap<>();
        system.put("system", "cview");
        client.fetch(system);
        String answer = null;
        // At most 500 turns of a 20 ms poll, about 10 s, each running the main looper first. The
        // answer stays null if none comes.
        for (int i = 0; i < 500 && answer == null; i++) {
            Launcher.idle();
            answer = answers.poll(20, TimeUnit.MILLISECONDS);
        }
        System.out.println("(c) /data parsed: key " + client.getKey() + ", host " + client.getBaseUrl()
                + ", period " + client.getPeriod() + " s");
        System.out.println("(c) queued /start sent, answered: " + answer);
        System.out.println("(c) the data service received: " + service.received);
        service.stop();
    }
}
