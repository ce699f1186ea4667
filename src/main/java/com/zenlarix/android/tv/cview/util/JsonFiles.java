package com.zenlarix.android.tv.cview.util;

import android.util.Log;

import com.google.android.gms.common.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for loading JSON from streams.
 */
public class JsonFiles {

  private static final String tag = JsonFiles.class.toString();

  /**
   * Reads a JSON file from the given InputStream.
   *
   * @param inputStream The InputStream to read from.
   * @return The JSON object on success, null on failure.
   */
  public static JSONObject readJson(InputStream inputStream) {
    try {
      byte[] buffer = IOUtils.readInputStreamFully(inputStream);
      // Decodes the bytes with the platform default charset; the top-level value must be an
      // object.
      return new JSONObject(new String(buffer));
    } catch (IOException e) {
      Log.e(tag, "readJSON: failed to read input stream: " + e.getMessage());
    } catch (JSONException e) {
      Log.e(tag, "readJSON: failed to parse json: " + e.getMessage());
    }

    // Read or parse failure gives null, so callers must check for it.
    return null;
  }

}
