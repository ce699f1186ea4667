package com.zenlarix.android.tv.cview.bridge;

/**
 * Base for handlers that check the caller's locality before matching the path; the no-argument
 * constructor makes a handler local-only.
 */
public abstract class IpRestrictedHandler implements HttpHandler {
  private final boolean localOnly;

  public IpRestrictedHandler() {
    this(true);
  }

  /**
   * @param localOnly whether this handler should accept only local requests
   */
  public IpRestrictedHandler(boolean localOnly) {
    this.localOnly = localOnly;
  }

  protected abstract Boolean matchesPath(String uri);

  /**
   * Determines if the request will be served.
   *
   * @param uri path of the request
   * @param local is this a local request?
   * @return true or false
   */
  @Override
  public Boolean accepts(String uri, boolean local) {
    // Remote requests are rejected before matchesPath is called when localOnly is set.
    if (localOnly && !local) {
      return false;
    }
    return matchesPath(uri);
  }
}
