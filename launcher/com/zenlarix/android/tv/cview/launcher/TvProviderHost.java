package com.zenlarix.android.tv.cview.launcher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part: the system's TV provider (content://android.media.tv), which Robolectric does
 * not have. It keeps the channel, preview program and Watch Next rows the app writes, and the
 * channels' logos, for the whole process as the device would; it holds the TV input's channels
 * from the start, and a new preview channel is not browsable until the home screen makes it so.
 */
public class TvProviderHost extends ContentProvider {
    /**
     * One per process; the rows outlive each test's application.
     */
    private static TvProviderHost instance;

    /** tables by name ("channel", "preview_program", "watch_next_program"), rows by id */
    private final Map<String, Map<Long, ContentValues>> tables = new LinkedHashMap<>();
    /**
     * One counter for all tables, so an id names at most one row anywhere. The input's channels
     * take ids 1 to 3.
     */
    private long nextId = 1;

    /** Registers the one provider of the process with the app's content resolver. */
    public static synchronized TvProviderHost install() {
        if (instance == null) {
            instance = new TvProviderHost();
            ProviderInfo info = new ProviderInfo();
            info.authority = TvContract.AUTHORITY;
            instance.attachInfo(RuntimeEnvironment.getApplication(), info);
            for (ContentValues channel : TvInputHost.channels()) {
                // _id is kept in the row as well, so query() can filter on it and return it.
                channel.put("_id", instance.nextId);
                instance.table(TvContract.Channels.CONTENT_URI).put(instance.nextId++, channel);
            }
        }
        // Registered on every call, since Robolectric clears its registered providers between
        // tests while this instance lives on.
        ShadowContentResolver.registerProviderInternal(TvContract.AUTHORITY, instance);
        return instance;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private Map<Long, ContentValues> table(Uri uri) {
        // The table is the first path segment: "channel/5/logo" gives "channel".
        return tables.computeIfAbsent(uri.getPathSegments().get(0), name -> new LinkedHashMap<>());
    }

    private static Long id(Uri uri) {
        // The second segment is the row id; a bare "channel" gives null.
        return uri.getPathSegments().size() > 1 ? Long.valueOf(uri.getPathSegments().get(1)) : null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // A copy, so later changes by the caller don't reach the stored row.
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        row.put("_id", id);
        row.put("package_name", getContext().getPackageName());
        // A new channel is not browsable unless the caller says so; HomeScreenHost sets it later.
        if (uri.getPathSegments().get(0).equals("channel") && !row.containsKey("browsable")) {
            row.put("browsable", 0);
        }
        table(uri).put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Rows of the table, or the one row the URI names; a selection is one "column=value" term, as
     * the app's are, and the order is not used.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<ContentValues> rows = new ArrayList<>(table(uri).values());
        Long id = id(uri);
        if (id != null) {
            rows.removeIf(row -> row.getAsLong("_id") != id.longValue());
        }
        if (selection != null) {
            // "browsable=1" gives column "browsable" and value "1", compared as strings. A
            // selection needs one "="; args are not used.
            String[] term = selection.split("=");
            rows.removeIf(row -> !term[1].trim().equals(row.getAsString(term[0].trim())));
        }
        String[] columns = projection;
        if (columns == null) {
            // With no projection, _id comes first, then every column any row has; a row without a
            // column gives null there.
            Set<String> all = new LinkedHashSet<>(Collections.singleton("_id"));
            rows.forEach(row -> all.addAll(row.keySet()));
            columns = all.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = table(uri).get(id(uri));
        if (row == null) {
            return 0;
        }
        // Only the given columns change; the others keep their values.
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        return table(uri).remove(id(uri)) != null ? 1 : 0;
    }

    /** A channel's logo (content://android.media.tv/channel/<id>/logo), kept in a file of the host. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Relative to the working directory, one file per channel id, for example logo-3.png.
        File logos = new File("target/tv-provider");
        logos.mkdirs();
        return ParcelFileDescriptor.open(new File(logos, "logo-" + id(uri) + ".png"), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
