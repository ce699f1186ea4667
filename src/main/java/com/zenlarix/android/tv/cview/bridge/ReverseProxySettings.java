/*
 * Holds the two values a reverse proxy needs, a marker and the original URI. Both are read once
 * from AppConfig when the object is built, and the URI is then kept current by callbacks. When
 * AppConfig has no URI and the Keys carry a fallback key, the URI comes from an environment entry
 * with its query string cut off. Later AppConfig changes to the URI setting and the
 * application-ready event both overwrite the URI. The marker is read only at construction. Getters
 * and callbacks share the object's lock, so a reader sees whichever update ran last.
 */
package com.zenlarix.android.tv.cview.bridge;

import android.util.Log;

import com.zenlarix.android.tv.cview.storage.AppConfig;
import com.zenlarix.android.tv.cview.storage.AppSetting;
import com.zenlarix.android.tv.cview.storage.ConfigListener;
import com.zenlarix.android.tv.cview.preferences.flags.EnvironmentKey;
import com.zenlarix.android.tv.cview.preferences.flags.JsonConfigReader;
import com.zenlarix.android.tv.cview.core.AppReadiness;
import com.zenlarix.android.tv.cview.core.AppReadiness.ReadyListener;

public class ReverseProxySettings implements ReadyListener, ConfigListener {
  private final String tag = ReverseProxySettings.class.toString();
  private final boolean followRedirects;
  private Keys config;
  private String marker;
  private String originalUri;

  /**
   * Initialize handler.
   *
   * @param config   contains paths to configuration elements
   * @param followRedirects  if the proxy client follows redirects
   */
  public ReverseProxySettings(final Keys config, boolean followRedirects) {
    this.config = config;
    this.followRedirects = followRedirects;

    final AppConfig appConfig = AppConfig.getInstance();

    String marker = appConfig.getConfig(config.markerSetting);
    // Empty and missing values both become null, so callers only need to test for null.
    this.marker = (marker == null || marker.isEmpty()) ? null : marker;

    String originalUri = appConfig.getConfig(config.uriSetting);
    if ((originalUri == null || originalUri.isEmpty()) && config.fallbackSetting != null) {
      originalUri = JsonConfigReader.getInstance().getEnvironment(config.fallbackSetting);
      if (originalUri != null) {
        // Keeps the part before the first '?', e.g. "host/path?x=1" becomes "host/path".
        originalUri = originalUri.split("\\?")[0];
      }
    }
    this.originalUri = (originalUri == null || originalUri.isEmpty()) ? null : originalUri;

    Log.d(tag, "ReverseProxySettings: marker: " + this.marker + ", originalUri: " + this.originalUri);

    // Only the URI setting is watched; a change to the marker setting does not reach this object.
    appConfig.addListener(config.uriSetting.getSection(), config.uriSetting.getKey(), this);
    if (config.fallbackSetting != null) {
      AppReadiness.getInstance().addListener(this);
    }
  }

  @Override
  public synchronized void onReady() {
    // Called when the application reports readiness. A non-null environment value replaces the URI
    // even if AppConfig supplied one, while null keeps the current value.
    String originalUri = JsonConfigReader.getInstance().getEnvironment(config.fallbackSetting);
    if (originalUri != null) {
      this.originalUri = originalUri.split("\\?")[0];
      Log.d(tag, "onApplicationReady, originalUri: " + this.originalUri);
    }
  }

  @Override
  public synchronized void onConfigChanged(String section, String path, String value) {
    // FIXME section and path aren't checked here
    this.originalUri = (value == null || value.isEmpty()) ? null : value;
    Log.d(tag, "onSet, originalUri: " + this.originalUri);
  }

  public synchronized String getMarker() {
    return marker;
  }

  public synchronized String getOriginalUri() {
    return originalUri;
  }

  public boolean isFollowRedirects() {
    return followRedirects;
  }

  /**
   * Bundles the setting paths. The two-argument form leaves the fallback null, which skips both
   * the environment lookup and the readiness listener.
   */
  public static class Keys {
    final AppSetting markerSetting;
    final AppSetting uriSetting;
    final EnvironmentKey fallbackSetting;

    public Keys(AppSetting markerSetting, AppSetting uriSetting) {
      this(markerSetting, uriSetting, null);
    }

    public Keys(AppSetting markerSetting, AppSetting uriSetting, EnvironmentKey fallback) {
      this.markerSetting = markerSetting;
      this.uriSetting = uriSetting;
      this.fallbackSetting = fallback;
    }
  }
}
