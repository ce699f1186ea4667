package com.zenlarix.android.tv.cview.bridge.handlers;

import com.zenlarix.android.tv.cview.bridge.WebServer;

/**
 * Common behavior for all native handlers.
 */
public abstract class NativeHandlerBase implements JsonAction {
  /**
   * When false, accepts() admits every request regardless of origin.
   */
  private final boolean applyCommonCheck;

  /**
   * Construct a handler with the common request check applied.
   *
   * This is the normal configuration.
   */
  NativeHandlerBase() {
    this(true);
  }

  /**
   * Construct a handler.
   *
   * @param applyCommonCheck
   *          pass false to accept requests without the common request check.
   */
  NativeHandlerBase(boolean applyCommonCheck) {
    this.applyCommonCheck = applyCommonCheck;
  }

  /**
   * By default only requests that WebServer classifies as local are accepted.
   */
  @Override
  public boolean accepts(fi.iki.elonen.NanoHTTPD.IHTTPSession request) {
    if (applyCommonCheck) {
      return WebServer.isLocalRequest(request);
    } else {
      return true;
    }
  }
}
