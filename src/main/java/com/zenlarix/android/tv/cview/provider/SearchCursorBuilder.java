/*
 * Turns a search response from the JavaScript runtime into an Android search-suggestion cursor.
 * jsonToCursor reads a model URI from the response's "value" field and fetches the matching
 * NAFWrapper object through NAFService. It then walks that object's "results" array and asks the
 * runtime separately whether each result is blocked. For each usable result, addCursorRow writes
 * one row whose deep link is built from the app's SCHEME and HOST strings. Every failure path
 * returns the cursor built so far, so callers get an empty cursor rather than null when anything
 * upstream is missing.
 */
package com.zenlarix.android.tv.cview.provider;

import android.app.SearchManager;
import android.content.Context;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.zenlarix.android.tv.cview.core.ScreenAction;
import com.zenlarix.android.tv.cview.newteksavvy.R;
import com.zenlarix.android.tv.cview.service.JSEvalResult;
import com.zenlarix.android.tv.cview.service.NAFService;
import com.zenlarix.android.tv.cview.webapi.NAFCalls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCursorBuilder {
    private static final String TAG = SearchCursorBuilder.class.toString();

    public static MatrixCursor jsonToCursor(JSONObject json, String search, Context context) {
        // Column order here must match the value order in addCursorRow's addRow call; _id comes
        // first because Android cursor adapters require that column, and the other columns are
        // SearchManager suggestion keys read by the system search UI.
        MatrixCursor matrixCursor = new MatrixCursor(new String[] {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_CONTENT_TYPE, SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR, SearchManager.SUGGEST_COLUMN_DURATION, SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE, SearchManager.SUGGEST_COLUMN_INTENT_DATA});

        if (json == null) {
            Log.e(TAG, "JSONToCursor: Passed json is null");
            return matrixCursor;
        }

        // optString gives an empty string, not null, when "value" is absent, so a missing value
        // reaches isModelUri as an empty string.
        String uri = json.optString("value");

        if (uri == null || !NAFCalls.isModelUri(uri)) {
            Log.e(TAG, "JSONToCursor: invalid json");
            return matrixCursor;
        }

        // Prefixing NAFWrapper. lets the same string both fetch the object and address single
        // results in JavaScript below, e.g. model + ".results[3].isBlocked".
        String model = "NAFWrapper." + NAFCalls.parseModelUri(uri);

        // Returns null when the service is not yet initialized or when evaluating the script
        // fails.
        JSONObject searchResults = NAFService.getNafObject(model);

        if (searchResults == null) {
            Log.e(TAG, "JSONToCursor: searchResults is null");
            return matrixCursor;
        }

        JSONArray jsonArray = searchResults.optJSONArray("results");

        if (jsonArray == null) {
            Log.e(TAG, "JSONToCursor: jsonArray is null");
            return matrixCursor;
        }

        // Each result is handled on its own: a JSONException at one index is logged and that
        // result is skipped, so the cursor can hold fewer rows than the array.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // The blocked flag is read by evaluating an expression on the live JavaScript
                // object, not from jsonArray, with one evaluation per result; a null answer drops
                // that result.
                Boolean isBlocked = new JSEvalResult(model + ".results[" + i + "].isBlocked").getBoolean();

                if (isBlocked == null) {
                    Log.e(TAG, "JSONToCursor: failed to retrieve isBlocked value");
                } else {
                    JSONObject resultRow = jsonArray.getJSONObject(i);

                    String nameValue = resultRow.optString("name");

                    String posterUrl;

                    // Blocked results always get the bundled blocked image and never touch
                    // pictures. Other results use the first picture's url, or the bundled default
                    // image when that url is empty. A result with a missing or empty pictures
                    // array throws here and is skipped.
                    if (isBlocked) {
                        posterUrl = Uri.parse("android.resource://com.zenlarix.android.tv.cview.newteksavvy/drawable/blocked_poster").toString();
                    } else if (resultRow.getJSONArray("pictures").getJSONObject(0).optString("url").isEmpty()) {
                        posterUrl = Uri.parse("android.resource://com.zenlarix.android.tv.cview.newteksavvy/drawable/default_vertical").toString();
                    } else {
                        posterUrl = resultRow.getJSONArray("pictures").getJSONObject(0).optString("url");
                    }

                    // Missing numbers default to 0; duration goes from seconds to milliseconds,
                    // e.g. 5400 becomes 5400000.
                    int posterProdYear = resultRow.optInt("productionDate", 0);
                    int duration = resultRow.optInt("durationInSeconds", 0) * 1000;

                    // Every row gets the same mime type and the same base deep link; only the
                    // query parameters added in addCursorRow tell rows apart.
                    addCursorRow(matrixCursor, resultRow.optString("id"), nameValue, "video/mp4", posterProdYear, duration, posterUrl, context.getResources().getString(R.string.SCHEME) + "://" + context.getResources().getString(R.string.HOST));
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONToCursor: failed to add " + i + " result: " + e.getMessage());
            }
        }

        return matrixCursor;
    }

    // Helper method to add a row to the MatrixCursor from the specified data.
    private static void addCursorRow(MatrixCursor cursor, String keyId, String keyName,
                                     String keyDataType, int keyProductionYear, int keyDuration, String keyPostersUrl, String baseUri) {

        Log.d(TAG, "id: " + keyId + ", keyName: " + keyName + ", keyDataType: " + keyDataType + ", keyProductionYear: " + keyProductionYear + ", keyDuration: " + keyDuration);

        String action = "openDetails";
        String type = "Title";

        // Query params for opening the details screen.
        String params = "id=" + keyId + "&task=" + ScreenAction.OPEN_CONTENT.getValue() + "&action=" + action + "&type=" + type;
        String searchUri = baseUri + "?" + params;

        // Values follow the column order declared in jsonToCursor: keyId fills _id, and the intent
        // data column gets the deep link the system launches when the suggestion is picked.
        cursor.addRow(new Object[] {
                keyId,
                keyName,
                keyDataType,
                keyProductionYear,
                keyDuration,
                keyPostersUrl,
                searchUri
        });
    }
}
