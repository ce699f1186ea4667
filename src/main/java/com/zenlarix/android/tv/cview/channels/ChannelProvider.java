/*
 * Publishes the app's content as preview channels and watch-next rows through the content
 * resolver, using one shared instance. createChannels looks up or inserts one channel per enabled
 * ChannelType and records its id in two maps that later syncs read. syncPrograms and reloadChannel
 * fetch items from the NAF JavaScript layer, parse the JSON into ProgramData, then diff or replace
 * the stored rows and insert new preview programs. Watch-next rows are rebuilt on each dynamic
 * sync, skipping content ids the user removed, which are kept in AppConfig. The scheduling methods
 * queue jobs for SyncProgramsJobService with flags naming which channel groups to sync.
 * getInstance must run first, because it sets the static context every other method uses.
 */
package com.zenlarix.android.tv.cview.channels;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.b.a.e;
import android.support.b.a.f;
import android.support.b.a.g;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.zenlarix.android.tv.cview.core.ScreenAction;
import com.zenlarix.android.tv.cview.newteksavvy.R;
import com.zenlarix.android.tv.cview.storage.AppConfig;
import com.zenlarix.android.tv.cview.preferences.flags.FeatureKey;
import com.zenlarix.android.tv.cview.preferences.flags.JsonConfigReader;
import com.zenlarix.android.tv.cview.service.JSEvalResult;
import com.zenlarix.android.tv.cview.service.NAFService;
import com.zenlarix.android.tv.cview.util.HashUtils;
import com.zenlarix.android.tv.cview.webapi.NAFCalls;
import com.zenlarix.android.tv.cview.webapi.WebContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all the operations related to generating/updating/removing channels and programs on android
 * specific.
 */
public class ChannelProvider {
    private static final String TAG = ChannelProvider.class.getSimpleName();

    /**
     * Screen id placed in each channel's own link, keyed by ChannelType name. For VOD,
     * createChannelEntry builds uriBase?id=VOD&task=<OPEN_SCREEN value>. Several types share a
     * screen, and every current ChannelType has an entry here.
     */
    private static final HashMap<String, String> typeToScreenId = new HashMap<String, String>() {{
        put(ChannelType.RECOMMENDED.name(), "MENU");
        put(ChannelType.VOD.name(), "VOD");
        put(ChannelType.TV.name(), "GUIDE");
        put(ChannelType.PVR.name(), "PVR");
        put(ChannelType.POPULAR_STREAMED_WEEK.name(), "VOD");
        put(ChannelType.CONTINUE_WATCHING.name(), "MENU");
    }};
    /**
     * Eager singleton. The static context and authority below are filled by the first getInstance
     * call and shared by all callers.
     */
    private static final ChannelProvider INSTANCE = new ChannelProvider();
    private static Context context;
    private static String authority = null;
    /**
     * Kept as inverse maps. createChannelEntry writes both only when a channel id is known. Syncs
     * look up ids by type, and buildPreviewProgram looks up the type by channel id.
     */
    private Map<ChannelType, Long> channelIds = new HashMap<>();
    private Map<Long, ChannelType> typesById = new HashMap<>();
    /**
     * setupDone guards the one-time JS registration and is set as soon as that registration is
     * posted. ready flips only once registerJsMethods has actually run on the handler, and isReady
     * reports it. Both flags are read and written under this object's monitor.
     */
    private boolean setupDone = false;
    private boolean ready = false;
    /**
     * Serialises the read-diff-write block in syncChannelPrograms, so overlapping syncs cannot
     * both diff against the same provider rows before either one writes.
     */
    private final Object lock = new Object();

    private ChannelProvider() {
        Log.e(TAG, "ChannelProvider constructor");
    }

    /**
     * Returns the row id of the type's channel, reusing an existing row owned by this package
     * before inserting a new one. -1 means the insert returned no URI. An existing channel returns
     * early, so its logo and the default step are not reapplied. For a new channel the id is
     * parsed from the last path segment of the inserted URI.
     */
    private long createChannel(ChannelInfo channel, boolean setDefault) {
        // Check if that channel exists
        long channelId = getChannelIdFromProvider(channel.type);
        if (channelId != -1) {
            // return existing channel Id.
            return channelId;
        }

        // Create a new channel.
        final Uri channelUri = Uri.parse(channel.uri);
        // The type's ordinal goes into the builder here. getChannelIdFromProvider later finds the
        // channel by comparing that same ordinal with the original_network_id column, so both
        // sides must stay in step.
        final com.google.android.a.a.a.a.a_2.a_3 builder = new com.google.android.a.a.a.a.a_2.a_3()
                .a("TYPE_PREVIEW")
                .b(channel.title)
                .c(channel.description)
                .a(channel.type.ordinal())
                .d(channelUri.toString());

        Log.d(TAG, "addChannel: Creating channel: " + channel.title);
        Uri insertedUri = context.getContentResolver().insert(
                f.b_2.a, builder.a().b());
        if (insertedUri == null) {
            Log.d(TAG, "addChannel: Error creating channel: " + channel.title);
            return -1;
        }
        channelId = ContentUris.parseId(insertedUri);
        Log.d(TAG, "addChannel: Added channel '" + channel.title + "' with id " + channelId);

        // Store the channel logo and make the default channel browsable.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.channelicon);
        android.support.b.a.c_2.a(context, channelId, bitmap);
        // The default step runs only for a newly inserted channel, when setDefault is true and the
        // device is on API 26 (O) or later.
        if (setDefault && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            f.a(context, channelId);
        }
        return channelId;
    }

    /**
     * Turns one ProgramData into a program for channelId. The channel's ChannelType, looked up in
     * typesById, picks the deep-link action, the link type and a numeric preview type for the
     * builder. Optional fields are set only when non-empty or non-zero, which relies on the
     * empty-string defaults in ProgramData.
     */
    private e buildPreviewProgram(long channelId, ProgramData data) {

        // create a URL that TV launcher will recognise
        final String uriBase = ChannelProvider.context.getResources().getString(R.string.SCHEME) +
                "://" + ChannelProvider.context.getResources().getString(R.string.HOST);
        // Stays 0 unless a case below sets it. VOD and CONTINUE_WATCHING keep 0, as do RECOMMENDED
        // or POPULAR_STREAMED_WEEK items that are neither TSTV nor carry a season number.
        int previewType = 0;
        String action;
        String type;
        switch (typesById.get(channelId)) {
            case TV:
                previewType = 6;
                action = "startPlayback";
                type = "Channel";
                break;
            // Example: a recommended item of type TSTV gets 5 and openDetails, a Title with
            // seasonNumber 2 gets 3, and one with seasonNumber 0 keeps 0. For these types the link
            // carries the item's own type string.
            case RECOMMENDED:
            case POPULAR_STREAMED_WEEK:
                action = "openDetails";
                type = data.type;
                if (type.equals("TSTV")) {
                    previewType = 5;
                } else if (data.seasonNumber != 0) {
                    previewType = 3;
                }
                break;
            // Recordings start playback directly, but a Series entry opens details with type
            // RecordingSeries. Both keep preview type 4.
            case PVR:
                previewType = 4;
                action = "startPlayback";
                type = "Recording";
                if (data.type.equals("Series")) {
                    action = "openDetails";
                    type = "RecordingSeries";
                }
                break;
            case CONTINUE_WATCHING:
                type = "Title";
                action = "continuePlayback";
                break;
            default:
                action = "startPlayback";
                type = "Title";
                break;
        }
        // Example for a TV item with content id X: uriBase?id=X&task=<OPEN_CONTENT
        // value>&action=startPlayback&type=Channel. The parts are joined by plain string
        // concatenation.
        Uri uri = Uri.parse(uriBase +
                "?id=" + data.contentId +
                "&task=" + ScreenAction.OPEN_CONTENT.getValue() +
                "&action=" + action +
                "&type=" + type);
        // Weight comes from the parser: 0 for live, recording and TSTV items, and the default 4
        // for VOD items.
        e.a_2 builder = new e.a_2();
        builder.a(channelId)
                .c(previewType)
                .c(data.contentId)
                .d(data.name)
                .d(data.weight)
                .a(uri);
        if (!data.episodeName.isEmpty()) {
            builder.e(data.episodeName);
        }
        if (data.seasonNumber != 0) {
            builder.e(data.seasonNumber);
        }
        if (data.episodeNumber != 0) {
            builder.f(data.episodeNumber);
        }
        // Centred posters are redrawn into a local file by createPosterUri. Other poster URLs are
        // passed through as they are.
        if (!data.posterUri.isEmpty()) {
            Uri poster = data.centerPoster ? createPosterUri(data.posterUri) : Uri.parse(data.posterUri);
            builder.c(poster);
        }
        if (!data.description.isEmpty()) {
            builder.f(data.description);
        }
        if (!data.year.isEmpty()) {
            builder.a(data.year);
        }
        if (data.durationMs != 0) {
            builder.b(data.durationMs);
        }
        if (!data.profile.isEmpty()) {
            builder.b(data.profile);
        }
        // date is null when the feed's date was 0 or absent, so the field is left unset.
        if (data.date != null) {
            builder.a(data.date);
        }
        if (!data.channelLogo.isEmpty()) {
            builder.b(Uri.parse(data.channelLogo));
        }
        return builder.a();
    }

    /**
     * Captures the context and the FileProvider authority on the first call only. Later calls
     * return the same instance and ignore their argument. The method is synchronized so two first
     * callers cannot both initialise.
     */
    public static synchronized ChannelProvider getInstance(Context _context) {
        if (context == null) {
            context = _context;
            authority = context.getPackageName() + ".fileprovider";
        }
        return INSTANCE;
    }

    /*
    Get the items for a channel type from NAF
     */
    private List<ChannelProvider.ProgramData> fetchItems(ChannelType channelType) {

        // Starts empty so a type without a case returns an empty list. Every current ChannelType
        // has a case below.
        List<ProgramData> data = new ArrayList<>();
        Log.d(TAG, "getMoviesFromNaf type: " + channelType);
        switch (channelType) {
            case RECOMMENDED:
                data = fetchRecommended();
                break;
            case PVR:
                data = fetchPvr();
                break;
            case VOD:
                data = fetchVod();
                break;
            case TV:
                data = fetchLive();
                break;
            case POPULAR_STREAMED_WEEK:
                data = fetchPopular("week");
                break;
            case CONTINUE_WATCHING:
                data = fetchContinueWatching();
                break;
        }
        return data;

    }

    /**
     * Reads every program row and keeps those whose channel_id equals channelId, filtering in Java
     * rather than with a selection. Only programId, contentId and posterUri are filled, which is
     * all the diff and delete steps use. A null id or a null cursor yields an empty list.
     */
    private List<ProgramData> getProgramsFromProvider(Long channelId) {
        List<ProgramData> data = new ArrayList<>();
        if (channelId == null) {
            return data;
        }

        try (Cursor cursor = context.getContentResolver().query(
                f.c_2.a,
                new String[]{
                        "_id",
                        "content_id",
                        "poster_art_uri",
                        "channel_id"
                }, null, null, null)) {
            if (cursor == null) {
                Log.w(TAG, "getMoviesFromProvider: cursor is null");
                return data;
            }
            if (cursor.moveToFirst()) {
                do {
                    // Column indexes follow the projection order: 0 is _id, 1 content_id, 2
                    // poster_art_uri and 3 channel_id. The Long channelId is unboxed for this
                    // comparison.
                    long programChannelId = cursor.getLong(3);
                    if (programChannelId == channelId) {
                        ProgramData programData = new ProgramData();
                        programData.programId = cursor.getLong(0);
                        programData.contentId = cursor.getString(1);
                        programData.posterUri = cursor.getString(2);
                        data.add(programData);
                    }
                } while (cursor.moveToNext());
            }
            return data;
        }
    }

    /**
     * Each element is parsed on its own, so an entry that is not an object is logged and skipped
     * while the rest still load. A null array gives an empty list.
     */
    private List<ProgramData> parseVod(JSONArray jsonArray) {
        Log.d(TAG, "vod");
        List<ProgramData> data = new ArrayList<>();
        if (jsonArray == null) {
            Log.d(TAG, "vod: null list");
        } else {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonItem = jsonArray.getJSONObject(i);
                    data.add(parseVodItem(jsonItem));
                } catch (JSONException e) {
                    Log.e(TAG, "vod interrupted:" + e.getMessage());
                }
            }
        }
        return data;
    }

    /**
     * Expects {value:{results:[...]}} and dispatches each result on contentType. vod, tstv and
     * npvr items are parsed, and any other type is dropped. A missing level at any depth returns
     * an empty list. A bad element skips only itself, because the try sits inside the loop.
     */
    private List<ProgramData> parseRecommended(JSONObject jsonObject) {
        // get data array
        List<ProgramData> data = new ArrayList<>();
        if (jsonObject == null) {
            Log.d(TAG, "recommended: null list");
            return data;
        }
        JSONObject jsonValue = jsonObject.optJSONObject("value");
        if (jsonValue == null) {
            Log.d(TAG, "recommended: null list");
            return data;
        }
        JSONArray jsonArray = jsonValue.optJSONArray("results");
        if (jsonArray == null) {
            Log.d(TAG, "recommended: null results");
            return data;
        }

        // loop through returned data and add it to the list
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonItem = jsonArray.getJSONObject(i);

                String contentType = jsonItem.optString("contentType");
                ProgramData programData = null;
                switch (contentType) {
                    case "vod":
                        programData = parseVodItem(jsonItem);
                        break;
                    case "tstv":
                        programData = parseTstv(jsonItem);
                        break;
                    case "npvr":
                        programData = parseRecording(jsonItem);
                        // parseRecording copies the feed's type, so it is overwritten here and the
                        // link type becomes Recording whatever the feed sent.
                        programData.type = "Recording";
                        break;
                }
                if (programData != null) {
                    data.add(programData);
                }
            } catch (JSONException e) {
                Log.e(TAG, "recommended interrupted:" + e.getMessage());
            }
        }

        return data;
    }

    /**
     * Inserts one program per item, in list order, and writes the new row id back into the item. A
     * failed insert is logged and skipped, leaving that item's programId at 0.
     */
    private void insertPrograms(long channelId, List<ProgramData> dataList) {
        for (ProgramData data : dataList) {
            e program = buildPreviewProgram(channelId, data);
            Uri programUri = context.getContentResolver().insert(
                    f.c_2.a, program.a());
            if (programUri == null) {
                Log.e(TAG, "createPrograms: Error inserting program");
                continue;
            }
            long programId = ContentUris.parseId(programUri);
            Log.d(TAG, "Inserted new program: " + programId);
            data.programId = programId;
        }
    }

    /**
     * Builds a ChannelInfo whose link opens the type's screen, for example
     * uriBase?id=VOD&task=<OPEN_SCREEN value>. The id goes into both maps only when createChannel
     * did not return -1. A failed type is therefore absent, and later syncs for it stop at their
     * null-id check.
     */
    private void createChannelEntry(ChannelType channelType, int title, String uriBase, Boolean setDefault) {
        ChannelProvider.ChannelInfo channelInfo = new ChannelProvider.ChannelInfo();
        channelInfo.type = channelType;
        channelInfo.uri = uriBase + "?id=" +
                ChannelProvider.typeToScreenId.get(channelType.name()) +
                "&task=" + ScreenAction.OPEN_SCREEN.getValue();
        channelInfo.title = ChannelProvider.context.getResources().getString(title);
        long channelId = createChannel(channelInfo, setDefault);
        if (channelId != -1) {
            channelIds.put(channelInfo.type, channelId);
            typesById.put(channelId, channelInfo.type);
        }

    }

    /**
     * Refreshes one channel's programs. It needs NAF initialised and a known channel id, and then
     * continues only if the channel-row query returns a row. With updateAll false, every existing
     * program is deleted and every fetched item reinserted. With updateAll true, only the
     * difference is applied.
     */
    private void syncChannelPrograms(ChannelType channelType, boolean updateAll) {
        if (!NAFService.isInitialized()) {
            Log.w(TAG, "syncChannelPrograms: NAFService not initialized");
            return;
        }
        Long channelObj = channelIds.get(channelType);
        if (channelObj == null) {
            Log.e(TAG, "syncChannelPrograms: channel id is null");
            return;
        }
        try (Cursor cursor = context.getContentResolver().query(
                f.a(channelObj),
                new String[]{"browsable"},
                null, null, null)) {
            if (cursor != null && cursor.moveToNext()) {
                // the browsable flag is read but not checked
                cursor.getString(0).equals("1");
                List<ChannelProvider.ProgramData> newProgramList = fetchItems(channelType);
                if (newProgramList != null) {
                    // Holding lock from the provider read through the inserts keeps another sync
                    // from reading these rows while this one is changing them.
                    synchronized (lock) {
                        List<ChannelProvider.ProgramData> oldProgramList =
                                getProgramsFromProvider(channelObj);
                        Log.d(TAG, "syncChannelPrograms type: " + channelType + " had: " + oldProgramList.size() + " have: " + newProgramList.size());
                        // Example: stored {A,B} and fetched {B,C}. newProgramList becomes {C} and
                        // oldProgramList becomes {A}, so A is deleted, C is inserted and B keeps
                        // its row. Matching uses ProgramData.equals, so a changed poster URI
                        // counts as a different item.
                        if (updateAll) {
                            // A copy of the fetched list is taken before newProgramList is trimmed, so
                            // the old list is diffed against the full fetch rather than the
                            // trimmed one.
                            ArrayList<ProgramData> allPrograms = new ArrayList<>(newProgramList);
                            // Remove the duplicates from the list
                            newProgramList.removeAll(oldProgramList);
                            // Remove the duplicates from the old list
                            oldProgramList.removeAll(allPrograms);
                        }
                        Log.d(TAG, "syncChannelPrograms type: " + channelType + " removing: " + oldProgramList.size() + " adding: " + newProgramList.size());
                        // Deletes run before inserts. In the replace-all case the channel is
                        // briefly empty rather than briefly holding both sets.
                        deletePrograms(oldProgramList);
                        insertPrograms(channelObj, newProgramList);
                    }
                }
            }
        }
    }

    /**
     * Removes each program row by its programId. It first deletes the poster if that poster is one
     * of this app's FileProvider URIs; remote and android.resource posters are left alone. A
     * failure while deleting the poster is logged and does not stop the program row from being
     * deleted.
     */
    private void deletePrograms(List<ChannelProvider.ProgramData> data) {
        for (ChannelProvider.ProgramData programData : data) {
            try {
                // check if posterUri is a file we fabricated ourselves and remove it (if so)
                if (programData.posterUri != null && programData.posterUri.startsWith("content://" + authority)) {
                    Uri posterUri = Uri.parse(programData.posterUri);
                    context.getContentResolver().delete(posterUri, null, null);
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not delete poster image file");
            }

            Uri uri = f.b(programData.programId);
            context.getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * Calls equals on the removed-id string, so a null p.contentId yields false. addWatchNext uses
     * it to test each Play Next item against the user's removed ids.
     */
    private static boolean matchesContentId(ProgramData p, String contentId) {
        return contentId.equals(p.contentId);
    }

    /**
     * Scans all channel rows and returns the first whose original_network_id equals the type's
     * ordinal and whose package_name is this app's. Returns -1 when nothing matches or the cursor
     * is null. Because the ordinal is the key, reordering ChannelType constants would stop
     * existing channels from matching, and createChannel would insert new ones.
     */
    private long getChannelIdFromProvider(ChannelType channelType) {

        try (Cursor cursor = context.getContentResolver().query(
                f.b_2.a,
                new String[]{
                        "_id",
                        "original_network_id",
                        "package_name"
                }, null, null, null)) {
            if (cursor == null) {
                Log.w(TAG, "getChannelIdFromTvProvider: cursor is null");
                return -1;
            }
            if (cursor.moveToFirst()) {
                do {
                    int onid = cursor.getInt(1);
                    String pkg = cursor.getString(2);
                    if (channelType.ordinal() == onid &&
                            context.getPackageName().equals(pkg)) {
                        Log.d(TAG, "getChannelIdFromTvProvider: Channel '"
                                + channelType + "' already exists.");
                        String channelId = cursor.getString(0);
                        return Long.parseLong(channelId);
                    }
                } while (cursor.moveToNext());
            }
            return -1;
        }
    }

    /**
     * Maps a VOD JSON object to ProgramData with type Title and the default weight 4. Missing keys
     * become empty strings or 0 through the opt getters, and an empty description falls back to
     * shortDescription. Example: a duration of 5400 gives durationMs 5,400,000.
     */
    private ProgramData parseVodItem(JSONObject jsonItem) {
        ProgramData programData = new ProgramData();
        boolean blocked = jsonItem.optBoolean("isBlocked");
        programData.type = "Title";
        programData.name = jsonItem.optString("name");
        programData.episodeName = jsonItem.optString("episodeName");
        programData.seasonNumber = jsonItem.optInt("seasonNumber");
        programData.episodeNumber = jsonItem.optInt("episodeNumber");
        programData.description = jsonItem.optString("description");
        if (programData.description.length() == 0) {
            programData.description = jsonItem.optString("shortDescription");
        }
        programData.contentId = jsonItem.optString("contentId");
        programData.year = jsonItem.optString("year");
        // duration is in seconds
        programData.durationMs = jsonItem.optInt("duration") * 1000;

        String posterUri;
        // A blocked item always gets the bundled blocked poster, even when posterUrl is set.
        // Otherwise an empty posterUrl falls back to the default horizontal drawable.
        if (blocked) {
            // use blocked poster for blocked items
            String uri = "android.resource://com.zenlarix.android.tv.cview.newteksavvy/drawable/blocked_poster";
            posterUri = Uri.parse(uri).toString();
        } else {
            posterUri = jsonItem.optString("posterUrl");
            if (posterUri.isEmpty()) {
                // use default poster if it's empty
                String uri = "android.resource://com.zenlarix.android.tv.cview.newteksavvy/drawable/default_horizontal";
                posterUri = Uri.parse(uri).toString();
            }
        }
        programData.posterUri = posterUri;
        return programData;
    }

    /**
     * Evaluates the wrapper call with the period string and a limit of 10; week gives
     * getPopularStreamedTitles('week', 10). The value array is parsed as VOD items. A null
     * response, or one without value, returns an empty list. A value that is not an array reaches
     * parseVod as null and also yields an empty list.
     */
    private List<ChannelProvider.ProgramData> fetchPopular(String type) {
        Log.d(TAG, "getPopular");
        String script = "NAFWrapper.getPopularStreamedTitles('" + type + "', 10)";
        JSONObject response = NAFCalls.JSLoadSynchronous(script, null);

        if (response == null || !response.has("value")) {
            Log.e(TAG, "getPopularStreamedTitles: empty response");
            return new ArrayList<>();
        }

        JSONArray jsonArray = response.optJSONArray("value");
        return parseVod(jsonArray);
    }

    /**
     * Unlike parseVod, the try wraps the whole loop. The first bad element ends parsing, and only
     * the items before it are returned.
     */
    private List<ProgramData> parseRecordings(JSONArray jsonArray) {
        Log.d(TAG, "recordings");
        List<ProgramData> data = new ArrayList<>();
        if (jsonArray == null) {
            Log.d(TAG, "recordings: null list");
            return data;
        }
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonItem = jsonArray.getJSONObject(i);
                data.add(parseRecording(jsonItem));
            }
        } catch (JSONException e) {
            Log.e(TAG, "recordings interrupted:" + e.getMessage());
        }
        return data;
    }

    /**
     * Rebuilds the watch-next rows. It first deletes every non-watchlist row. If the new list is
     * empty it stops there, leaving the stored id map untouched. Otherwise it inserts each item
     * the user has not removed and then overwrites the stored rowId-to-contentId map with this
     * run's inserts.
     */
    @SuppressLint("NewApi")
    private void addWatchNext(List<ProgramData> watchNextList) {
        final String uriBase = ChannelProvider.context.getResources().getString(R.string.SCHEME) +
                "://" + ChannelProvider.context.getResources().getString(R.string.HOST);
        // remove current items
        deleteWatchNext();

        if (watchNextList.isEmpty()) {
            Log.d(TAG, "addWatchNext: no movies to add");
            return;
        }

        JSONArray removedIdArray = getRemovedWatchNextItems();
        List<String> removedIds = new ArrayList<>();

        // An entry that cannot be read as a string is logged and skipped, and the remaining ids
        // still filter.
        for (int i = 0; i < removedIdArray.length(); ++i) {
            try {
                removedIds.add(removedIdArray.getString(i));
            } catch (JSONException e) {
                Log.e(TAG, "addWatchNext: failed to get item at position " + i + " : " + e.getMessage());
            }
        }

        JSONObject watchNextIds = new JSONObject();

        for (ProgramData program : watchNextList) {
            // Content the user removed through removeWatchNextItem is not reinserted. This class
            // only appends to that removed list.
            if (removedIds.stream().anyMatch(s -> matchesContentId(program, s))) {
                Log.d(TAG, "addWatchNext: skipping "
                        + program.contentId
                        + " because user has removed it from Play Next");
                continue;
            }

            // Example: a CONTINUE item gets continuePlayback. A Recording with no type or NEW, and
            // any NEXT item, get startPlayback. A Title without a type gets openDetails.
            String action = "openDetails";
            // watchNextType is null unless the feed sent one; such an item opens its details and
            // goes in as NEW.
            if (program.watchNextType == WatchNextType.CONTINUE) {
                action = "continuePlayback";
            } else if (program.watchNextType == WatchNextType.NEXT ||
                    program.type.equals("Recording")) {
                action = "startPlayback";
            }
            // Only Title items get preview type 4, so Recording items stay at 0.
            int previewType = 0;
            if (program.type.equals("Title")) {
                previewType = 4;
            }
            Uri uri = Uri.parse(uriBase +
                    "?id=" + program.contentId +
                    "&task=" + ScreenAction.OPEN_CONTENT.getValue() +
                    "&action=" + action +
                    "&type=" + program.type);
            // The stored watch-next type is the item's own, or NEW when absent. The timestamp is
            // the current time in ms, and bookmark seconds become ms; 754 s gives 754000.
            g.a_2 builder = new g.a_2()
                    .g((program.watchNextType != null ? program.watchNextType : WatchNextType.NEW).getValue())
                    .a(System.currentTimeMillis())
                    .c(4)
                    .c(program.contentId)
                    .d(program.name)
                    .f(program.description)
                    .c(Uri.parse(program.posterUri))
                    .a(program.bookmark * 1000)
                    .d(previewType)
                    .a(uri);
            Uri programUri = ChannelProvider.context.getContentResolver().insert(
                    f.d_2.a, builder.a().a());
            if (programUri == null) {
                Log.e(TAG, "addWatchNext: error inserting watch next program");
                continue;
            }

            long programId = ContentUris.parseId(programUri);
            Log.d(TAG, "addWatchNext: Inserted new watch next program: " + programId);

            // Keys are the new row ids as strings, so removeWatchNextItem can map a row id back to
            // its content id.
            try {
                watchNextIds.put(String.valueOf(programId), program.contentId);
            } catch (JSONException e) {
                Log.e(TAG, "addWatchNext: failed to put contentId to JSON object: "
                        + e.getMessage());
            }
        }

        Log.d(TAG, "addWatchNext: ids: " + watchNextIds.toString());

        // Store which watch next program holds which content id.
        AppConfig.getInstance().setConfig("AndroidChannels", "WatchNextIds", watchNextIds.toString());
    }

    /**
     * Downloads the image and draws it centred on a 432x243 ARGB canvas. The result is saved as a
     * PNG named by the MD5 hex of the URL under files/channelImages. It returns a FileProvider URI
     * that the launcher package is granted access to. A failed download or an undecodable image
     * returns null, and the same URL always maps to the same file name.
     */
    private Uri createPosterUri(String url) {
        Bitmap bitmapImage = null;
        // generate a bitmap
        try (InputStream stream = new URL(url).openStream()) {
            bitmapImage = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            Log.w(TAG, "Error generating poster from uri: " + url);
        }

        if (bitmapImage == null) {
            return null;
        }

        // save it to a file
        File channelImagesDir = new File(context.getFilesDir(), "channelImages");
        if (!channelImagesDir.exists()) {
            channelImagesDir.mkdirs();
        }

        String fileName = HashUtils.md5Hex(url) + ".png";

        int width, height;
        // 16:9 poster, the image is centered on it
        width = 432;
        height = 243;
        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(outputBitmap);
        // Offsets use integer division. A 300x200 image lands at (66, 21). One 500 wide gets x =
        // -34 and is clipped by 34 pixels on each side.
        canvas.drawBitmap(bitmapImage, (width - bitmapImage.getWidth()) / 2, (height - bitmapImage.getHeight()) / 2, null);


        // A write error is only printed, and the URI below is still built for the same path.
        try (FileOutputStream out = new FileOutputStream(new File(channelImagesDir, fileName))) {
            outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        File saved = new File(channelImagesDir, fileName);
        Uri contentUri = FileProvider.getUriForFile(context, authority, saved);
        // let the launcher read and write the poster
        context.grantUriPermission("com.google.android.tvlauncher", contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return contentUri;
    }

    /**
     * Reads a recording object, taking the content id from id and keeping the feed's type string.
     * Series entries replace their description with the localized Series string. duration is
     * stored as read, weight is 0, and a date of 0 or absent leaves date null.
     */
    private ProgramData parseRecording(JSONObject jsonItem) {
        ProgramData programData = new ProgramData();
        boolean blocked = jsonItem.optBoolean("isBlocked");
        programData.type = jsonItem.optString("type");
        programData.contentId = jsonItem.optString("id");
        programData.name = jsonItem.optString("name");
        programData.durationMs = jsonItem.optInt("duration");
        programData.weight = 0;
        programData.description = jsonItem.optString("description");
        if (programData.type.equals("Series")) {
            programData.description = context.getString(R.string.Series);
        }

        programData.profile = jsonItem.optString("profile");
        long dateLong = jsonItem.optLong("date");
        programData.date = dateLong != 0 ? new Date(dateLong) : null;
        programData.channelLogo = jsonItem.optString("channelLogo");

        String posterUri;
        if (blocked) {
            String uri = "android.resource://com.zenlarix.android.tv.cview.newteksavvy/drawable/blocked_poster";
            posterUri = Uri.parse(uri).toString();
        } else {
            posterUri = jsonItem.optString("posterUrl");
            if (posterUri.isEmpty()) {
                String uri = "android.resource://com.zenlarix.android.tv.cview.newteksavvy/drawable/default_horizontal";
                posterUri = Uri.parse(uri).toString();
            }
        }
        programData.posterUri = posterUri;
        return programData;
    }

    /**
     * Builds live-channel entries holding only name, contentId, poster and the centerPoster flag.
     * type stays the default event, and buildPreviewProgram does not read it, because TV channels
     * always use type Channel. As in parseRecordings, a bad element ends the loop but keeps the
     * earlier items.
     */
    private List<ProgramData> parseLive(JSONArray jsonArray) {
        Log.d(TAG, "live");
        List<ProgramData> data = new ArrayList<>();
        if (jsonArray == null) {
            Log.d(TAG, "live: null list");
            return data;
        }
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonItem;
                jsonItem = jsonArray.getJSONObject(i);
                ProgramData programData = new ProgramData();
                boolean blocked = jsonItem.optBoolean("isBlocked");
                programData.name = jsonItem.optString("name");
                programData.contentId = jsonItem.optString("contentId");
                programData.weight = 0;
                if (blocked) {
                    programData.posterUri = Uri.parse("android.resource://com.zenlarix.android.tv.cview.newteksavvy/drawable/blocked_poster").toString();
                } else {
                    // optString returns an empty string for a missing key, so getString below is
                    // reached only when posterUrl is present and non-empty.
                    programData.posterUri = jsonItem.optString("posterUrl").isEmpty() ?
                            Uri.parse("android.resource://com.zenlarix.android.tv.cview.newteksavvy/drawable/default_horizontal").toString() :
                            jsonItem.getString("posterUrl");
                }
                // When true, buildPreviewProgram redraws this poster through createPosterUri
                // instead of linking to it directly.
                programData.centerPoster = jsonItem.optBoolean("centerPoster");
                data.add(programData);
            }
        } catch (JSONException e) {
            Log.e(TAG, "live interrupted:" + e.getMessage());
        }
        return data;
    }

    /**
     * Like parseRecording, but type is fixed to TSTV and there is no profile field. The duration
     * is scaled to ms, so 1800 gives 1,800,000. TSTV is the value buildPreviewProgram checks to
     * pick preview type 5.
     */
    private ProgramData parseTstv(JSONObject jsonItem) {
        ProgramData programData = new ProgramData();
        boolean blocked = jsonItem.optBoolean("isBlocked");
        programData.type = "TSTV";
        programData.contentId = jsonItem.optString("id");
        programData.name = jsonItem.optString("name");
        // duration is in seconds
        programData.durationMs = jsonItem.optInt("duration") * 1000;
        programData.weight = 0;
        programData.description = jsonItem.optString("description");
        long dateLong = jsonItem.optLong("date");
        programData.date = dateLong != 0 ? new Date(dateLong) : null;
        programData.channelLogo = jsonItem.optString("channelLogo");

        String posterUri;
        if (blocked) {
            String uri = "android.resource://com.zenlarix.android.tv.cview.newteksavvy/drawable/blocked_poster";
            posterUri = Uri.parse(uri).toString();
        } else {
            posterUri = jsonItem.optString("posterUrl");
            if (posterUri.isEmpty()) {
                String uri = "android.resource://com.zenlarix.android.tv.cview.newteksavvy/drawable/default_horizontal";
                posterUri = Uri.parse(uri).toString();
            }
        }
        programData.posterUri = posterUri;
        return programData;

    }

    /**
     * Issues the purchases load request first, then evaluates the wrapper call and parses its
     * array. If getArray returns null, parseVod gives an empty list.
     */
    private List<ChannelProvider.ProgramData> fetchVod() {
        Log.d(TAG, "getVod");
        NAFCalls.nafLoadResponse("model.cod.purchases", null);
        JSEvalResult response = new JSEvalResult("NAFWrapper.purchases()");
        return parseVod(response.getArray());

    }

    /**
     * Passes the raw response to parseRecommended, which handles a null response and a missing
     * value or results.
     */
    private List<ChannelProvider.ProgramData> fetchRecommended() {
        Log.d(TAG, "getRecommended");
        JSONObject response = NAFCalls.JSLoadSynchronous("NAFWrapper.getRecommendations()", null);
        return parseRecommended(response);

    }

    /**
     * Requests recordings sorted by creation time in descending order, then parses the array
     * returned by the wrapper call.
     */
    private List<ChannelProvider.ProgramData> fetchPvr() {
        Log.d(TAG, "getPvr");
        NAFCalls.nafLoadResponse("model.state.pvr.recordings?sortBy=create&order=descending", null);
        JSEvalResult response = new JSEvalResult("NAFWrapper.recordings(10)");
        return parseRecordings(response.getArray());
    }

    /**
     * Reads the current channel list straight from the wrapper, with no load request first.
     */
    private List<ChannelProvider.ProgramData> fetchLive() {
        Log.d(TAG, "getLive");
        JSEvalResult array = new JSEvalResult("NAFWrapper.currentChannels()");
        return parseLive(array.getArray());

    }

    /**
     * Skipped when NAF is not initialised, so the existing watch-next rows stay as they are.
     * Otherwise addWatchNext replaces them with the fetched Play Next list.
     */
    private void syncWatchNext() {
        Log.d(TAG, "syncWatchNext");
        if (!NAFService.isInitialized()) {
            Log.w(TAG, "syncWatchNext: NAFService not initialized");
            return;
        }
        addWatchNext(fetchPlayNext());
    }

    /**
     * Collects vod and npvr entries from the value array, skipping other content types and
     * elements that are not objects. Each kept item also gets its watch-next type (only when the
     * key exists), its last view date and its bookmark in seconds.
     */
    private ArrayList<ProgramData> fetchPlayNext() {
        JSONObject response = NAFCalls.JSLoadSynchronous("NAFWrapper.getPlayNext()", null);
        ArrayList<ProgramData> autoContinueList = new ArrayList<>();

        Log.d(TAG, "getPlayNext");

        if (response != null && response.has("value")) {
            JSONArray autoContinueListArray = response.optJSONArray("value");

            for (int i = 0; i < autoContinueListArray.length(); i++) {
                ProgramData programData = null;
                JSONObject jsonItem = autoContinueListArray.optJSONObject(i);
                if (jsonItem == null) {
                    continue;
                }

                String contentType = jsonItem.optString("contentType");

                if (contentType.equals("vod")) {
                    programData = parseVodItem(jsonItem);
                } else if (contentType.equals("npvr")) {
                    programData = parseRecording(jsonItem);
                    programData.type = "Recording";
                }

                // don't modify anything if null returned
                if (programData != null) {
                    if (jsonItem.has("watchNextType")) {
                        programData.watchNextType = WatchNextType.valueOf(jsonItem.optString("watchNextType"));
                    }
                    programData.lastViewDate = jsonItem.optLong("lastViewDate");
                    programData.bookmark = jsonItem.optInt("bookmark");
                    autoContinueList.add(programData);
                }
            }
        } else {
            Log.w(TAG, "getPlayNext empty");
        }
        return autoContinueList;
    }

    /**
     * The response has the same value.results shape, so parseRecommended and its contentType
     * dispatch handle it.
     */
    private List<ProgramData> fetchContinueWatching() {
        Log.d(TAG, "getVodContinueWatching");
        JSONObject response = NAFCalls.JSLoadSynchronous("NAFWrapper.getContinueWatching(true, false, 10)", null);
        return parseRecommended(response);
    }

    /**
     * Rebuilds the rowId-to-contentId map that addWatchNext stored as JSON. No stored value gives
     * an empty map. A JSON error keeps whatever entries were read before it.
     */
    private Map<Long, String> getWatchNextIds() {
        Map<Long, String> map = new HashMap<>();
        String watchNextIdsString = AppConfig.getInstance().getConfig("AndroidChannels", "WatchNextIds");
        if (watchNextIdsString != null) {
            try {
                JSONObject watchNextIds = new JSONObject(watchNextIdsString);
                Iterator<String> keys = watchNextIds.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(Long.parseLong(key), watchNextIds.getString(key));
                }
            } catch (JSONException e) {
                Log.e(TAG, "getWatchNextIds: failed to parse json: "
                        + watchNextIdsString + " : " + e.getMessage());
            }
        }
        return map;
    }

    /**
     * Ids are gathered while the cursor is open and deleted only after the try has closed it. Rows
     * whose watch_next_type equals the WATCHLIST value 3 are kept, and all others are deleted.
     */
    private void deleteWatchNext() {
        // Delete old watch next items
        List<ProgramData> watchnext = new ArrayList<>();

        try (Cursor cursor = context.getContentResolver().query(
                f.d_2.a,
                new String[]{
                        "_id",
                        "content_id",
                        "watch_next_type"
                }, null, null, null)) {
            if (cursor == null) {
                Log.w(TAG, "deleteWatchNext: cursor is null");
            } else if (cursor.moveToFirst()) {
                do {
                    // Don't remove items explicitly set to be in the watchlist
                    if (cursor.getInt(2) != WatchNextType.WATCHLIST.getValue()) {
                        ProgramData programData = new ProgramData();
                        programData.programId = cursor.getLong(0);
                        programData.contentId = cursor.getString(1);
                        watchnext.add(programData);
                    }
                } while (cursor.moveToNext());
            }
        }

        for (ProgramData programData : watchnext) {
            Log.d(TAG, "deleteWatchNext contentId: " + programData.contentId);
            Uri uri = f.c(programData.programId);
            context.getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * Returns the stored JSON array of content ids the user removed. It gives an empty array when
     * nothing is stored or the text does not parse.
     */
    private JSONArray getRemovedWatchNextItems() {
        String removedWatchNextStr = AppConfig.getInstance().getConfig("AndroidChannels",
                "RemovedWatchNextItems");
        if (removedWatchNextStr != null) {
            try {
                return new JSONArray(removedWatchNextStr);
            } catch (JSONException e) {
                Log.e(TAG, "getStoredRemovedItems: failed to parse json: "
                        + removedWatchNextStr + " : " + e.getMessage());
            }
        }
        return new JSONArray();
    }

    /**
     * Runs on the web context's handler. It exposes reloadChannel(String) and
     * scheduleNowProgramsSync(boolean, boolean) to the JS runtime under the same names, then
     * installs listeners that call them. A profile change schedules a full sync, and a
     * channel-list change reloads the TV channel. The Java methods are registered before the
     * listeners that use them, and ready is set last.
     */
    private void registerJsMethods() {
        WebContext.getInstance().getJsRuntime().registerJavaMethod(this,
                "reloadChannel",
                "reloadChannel",
                new Class[]{String.class});
        WebContext.getInstance().getJsRuntime().registerJavaMethod(this,
                "scheduleNowProgramsSync",
                "scheduleNowProgramsSync",
                new Class[]{boolean.class, boolean.class});
        WebContext.getInstance().getJsRuntime().executeVoidScript(
                "NAFWrapper.on('model.state.settings.current.profile', function() {" +
                        "scheduleNowProgramsSync(true, true);" +
                        "});"
        );
        WebContext.getInstance().getJsRuntime().executeVoidScript(
                "NAFWrapper.on('model.state.settings.current.chanList', function() {" +
                        "reloadChannel('TV');" +
                        "});"
        );
        synchronized (this) {
            ready = true;
        }

    }

    /**
     * Enables the app to get its programs refreshed. Use it for scheduled periodic updates.
     */
    @SuppressLint("NewApi")
    public void schedulePeriodicProgramSync() {
        // One hour in ms, logged as 60 m.
        long syncRate = 3600000;

        Log.d(TAG, "schedulePeriodicProgramSync: period: ("
                + TimeUnit.MILLISECONDS.toMinutes(syncRate)
                + " m)");
        // Below API 26 (O), the method returns without scheduling anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.w(TAG, "schedulePeriodicProgramSync: Channels not supported");
            return;
        }
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            Log.e(TAG, "schedulePeriodicProgramSync: there's no such service");
            return;
        }
        ComponentName componentName = new ComponentName(context, SyncProgramsJobService.class);
        PersistableBundle extras = new PersistableBundle();
        // Both flags are true, so each periodic run is asked to sync every channel group.
        extras.putBoolean("syncStaticChannels", true);
        extras.putBoolean("syncDynamicChannels", true);
        JobInfo job = new JobInfo
                .Builder(91045840, componentName)
                .setPeriodic(syncRate)
                .setExtras(extras)
                .build();
        // Cancelling the fixed id first means the new definition replaces any earlier periodic job
        // with that id.
        jobScheduler.cancel(91045840);
        jobScheduler.schedule(job);

    }

    /**
     * Translates a watch-next row id into the content id recorded by the last addWatchNext, then
     * appends it to the removed list so later rebuilds skip that content. An id missing from the
     * stored map is logged and ignored. Removing the same content twice stores it twice.
     */
    public void removeWatchNextItem(long id) {
        String traxisId = getWatchNextIds().get(id);
        if (traxisId == null) {
            Log.d(TAG, "removeWatchNextItem: failed to find traxis id for " + id);
            return;
        }

        Log.d(TAG, "removeWatchNextItem: " + id + ", traxisId: " + traxisId);
        JSONArray ids = getRemovedWatchNextItems();

        ids.put(traxisId);
        AppConfig.getInstance().setConfig("AndroidChannels", "RemovedWatchNextItems", ids.toString());
    }

    /**
     * Enable reloading a single channel. Called from js.
     *
     * @param channelName Channel name string for naf interface
     */
    public void reloadChannel(String channelName) {
        // Matches the name against ChannelType constants, case-sensitively; TV matches, and an
        // unknown name does nothing. updateAll is false, so all of that channel's programs are
        // replaced.
        for (ChannelType type : ChannelType.values()) {
            if (type.toString().equals(channelName)) {
                syncChannelPrograms(type, false);
                break;
            }
        }

    }

    /**
     * Schedules an immediate program sync.
     *
     * @param updateStatic  sync static channels
     * @param updateDynamic sync dynamic channels
     */
    @SuppressLint("NewApi")
    public void scheduleNowProgramsSync(boolean updateStatic, boolean updateDynamic) {
        // Uses its own job id, separate from the periodic job's, so it cancels only a pending
        // immediate request, never the hourly job. Zero latency and a zero override deadline ask
        // for the job to run at once.
        Log.d(TAG, "scheduleNowProgramsSync");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.w(TAG, "scheduleNowProgramsSync: Channels not supported");
            return;
        }
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            Log.e(TAG, "scheduleNowProgramsSync: there's no such service");
            return;
        }
        ComponentName componentName = new ComponentName(context, SyncProgramsJobService.class);
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("syncStaticChannels", updateStatic);
        extras.putBoolean("syncDynamicChannels", updateDynamic);
        JobInfo job = new JobInfo
                .Builder(91045841, componentName)
                .setMinimumLatency(0)
                .setOverrideDeadline(0)
                .setExtras(extras)
                .build();
        jobScheduler.cancel(91045841);
        jobScheduler.schedule(job);
    }

    /**
     * Registers the js methods once.
     */
    public void setupNAFMethods() {
        // setupDone is set when the task is posted, not when it runs, so a repeat call before
        // registration finishes still does nothing. isReady tells when registration is complete.
        synchronized (this) {
            if (!setupDone) {
                Log.d(TAG, "setupNAFMethods: performing setup");
                // register the js methods on the web context's handler
                WebContext.getInstance().getHandler().post(() -> registerJsMethods());
                setupDone = true;
            }
        }
    }

    /**
     * Syncs the programs of the channels.
     *
     * @param updateStatic  sync static channels
     * @param updateDynamic sync dynamic channels
     * @return status of operation: false when NAF is not initialised yet, so nothing was synced
     */
    public boolean syncPrograms(boolean updateStatic, boolean updateDynamic) {
        // Within each group the order is fixed: static channels first, and in the dynamic group
        // watch-next before PVR and continue-watching. VOD and PVR are diffed and the others fully
        // replaced. Each step returns early on its own when NAF is not initialised, and the result
        // is read after all steps.
        Log.d(TAG, "syncPrograms static:" + updateStatic + " dynamic:" + updateDynamic);
        // only update static
        if (updateStatic) {
            syncChannelPrograms(ChannelType.POPULAR_STREAMED_WEEK, false);
            syncChannelPrograms(ChannelType.VOD, true);
            syncChannelPrograms(ChannelType.RECOMMENDED, false);
            syncChannelPrograms(ChannelType.TV, false);
        }

        // update dynamic channels if requested
        if (updateDynamic) {
            syncWatchNext();
            syncChannelPrograms(ChannelType.PVR, true);
            syncChannelPrograms(ChannelType.CONTINUE_WATCHING, false);
        }
        return NAFService.isInitialized();
    }

    /**
     * Creates channels in the launcher.
     */
    public void createChannels() {
        // Each type named in the enabled list gets a channel, marked default when its name equals
        // the configured default string. Types not listed get no map entry, so their syncs are
        // skipped. Call this before syncPrograms, since the syncs need the ids it fills in.
        List<String> enabledChannels = JsonConfigReader.getInstance()
                .getFeatureList(FeatureKey.ENABLED_CHANNELS);
        String defaultChannel = JsonConfigReader.getInstance()
                .getFeatureString(FeatureKey.DEFAULT_CHANNEL);
        String uriBase = context.getResources().getString(R.string.SCHEME) +
                "://" + context.getResources().getString(R.string.HOST);

        if (enabledChannels.contains(ChannelType.POPULAR_STREAMED_WEEK.name())) {

            createChannelEntry(ChannelType.POPULAR_STREAMED_WEEK,
                    R.string.TopVOD,
                    uriBase,
                    ChannelType.POPULAR_STREAMED_WEEK.name().equals(defaultChannel));

        }
        if (enabledChannels.contains(ChannelType.RECOMMENDED.name())) {
            createChannelEntry(ChannelType.RECOMMENDED,
                    R.string.Recommended,
                    uriBase,
                    ChannelType.RECOMMENDED.name().equals(defaultChannel));
        }
        if (enabledChannels.contains(ChannelType.VOD.name())) {
            createChannelEntry(ChannelType.VOD,
                    R.string.VOD,
                    uriBase,
                    ChannelType.VOD.name().equals(defaultChannel));
        }
        if (enabledChannels.contains(ChannelType.PVR.name())) {
            createChannelEntry(ChannelType.PVR,
                    R.string.PVR,
                    uriBase,
                    ChannelType.PVR.name().equals(defaultChannel));
        }
        if (enabledChannels.contains(ChannelType.TV.name())) {
            createChannelEntry(ChannelType.TV,
                    R.string.LiveTV,
                    uriBase,
                    ChannelType.TV.name().equals(defaultChannel));
        }
        if (enabledChannels.contains(ChannelType.CONTINUE_WATCHING.name())) {
            createChannelEntry(ChannelType.CONTINUE_WATCHING,
                    R.string.ContinueWatching,
                    uriBase,
                    ChannelType.CONTINUE_WATCHING.name().equals(defaultChannel));
        }
    }

    public synchronized boolean isReady() {
        return ready;
    }

    /**
     * Deletes the channel row of every type except RECOMMENDED whose id is known, logging and
     * skipping types without one. It then clears the non-watchlist watch-next rows.
     */
    public void logOut() {
        Log.d(TAG, "logOut");
        List<ChannelType> skip = new ArrayList<>();
        skip.add(ChannelType.RECOMMENDED);
        for (ChannelType channelType : ChannelType.values()) {
            if (!skip.contains(channelType)) {
                Long channelObj = channelIds.get(channelType);
                if (channelObj == null) {
                    Log.e(TAG, "logOut: channel id is null for " + channelType);
                    continue;
                }
                context.getContentResolver().delete(
                        f.a(channelObj),
                        null, null);
            } else {
                Log.d(TAG, "logOut: keep " + channelType);
            }
        }

        // Watch next doesn't have a channel id, delete separately
        deleteWatchNext();
    }

    /**
     * Ordinals run from RECOMMENDED 0 to CONTINUE_WATCHING 5 and are used to find each channel
     * again, so constants may be appended but not reordered or removed. The names also appear in
     * typeToScreenId, the enabled-channel list and the JS reloadChannel calls.
     */
    private enum ChannelType {
        RECOMMENDED, VOD, TV, PVR, POPULAR_STREAMED_WEEK, CONTINUE_WATCHING
    }

    /**
     * getValue is the number written to the watch_next_type column and compared with it. WATCHLIST
     * rows survive deleteWatchNext. Constant names must match the feed's watchNextType strings,
     * which fetchPlayNext looks up with valueOf.
     */
    private enum WatchNextType {
        NEW(2),
        NEXT(1),
        CONTINUE(0),
        WATCHLIST(3);

        private final int value;

        WatchNextType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Carries the values createChannel hands to the channel builder. The type's ordinal identifies
     * the channel on later lookups.
     */
    private class ChannelInfo {
        String title;
        String description;
        String uri;
        ChannelType type;
    }

    /**
     * Strings default to empty, so the isEmpty checks in buildPreviewProgram need no null handling
     * for parsed items. type defaults to event and weight to 4 unless a parser changes them.
     */
    private class ProgramData {
        long programId;
        String name = "";
        String episodeName = "";
        int seasonNumber;
        int episodeNumber;
        String description = "";
        String posterUri = "";
        String contentId = "";
        String year = "";
        int durationMs;
        String profile = "";
        Date date;
        String channelLogo = "";
        String type = "event";
        boolean centerPoster;
        int weight = 4;
        WatchNextType watchNextType;
        long lastViewDate;
        int bookmark; // seconds

        /**
         * Two items are equal only when both contentId and posterUri match, and this drives
         * removeAll in syncChannelPrograms. A null in either field of either object makes the pair
         * unequal, unless both are the same object.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (!(o instanceof ProgramData)) {
                return false;
            }

            if (contentId == null || posterUri == null || ((ProgramData) o).contentId == null
                    || ((ProgramData) o).posterUri == null) {
                return false;
            }

            return contentId.equals(((ProgramData) o).contentId)
                    && posterUri.equals(((ProgramData) o).posterUri);
        }

        @Override
        public int hashCode() {
            // Hashes contentId alone. This stays consistent with equals, because equal items
            // always share contentId.
            return contentId.hashCode();
        }
    }
}
