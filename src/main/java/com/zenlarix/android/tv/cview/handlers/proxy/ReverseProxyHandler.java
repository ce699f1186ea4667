/*
 * Forwards local HTTP requests whose path begins with a configured marker to a remote URL.
 * matchesPath selects requests only when both marker and target are configured. handle swaps the
 * marker for the target URL, sends the request through ProxyHttpClient with the shared user agent
 * and the redirect setting, and on a 302 maps the Location header back to the marker. The client
 * then keeps going through this proxy.
 */
package com.zenlarix.android.tv.cview.handlers.proxy;

import android.util.Log;

import com.zenlarix.android.tv.cview.bridge.IpRestrictedHandler;
import com.zenlarix.android.tv.cview.bridge.ReverseProxySettings;
import com.zenlarix.android.tv.cview.runtime.host.UserAgentProvider;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReverseProxyHandler
  extends IpRestrictedHandler
{
  private static final String TAG = ReverseProxyHandler.class.toString();
  private ReverseProxySettings settings;
  
  ReverseProxyHandler(ReverseProxySettings settings)
  {
    this.settings = settings;
  }
  
  @Override
  public fi.iki.elonen.NanoHTTPD.Response handle(String uri, fi.iki.elonen.NanoHTTPD.IHTTPSession request)
  {
    String marker = this.settings.getMarker();
    String originalUri = this.settings.getOriginalUri();
    // Only the first occurrence of the marker is replaced with the original URL, both taken
    // literally.
    String targetUri = uri.replaceFirst(Pattern.quote(marker), Matcher.quoteReplacement(originalUri));
    Log.v(TAG, "handle: uri: " + targetUri);
    ProxyHttpClient client = new ProxyHttpClient(targetUri, UserAgentProvider.getInstance().getUserAgent(), this.settings.isFollowRedirects());
    fi.iki.elonen.NanoHTTPD.Response httpResponse = client.execute(request);
    // Only status 302 (HTTP_MOVED_TEMP) gets its Location rewritten; other redirect codes pass
    // through unchanged.
    if (httpResponse.getStatus().getRequestStatus() == HttpURLConnection.HTTP_MOVED_TEMP)
    {
      String location = httpResponse.getHeader("Location");
      if (location != null)
      {
        // Does the reverse of the request rewrite, so with original "O" and marker "M" a Location
        // of "O/next" becomes "M/next".
        String markedLocation = location.replaceFirst(Pattern.quote(originalUri), Matcher.quoteReplacement(marker));
        Log.d(TAG, "handle: originalLocation: " + location + ", markedLocation: " + markedLocation);
        httpResponse.addHeader("Location", markedLocation);
      }
    }
    return httpResponse;
  }
  
  @Override
  public Boolean matchesPath(String uri)
  {
    String marker = this.settings.getMarker();
    String originalUri = this.settings.getOriginalUri();
    Boolean matched = false;
    // If either setting is missing, no path matches, so handle is never reached with a null marker
    // or target.
    if (marker != null && originalUri != null)
    {
      matched = uri.startsWith(marker);
    }
    return matched;
  }
}
