/*
 * Stream modes, live and rolling buffer, each with a display label.
 */
package com.zenlarix.android.tv.cview.stream.type;

public enum StreamMode {
  LIVE ("Live"),
  ROLLINGBUFFER ("RollingBuffer");

  String label;

  StreamMode(String streamName) {
    this.label = streamName;
  }

  public String getLabel() {
    return label;
  }
}
