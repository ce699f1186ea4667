/*
 * Contract for a DRM license handler. It supplies the license URL, the client id and the headers
 * for a request, turns the server response into license bytes, and is told when a request times
 * out.
 */
package com.zenlarix.android.tv.cview.drm.license;

import com.zenlarix.android.tv.cview.player.Player;

import java.util.Map;

public interface LicenseCallback {

  void setProperties(Map<String, String> properties);

  void setListener(Player listener);

  RequestProperties applyHeaders(RequestProperties requestProperties);

  byte[] onDrmResponse(DrmResponse response);

  void onResponseTimeout();

  DrmScheme getDrmScheme();

  void setHeaders(Map<String, String> headers);

  String getLicenseUrl();

  String getClientId();
}
