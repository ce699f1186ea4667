/*
 * Serves UI files for requests whose path starts with the separator plus the UI directory name,
 * after a path check rejects climbing out with "..". A file in the app's private files directory,
 * under the base directory, wins over the bundled asset with the same relative path. A rejected
 * path gets 403; a missing context or any IOException while opening gets 404. The implicit
 * no-argument base constructor is used, so only local requests are accepted.
 */
package com.zenlarix.android.tv.cview.bridge;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.zenlarix.android.tv.cview.newteksavvy.R;
import com.zenlarix.android.tv.cview.util.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

public class StaticFileHandler extends IpRestrictedHandler {
  private static final String tag = WebServer.class.toString();

  private AssetManager assets;

  private Context context;

  public StaticFileHandler(Context context) {
    if (context != null) {
      assets = context.getAssets();
    }
    this.context = context;
  }

  /**
   * Counts real path segments against ".." segments after URL-decoding; the path is accepted only
   * if no ".." steps above the base directory and there are more real segments than "..".
   */
  private Boolean isPathSafe(String uri) {
    // Example: "/ui/../x" splits into "", "ui", "..", "x". "ui" makes the real count 1, ".." makes
    // 1, which does not exceed 1, and "x" makes 2, so 2 > 1 accepts it. "/ui/.." ends at 1 against
    // 1 and is rejected.
    boolean safe = false;
    String[] path = uri.split(File.separator);
    int canGoBack = 0;
    int canGoForward = 0;

    for(String part: path) {
      String item;
      try {
        item = URLDecoder.decode(part, "UTF-8");
        if ("..".equals(item)) {
          canGoForward++;
          if (canGoForward > canGoBack) {
            return safe;
          }
        } else if (!item.isEmpty() && !".".equals(item)) {
          canGoBack++;
        }
      } catch (UnsupportedEncodingException e) {
        return safe;
      }
    }

    if (canGoBack > canGoForward) {
      safe = true;
    }

    return safe;
  }

  @Override
  public Response handle(String uri, IHTTPSession request) {
    Status code;
    String error;
    if (!isPathSafe(uri)) {
      code = Status.FORBIDDEN;
      error = "403 Forbidden";
    } else {
      if (context != null) {
        try {
          // Try to load from user's filesystem
          String base = PathUtils.join(context.getFilesDir().getAbsolutePath(),  context.getString(R.string.DIRS_BASE_DIR));
          File doc = new File(base +uri);
          // doc.exists() picks the source. The asset path joins the base dir name and uri with no
          // separator, so uri must supply the leading one.
          InputStream is = doc.exists() ? new FileInputStream(doc) : assets.open(context.getString(R.string.DIRS_BASE_DIR) + uri);
          Log.d(tag, "Document served: " + uri);
          return NanoHTTPD.newChunkedResponse(Status.OK, NanoHTTPD.getMimeTypeForFile(uri), is);
        } catch (IOException e) {
          Log.e(tag, "Couldn't serve static content: " + uri);
        }
      }
      code = Status.NOT_FOUND;
      error = "404 File Not Found";
    }

    return NanoHTTPD.newFixedLengthResponse(code, "text/plain", error);
  }

  @Override
  public Boolean matchesPath(String uri) {
    return uri.startsWith(File.separator + context.getString(R.string.DIRS_UI_DIR));
  }
}
