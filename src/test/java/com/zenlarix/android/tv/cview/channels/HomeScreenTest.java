package com.zenlarix.android.tv.cview.channels;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;

import com.zenlarix.android.tv.cview.RunningApp;
import com.zenlarix.android.tv.cview.Bridge;
import com.zenlarix.android.tv.cview.EventActivity;
import com.zenlarix.android.tv.cview.launcher.Launcher;
import com.zenlarix.android.tv.cview.service.NAFService;
import com.zenlarix.android.tv.cview.storage.AppConfig;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The home-screen channels, Watch Next and global search, from the NAF layer that the app
 * loads once the UI has signed in, over the backoffice stand-in's catalogue (user "viewer", whose
 * first profile may watch up to age 12 and has Sport One locked).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends RunningApp {
    /**
     * Titles above the profile's age and channels locked for the profile get this poster in place
     * of their own.
     */
    private static final String BLOCKED = "android.resource://com.zenlarix.android.tv.cview.newteksavvy/drawable/blocked_poster";

    private Context context;

    @Before
    public void start() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Sign-in happens only if NAF is not already initialized. Asking NAF to start a second
        // time is never needed here.
        if (!NAFService.isInitialized()) {
            // As the UI signs in: the user into the config, then NAF is told to start.
            set("SSO", "User", "viewer");
            set("SSO", "Password", "secret");
            bridge.call("NAFNotification", new JSONObject().put("type", "INITIALIZED"));
        }
        // The channels are set up, and no sync job that the app scheduled is still running.
        waitFor(() -> ChannelProvider.getInstance(context).isReady() && Launcher.jobsDone());
    }

    @After
    public void finishJobs() throws Exception {
        // The sync jobs that a test's changes scheduled end with it.
        waitFor(Launcher::jobsDone);
    }

    @Test
    public void channelsAreCreatedAndTheSyncJobFillsThem() throws Exception {
        // A LinkedHashMap keeps the provider's row order, so the string comparison checks order as
        // well as content.
        Map<String, String> browsable = new LinkedHashMap<>();
        for (Map<String, String> channel : channels()) {
            browsable.put(channel.get("display_name"), channel.get("browsable"));
            // Each channel's logo is in the TV provider.
            try (InputStream logo = context.getContentResolver().openInputStream(TvContract.buildChannelLogoUri(Long.parseLong(channel.get("_id"))))) {
                // read() >= 0 means the logo has at least one byte.
                assertTrue(logo.read() >= 0);
            }
        }
        // Only Recommended is browsable (1); every other channel is 0.
        assertEquals("{Top movies this week=0, Recommended=1, My movies=0, My recordings=0, Live TV=0, Continue watching=0}",
                browsable.toString());

        // The host runs the sync job that the app scheduled at sign-in.
        assertSoon("{Top movies this week=[Night Shift, The Long Voyage, Harbour Lights, Garden Days], Recommended=[Garden Days, Night Shift], "
                + "My movies=[Harbour Lights, The Long Voyage], My recordings=[Match of the Week, Evening News], "
                + "Live TV=[News 24, Kids Club, Sport One], Continue watching=[The Long Voyage]}", () -> programsByChannel().toString());

        // A title above the profile's age shows the blocked poster; a channel logo is centred on a
        // poster of the app's own, which the launcher reads through the FileProvider.
        assertEquals(BLOCKED, program("Night Shift").get("poster_art_uri"));
        Uri logo = Uri.parse(program("News 24").get("poster_art_uri"));
        assertEquals("com.zenlarix.android.tv.cview.newteksavvy.fileprovider", logo.getAuthority());
        try (InputStream poster = context.getContentResolver().openInputStream(logo)) {
            assertTrue(poster.read() >= 0);
        }
        assertEquals("cview://newteksavvy?id=t1&task=openContent&action=continuePlayback&type=Title",
                programs("Continue watching").get(0).get("intent_uri"));
    }

    @Test
    public void watchNextGetsThePlayNextItemsAndRemembersARemovedOne() throws Exception {
        assertSoon(asList("The Long Voyage", "Evening News", "Garden Days", "Harbour Lights"), () -> titles(rows(TvContract.WatchNextPrograms.CONTENT_URI)));
        // An item that the feed gives no type opens its details, as a new one.
        Map<String, String> untyped = rows(TvContract.WatchNextPrograms.CONTENT_URI).get(3);
        assertEquals("2", untyped.get("watch_next_type"));
        assertEquals("cview://newteksavvy?id=t2&task=openContent&action=openDetails&type=Title", untyped.get("intent_uri"));

        // The user removes an item on the home screen; the system tells the app.
        String removed = null;
        // This finds Garden Days' row id for the broadcast. If no row matches, removed stays null
        // and Long.parseLong throws.
        for (Map<String, String> row : rows(TvContract.WatchNextPrograms.CONTENT_URI)) {
            if (row.get("title").equals("Garden Days")) {
                removed = row.get("_id");
            }
        }
        context.sendBroadcast(new Intent(TvContract.ACTION_WATCH_NEXT_PROGRAM_BROWSABLE_DISABLED)
                .setPackage(context.getPackageName())
                .putExtra(TvContract.EXTRA_WATCH_NEXT_PROGRAM_ID, Long.parseLong(removed)));
        // Idling lets the receiver handle the broadcast before the config is read. The item's
        // content id, t4, is what gets remembered.
        Launcher.idle();
        assertTrue(AppConfig.getInstance().getConfig("AndroidChannels", "RemovedWatchNextItems").contains("t4"));

        // An hour on, the periodic sync job runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertSoon(asList("The Long Voyage", "Evening News", "Harbour Lights"), () -> titles(rows(TvContract.WatchNextPrograms.CONTENT_URI)));
    }

    @Test
    public void profileAndChannelListChangesReloadTheLiveChannel() throws Exception {
        // The finally block puts the profile back to "family" and waits until Sport One is blocked
        // again, so later tests see the state the class comment describes.
        try {
            // The adult profile watches the sport list, with nothing locked.
            bridge.call("NAFNotification", new JSONObject().put("type", "PROFILE_CHANGED").put("profileId", "adult"));
            // The reload is asynchronous, so the test waits for the Live TV list to change.
            waitFor(() -> titles(programs("Live TV")).equals(asList("Sport One")));
            // With nothing locked, Sport One's poster is a content URI and not the blocked poster.
            assertTrue(program("Sport One").get("poster_art_uri").startsWith("content://"));

            bridge.call("NAFNotification", new JSONObject().put("type", "CHANLIST_CHANGED").put("id", "all"));
            waitFor(() -> titles(programs("Live TV")).equals(asList("News 24", "Kids Club", "Sport One")));
        } finally {
            bridge.call("NAFNotification", new JSONObject().put("type", "PROFILE_CHANGED").put("profileId", "family"));
            waitFor(() -> BLOCKED.equals(program("Sport One").get("poster_art_uri")));
        }
    }

    @Test
    public void globalSearchAnswersWithTitlesAndTheirDeepLinks() throws Exception {
        Map<String, String> found = new LinkedHashMap<>();
        for (Map<String, String> row : search("Voyage")) {
            found.put(row.get(SearchManager.SUGGEST_COLUMN_TEXT_1), row.get(SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE));
            if (row.get("_id").equals("t1")) {
                assertEquals("cview://newteksavvy?id=t1&task=openContent&action=openDetails&type=Title",
                        row.get(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
            }
        }
        // "voyage" is in one title's name and in another's description; that one is above age 12.
        assertEquals("{The Long Voyage=http://127.0.0.1:9080/traxis/web/images/t1.png, Night Shift=" + BLOCKED + "}", found.toString());
        // A term with no match gives an empty cursor, not an error.
        assertEquals(0, search("zzz").size());
    }

    @Test
    public void aDeepLinkReachesTheUiAsAnActionRequest() throws Exception {
        BlockingQueue<JSONObject> events = bridge.stream("/server-sent-events");
        events.clear();
        String link = search("harbour").get(0).get(SearchManager.SUGGEST_COLUMN_INTENT_DATA);

        EventActivity event = Robolectric.buildActivity(EventActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // The EventActivity forwards the link by starting another activity. That intent is handed
        // to the running app's activity as a new intent.
        app.activity.newIntent(shadowOf(event).getNextStartedActivity());
        // The UI page's event stream reaches this activity (the test's stream is one for the JVM).
        app.activity.get().onUiConnected();

        // The activity's own "activate" action requests come first.
        JSONObject request = Bridge.next(events, "MsgSend", 10).getJSONObject("params");
        // Any number of "activate" requests may come first, and all of them are skipped.
        while (request.getJSONObject("value").getString("task").equals("activate")) {
            request = Bridge.next(events, "MsgSend", 10).getJSONObject("params");
        }
        assertEquals("actionRequest", request.getString("type"));
        assertEquals("{\"task\":\"openContent\",\"type\":\"Title\",\"id\":\"t2\",\"action\":\"openDetails\"}",
                request.getJSONObject("value").toString());
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void waitFor(Condition condition) throws Exception {
        // This polls until the condition holds, and fails after the same time limit as assertSoon.
        assertSoon(true, condition::holds);
    }

    /** Waits, running the host, until the value is the expected one; fails with the last value. */
    private static void assertSoon(Object expected, Callable<Object> actual) throws Exception {
        // The limit is 20 seconds. Each round idles the launcher so that work posted to the host
        // runs, then sleeps 50 ms.
        long end = System.currentTimeMillis() + 20000;
        Object value;
        // The value is taken before the time check, so a timeout asserts against the latest value
        // and that is the value the failure shows.
        while (!expected.equals(value = actual.call()) && System.currentTimeMillis() < end) {
            Launcher.idle();
            Thread.sleep(50);
        }
        assertEquals(expected, value);
    }

    private void set(String section, String key, String value) throws Exception {
        bridge.call("ConfigSet", new JSONObject().put("section", section).put("key", key).put("value", value));
    }

    private List<Map<String, String>> search(String term) {
        Uri uri = Uri.parse("content://com.zenlarix.android.tv.cview.newteksavvy.search/search_suggest_query");
        // The term goes in as the selection argument, the way a search-suggest query passes it.
        return rows(context.getContentResolver().query(uri, null, " ?", new String[] {term}, null));
    }

    /** The app's channels (the provider also holds those of the TV input). */
    private List<Map<String, String>> channels() {
        List<Map<String, String>> channels = rows(TvContract.Channels.CONTENT_URI);
        // The provider also holds other packages' channels, so only rows with this app's package
        // name are kept.
        channels.removeIf(channel -> !channel.get("package_name").equals(context.getPackageName()));
        return channels;
    }

    private Map<String, List<String>> programsByChannel() {
        Map<String, List<String>> programs = new LinkedHashMap<>();
        for (Map<String, String> channel : channels()) {
            programs.put(channel.get("display_name"), titles(programs(channel.get("display_name"))));
        }
        return programs;
    }

    private List<Map<String, String>> programs(String channelName) {
        // If no channel has the name, channelId stays null and the list is empty. If several
        // channels share the name, the last one wins.
        String channelId = null;
        for (Map<String, String> channel : rows(TvContract.Channels.CONTENT_URI)) {
            if (channel.get("display_name").equals(channelName)) {
                channelId = channel.get("_id");
            }
        }
        List<Map<String, String>> programs = new ArrayList<>();
        for (Map<String, String> program : rows(TvContract.PreviewPrograms.CONTENT_URI)) {
            if (program.get("channel_id").equals(channelId)) {
                programs.add(program);
            }
        }
        return programs;
    }

    private Map<String, String> program(String title) {
        for (Map<String, String> program : rows(TvContract.PreviewPrograms.CONTENT_URI)) {
            if (program.get("title").equals(title)) {
                return program;
            }
        }
        // An unknown title gives an empty map, so get returns null instead of throwing. Waits can
        // therefore poll for a program that is not there yet.
        return new LinkedHashMap<>();
    }

    private static List<String> titles(List<Map<String, String>> rows) {
        List<String> titles = new ArrayList<>();
        for (Map<String, String> row : rows) {
            titles.add(row.get("title"));
        }
        return titles;
    }

    private List<Map<String, String>> rows(Uri uri) {
        return rows(context.getContentResolver().query(uri, null, null, null, null));
    }

    private static List<Map<String, String>> rows(Cursor cursor) {
        List<Map<String, String>> rows = new ArrayList<>();
        // try-with-resources closes the cursor even if reading fails. Every column is read as a
        // string, so ids and flags compare as text.
        try (Cursor c = cursor) {
            while (c.moveToNext()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
