package com.zenlarix.android.tv.cview.launcher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part: the system's TV provider (content://android.media.tv), which Robolectric does
 * not have. It keeps the channel, preview program and Watch Next rows the app writes, for the
 * whole process as the device would; a new preview channel is not browsable until the home
 * screen makes it so.
 */
public class TvProviderHost extends ContentProvider {
    private static TvProviderHost instance;

    /** tables by name ("channel", "preview_program", "watch_next_program"), rows by id */
    private final Map<String, Map<Long, ContentValues>> tables = new LinkedHashMap<>();
    private long nextId = 1;

    /** Registers the one provider of the process with the app's content resolver. */
    public static synchronized TvProviderHost install() {
        if (instance == null) {
            instance = new TvProviderHost();
        }
        ShadowContentResolver.registerProviderInternal(TvContract.AUTHORITY, instance);
        return instance;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private Map<Long, ContentValues> table(Uri uri) {
        return tables.computeIfAbsent(uri.getPathSegments().get(0), name -> new LinkedHashMap<>());
    }

    private static Long id(Uri uri) {
        return uri.getPathSegments().size() > 1 ? ContentUris.parseId(uri) : null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        row.put("_id", id);
        row.put("package_name", getContext() != null ? getContext().getPackageName() : "com.zenlarix.android.tv.cview.newteksavvy");
        if (uri.getPathSegments().get(0).equals("channel") && !row.containsKey("browsable")) {
            row.put("browsable", 0);
        }
        table(uri).put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Rows of the table, or the one row the URI names; selection and order are not used. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<ContentValues> rows = new ArrayList<>(table(uri).values());
        Long id = id(uri);
        if (id != null) {
            rows.removeIf(row -> row.getAsLong("_id") != id.longValue());
        }
        String[] columns = projection;
        if (columns == null) {
            columns = rows.isEmpty() ? new String[] {"_id"} : rows.get(0).keySet().toArray(new String[0]);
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
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        return table(uri).remove(id(uri)) != null ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
