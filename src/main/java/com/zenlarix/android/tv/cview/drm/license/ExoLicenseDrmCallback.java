/*
 * Adapts a LicenseCallback to ExoPlayer's MediaDrmCallback. For each key request it builds an HTTP
 * callback from the license URL and client id, copies the callback's headers onto it, and posts
 * the request. The result, or the failure wrapped as a response, goes to onDrmResponse, and the
 * bytes it returns become the license. The first failure is kept in lastException, and from then
 * on every key request rethrows it without contacting the server. A null LicenseCallback yields
 * empty byte arrays instead of requests.
 */
package com.zenlarix.android.tv.cview.drm.license;

import android.util.Log;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.zenlarix.android.tv.cview.core.util.ExceptionLogger;
import com.zenlarix.android.tv.cview.exoplayer.NetworkResponse;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

public class ExoLicenseDrmCallback implements MediaDrmCallback {

  private final static String tag = ExoLicenseDrmCallback.class.toString();

  private LicenseCallback callback;
  private Exception lastException = null;

  public ExoLicenseDrmCallback(LicenseCallback callback) {
    this.callback = callback;
  }

  private HttpMediaDrmCallback buildRequest() {
    if (callback == null) {
      return null;
    }

    Log.d(tag, "getMediaDrmCallback, url: " + callback.getLicenseUrl());
    // The factory uses the client id as the user agent, no transfer listener, connect and read
    // timeouts of 10000 ms each, and no cross-protocol redirects.
    DefaultHttpDataSourceFactory dataSource = new DefaultHttpDataSourceFactory(callback.getClientId(), null,
        10000, 10000, false);
    return new HttpMediaDrmCallback(callback.getLicenseUrl(), dataSource);
  }

  @Override
  public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request, String callerUrl)
      throws Exception {
    if (lastException != null) {
      Log.e(tag, "executeKeyRequest: rethrow last exception: " + lastException.getMessage());
      throw lastException;
    }

    byte[] responseBody = new byte[0];
    HttpMediaDrmCallback licenseDrmCallback;
    NetworkResponse response;

    Log.d(tag, "executeKeyRequest");

    try {
      licenseDrmCallback = buildRequest();
      if (licenseDrmCallback != null) {
        RequestProperties properties = new MapRequestProperties();

        callback.applyHeaders(properties);
        List<String> headerNames = properties.getHeaderNames();
        Log.d(tag, "executeKeyRequest: headers: " + headerNames.size());
        for (String headerName: headerNames) {
          String headerValue = properties.getHeader(headerName);
          Log.d(tag, "executeKeyRequest: header: " + headerName);
          licenseDrmCallback.setKeyRequestProperty(headerName, headerValue);
        }

        // This is set after the callback's headers, so it replaces any Connection value they
        // supplied.
        licenseDrmCallback.setKeyRequestProperty("Connection", "close");

        responseBody = licenseDrmCallback.executeKeyRequest(uuid, request, callerUrl);
      }
      response = new NetworkResponse(responseBody);
    } catch (Exception e) {
      lastException = e;
      Log.d(tag, "executeKeyRequest: Exception:");
      ExceptionLogger.logCauseChain(tag, e);

      // Only the direct cause is checked. A timeout calls onResponseTimeout and is rethrown at
      // once, so onDrmResponse is skipped. Any other failure is wrapped so that onDrmResponse can
      // report it, and the same exception is still thrown further down.
      if (e.getCause() instanceof SocketTimeoutException) {
        Log.d(tag, "executeKeyRequest: timeout");
        callback.onResponseTimeout();
        throw e;
      } else {
        response = new NetworkResponse(e);
      }
    }

    // The callback decides which bytes are returned. With no callback, the empty array from above
    // is returned as is.
    if (callback != null) {
      responseBody = callback.onDrmResponse(response);
    }

    if (lastException != null) {
      throw lastException;
    }

    Log.d(tag, "executeKeyRequest: return license");
    return responseBody;
  }

  @Override
  public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
      throws IOException {
    HttpMediaDrmCallback licenseDrmCallback = buildRequest();

    if (licenseDrmCallback == null) {
      return new byte[0];
    } else {
      return licenseDrmCallback.executeProvisionRequest(uuid, request);
    }
  }
}
