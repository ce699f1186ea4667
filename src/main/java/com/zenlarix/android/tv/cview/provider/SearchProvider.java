/*
 * Serves the app's video-on-demand search to the system search UI as a read-only content provider.
 * query takes the first selection argument as the search term and asks the runtime to load a
 * search model filtered through NAFWrapper.filterSearch. It then hands the response to
 * SearchCursorBuilder. Insert, update, delete and getType all throw UnsupportedOperationException.
 */
package com.zenlarix.android.tv.cview.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.zenlarix.android.tv.cview.service.NAFService;
import com.zenlarix.android.tv.cview.webapi.NAFCalls;

import org.json.JSONObject;

public class SearchProvider extends ContentProvider {
    private static final String TAG = SearchProvider.class.toString();

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete is not implemented.");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("getType is not implemented.");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert is not implemented.");
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "onCreate()");
        // Started at provider creation because query itself never starts the service; onCreate
        // reports success regardless of whether the service comes up.
        NAFService.start(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // A null selectionArgs and an empty array both return null rather than a cursor.
        if (selectionArgs != null) {
            if (selectionArgs.length < 1) {
                Log.w(TAG, "query: passed array is empty");
                return null;
            }

            // The lowercased term is used twice: URL-encoded and then JS-escaped inside the model
            // query, and only JS-escaped as the filterSearch argument. Results start at offset 0
            // and are capped at 100.
            String searchTerm = selectionArgs[0].toLowerCase();
            String model = "model.searches?sources=vod&searchField=title,castAndCrew,description&term=" + NAFCalls.escapeStringToJS(Uri.encode(searchTerm)) + "&startResults=0&maxResults=100";

            Log.d(TAG, "query: searchTerm: " + searchTerm);

            JSONObject result = NAFCalls.nafLoadResponse(model, "NAFWrapper.filterSearch('" + NAFCalls.escapeStringToJS(searchTerm) + "', param);");
            // result is null when NAF is not ready; the builder then gives an empty cursor.
            Log.d(TAG, "query result: " + result);

            return SearchCursorBuilder.jsonToCursor(result, searchTerm, getContext());
        }

        Log.w(TAG, "query: passed array is null");

        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not implemented.");
    }
}
