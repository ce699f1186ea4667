/*
 * Stream metadata keys, each tied to the exact string that getKey returns.
 */
package com.zenlarix.android.tv.cview.stream.type;

public enum MetadataKey {
  NPLTV_TYPE("NPLTVType"),
  CDN_TYPE("CDNType"),
  CDN_URL("CDNURL"),
  IS_ROLLING_BUFFER("IsRollingBuffer");

  private final String key;

  MetadataKey(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }
}
