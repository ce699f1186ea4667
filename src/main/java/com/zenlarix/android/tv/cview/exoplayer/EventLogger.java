/*
 * Writes a line to the Android log for each callback of the interfaces it implements, using the
 * private static helpers to turn raw codes and sentinel values into readable text. The load
 * callbacks share one layout built from the load event info and the media load data. The
 * completed-load callback adds a bitrate derived from the byte count and the media time span. The
 * only state is the shared TIME_FORMAT and the trackSelector set through setTrackSelector, which
 * the tracks-changed callback only checks for null.
 */
package com.zenlarix.android.tv.cview.exoplayer;

import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.ag;
import com.google.android.exoplayer2.h.n;
import com.google.android.exoplayer2.h.o;
import com.google.android.exoplayer2.h.v;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.w;
import com.google.android.exoplayer2.y;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * This class listens to playback events performed by ExoPlayer.
 */
class EventLogger
        implements y.b_2, com.google.android.exoplayer2.d.c_2, o,
        com.google.android.exoplayer2.m.h, com.google.android.exoplayer2.k.d_2.a_2 {

  private static final String TAG = PlaybackRestarter.class.toString() + ".logger";

  /**
   * Built once and shared by all instances. The US locale fixes the '.' separator, and the format
   * always shows two fraction digits with no grouping, so 3600000 ms prints as 3600.00 rather than
   * 3,600.00.
   */
  private static final NumberFormat TIME_FORMAT;
  static {
    TIME_FORMAT = NumberFormat.getInstance(Locale.US);
    TIME_FORMAT.setMinimumFractionDigits(2);
    TIME_FORMAT.setMaximumFractionDigits(2);
    TIME_FORMAT.setGroupingUsed(false);
  }

  private com.google.android.exoplayer2.j.e trackSelector;


  /**
   * A null format gives an empty string, so callers can concatenate the result without a check.
   * Track types other than video and audio get only bitrate and codec. Audio gets its sampling
   * field only when it is not -1. A non-empty result is wrapped in parentheses.
   */
  private static String describeFormat(int trackType, com.google.android.exoplayer2.n format) {
    if (format == null) {
      return "";
    }
    String result = "bitrate: " + format.b + " codec: " + format.c;
    // 2 = video track, 1 = audio track, -1 = no value
    if (trackType == 2) {
      result += " " + format.k + "x" + format.l + " framerate: " + format.m;
    }
    else if (trackType == 1 && format.t != -1) {
      result += " audioSampling: " + format.t;
    }
    return  "(" + result + ")";
  }

  /**
   * Milliseconds are divided by 1000 before formatting, so 2500 gives 2.50.
   */
  private static String formatTime(long timeMs) {
    // -9223372036854775807L marks an unset time
    if (timeMs == -9223372036854775807L)
      return "?";
    else
      return TIME_FORMAT.format(timeMs / 1000.0f);
  }

  private static String describeSelectionData(Object selectionData) {
    if (selectionData == null)
      return "";
    return "selection data: " + selectionData;
  }

  /**
   * The value stays in raw milliseconds after its label. For the unset sentinel the result is
   * empty, but the caller's separating spaces still appear, so a missing time leaves a double
   * space in the line.
   */
  private static String formatNamedTime(String name, long valueMs) {
    if (valueMs == -9223372036854775807L)
      return "";
    return name + " " + valueMs;
  }

  /**
   * Only codes 1 to 4 have names; 0, negative codes and anything above 4 fall through to UNKNOWN.
   */
  private static String describeReason(int trackSelectionReason) {
    switch (trackSelectionReason) {
      case 3:
      return "reason: ADAPTIVE";
      case 1:
        return "reason: INITIAL";
      case 2:
        return "reason: MANUAL";
      case 4:
        return "reason: TRICK_PLAY";
      default:
        return "reason: UNKNOWN";
    }
  }

  /**
   * Only codes 1 to 5 are named; every other value, including 0, is reported as UNKNOWN or CUSTOM,
   * always inside parentheses.
   */
  private static String describeDataType(int dataType) {
    String result;
    switch (dataType) {

      case 3:
        result = "DRM";
        break;
      case 4:
        result = "MANIFEST";
        break;
      case 2:
        result = "MEDIA_INIT";
        break;
      case 1:
        result = "MEDIA";
        break;
      case 5:
        result = "TIME_SYNC";
        break;
      default:
        result = "UNKNOWN or CUSTOM";
        break;
    }
    return "(" + result + ")";
  }

  /**
   * Code 0 and any unlisted code produce the same text, so the log cannot tell them apart.
   */
  private static String describeTrackType(int trackType) {

    switch (trackType) {
      case 1:
        return "type " + "AUDIO";
      case 0:
        return "type " + "UNKNOWN, DEFAULT or CUSTOM";
      case 3:
        return "type " + "TEXT";
      case 2:
        return "type " + "VIDEO";
      case 4:
        return "type " + "METADATA";
      default:
        return "type " + "UNKNOWN, DEFAULT or CUSTOM";
    }
  }

  @Override
  public void a() {
    Log.d(TAG, "onSeekProcessed");
  }

  @Override
  public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    Log.d(TAG, "onVideoSizeChanged(): " + width + "x" + height);
  }

  @Override
  public void a(int numFrames, long elapsedMs) {
    Log.d(TAG, "onDroppedFrames(): count: " + numFrames + ", elapsedMs: " + elapsedMs);
  }

  @Override
  public void a(int windowIndex, n.a_2 mediaPeriodId) {
    Log.d(TAG, "onMediaPeriodCreated()");
  }

  @Override
  public void a(int windowIndex, n.a_2 mediaPeriodId, o.b_2 loadEventInfo, o.c_2 mediaLoadData) {
    // When the data spec is missing, only an error line is written and none of the load details
    // are read. Otherwise the track type code is also passed to describeFormat, so the format
    // details shown depend on it.
    if (loadEventInfo.a == null) {
      Log.e(TAG, "onLoadStarted(): dataSpec is null");
    }
    else {
      Log.d(TAG, "onLoadStarted(): uri: " + loadEventInfo.a.a + " "
              + describeDataType(mediaLoadData.a) + " "
              + describeTrackType(mediaLoadData.b) + " "
              + describeFormat(mediaLoadData.b, mediaLoadData.c) + " "
              + formatNamedTime("mediaStartTimeMs", mediaLoadData.f) + " "
              + formatNamedTime("mediaEndTimeMs", mediaLoadData.g) + " elapsedRealtimeMs: " + loadEventInfo.b);
    }
  }

  /**
   * Same layout as the load-started line, plus load duration, byte count, the error's toString and
   * the cancel flag. It is logged at debug level even though it reports an error.
   */
  @Override
  public void a(int windowIndex, n.a_2 mediaPeriodId, o.b_2 loadEventInfo, o.c_2 mediaLoadData,
                IOException error, boolean wasCanceled) {
    if (loadEventInfo.a == null) {
      Log.e(TAG, "onLoadError(): dataSpec is null");
    }
    else {
      Log.d(TAG, "onLoadError(): uri: " + loadEventInfo.a.a + " "
              + describeDataType(mediaLoadData.a) + " "
              + describeTrackType(mediaLoadData.b) + " "
              + describeFormat(mediaLoadData.b, mediaLoadData.c) + " "
              + formatNamedTime("mediaStartTimeMs", mediaLoadData.f) + " "
              + formatNamedTime("mediaEndTimeMs", mediaLoadData.g) + " elapsedRealtimeMs: " + loadEventInfo.b
              + " loadDurationMs: " + loadEventInfo.c + " bytesLoaded: " + loadEventInfo.d
              + " error: " + error.toString()
              + " wasCanceled: " + wasCanceled);
    }
  }

  @Override
  public void a(int windowIndex, n.a_2 mediaPeriodId, o.c_2 mediaLoadData) {
    Log.d(TAG, "onUpstreamDiscarded(): " + describeTrackType(mediaLoadData.b) + " "
            + formatNamedTime("mediaStartTimeMs", mediaLoadData.f) + " "
            + formatNamedTime("mediaEndTimeMs", mediaLoadData.g));
  }

  @Override
  public void a(Surface surface) {
    Log.d(TAG, "onRenderedFirstFrame()");
  }

  /**
   * One window object and one period object are allocated, and timeline.a refills them for each
   * index. Each period adds its formatted time and a space, and each window adds a parenthesised
   * group. An empty timeline logs "periods: [] windows: []", and the manifest and reason are not
   * logged.
   */
  @Override
  public void a(ag timeline, Object manifest, int reason) {

    int periodCount = timeline.c();
    int windowCount = timeline.b();
    ag.b_2 window = new ag.b_2();
    ag.a_2 period = new ag.a_2();

    StringBuilder sb = new StringBuilder("onTimelineChanged() periods: [");
    for (int periodIndex = 0; periodIndex < periodCount; periodIndex++) {
      timeline.a(periodIndex, period);
      sb.append(formatTime(period.a()) + " ");
    }
    sb.append("] windows: [");

    for (int windowIndex = 0; windowIndex < windowCount; windowIndex++) {
      timeline.a(windowIndex, window);
      sb.append("(duration: " + formatTime(window.c())
              + ", seekable: " + window.d
              + ", dynamic: " + window.e + ")");
    }
    sb.append("]");

    Log.d(TAG, sb.toString());
  }

  @Override
  public void a(com.google.android.exoplayer2.c.d_2 decoderCounters) {
    Log.d(TAG, "onVideoEnabled()");
  }

  /**
   * Both null checks log an error and return; when neither is null, the method returns without
   * logging anything.
   */
  @Override
  public void a(v trackGroups, com.google.android.exoplayer2.j.g trackSelections) {
    if (trackSelector == null) {
      Log.e(TAG, "onTracksChanged: track selector is null, skipping...");
      return;
    }
    com.google.android.exoplayer2.j.e.a_2 mappedTrackInfo = trackSelector.c();
    if (mappedTrackInfo == null) {
      Log.e(TAG, "onTracksChanged: MappedTrackInfo instance is null, skipping...");
      return;
    }
    // Do nothing.
  }

  @Override
  public void a(h_2 e) {
    // Logs only the message of the exception's cause, not the exception itself.
    Log.e(TAG, "onPlayerError(): " + e.getCause().getMessage());
  }

  /**
   * Until this is called, the tracks-changed callback logs an error and returns early.
   */
  public void setTrackSelector(com.google.android.exoplayer2.j.c_2 trackSelector) {
    this.trackSelector = trackSelector;
  }

    @Override
  public void a(com.google.android.exoplayer2.n format) {
    Log.d(TAG, "onVideoInputFormatChanged(): format: " + ((format == null) ? "null" : format.toString()));

  }

  @Override
  public void a(w playbackParameters) {
    // String.format uses the default locale here, unlike TIME_FORMAT, so the decimal separator can
    // differ between devices; speed and pitch print with two decimals.
    Log.d(TAG, "playbackParameters "
                    + String.format("[speed=%.2f, pitch=%.2f]",
            playbackParameters.b, playbackParameters.c));
  }

  @Override
  public void a(Exception e) {
    Log.e(TAG, "onDrmSessionManagerError: " + e.getMessage());
  }

  @Override
  public void a(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    Log.d(TAG, "onVideoDecoderInitialized(): decoderName: " + decoderName + ", initializedTimestampMs: " + initializedTimestampMs + ", initializationDurationMs: " + initializationDurationMs);
  }

  @Override
  public void a(boolean isLoading) {
    Log.d(TAG, "onLoadingChanged: isLoading: " + isLoading);
  }

  @Override
  public void a(boolean playWhenReady, int playbackState) {

    // The raw state code is logged first, then its name. Only codes 1 to 4 are known; any other
    // code goes to the error log.
    Log.d(TAG, "onPlayerStateChanged(): playWhenReady: " + playWhenReady + ", playbackState: " + playbackState);
    switch (playbackState) {
      case 4:
        Log.d(TAG, "onPlayerStateChanged(): STATE_ENDED");
        break;
      case 3:
        Log.d(TAG, "onPlayerStateChanged(): STATE_READY");
        break;
      case 1:
        Log.d(TAG, "onPlayerStateChanged(): STATE_IDLE");
        break;
      case 2:
        Log.d(TAG, "onPlayerStateChanged((): STATE_BUFFERING");
        break;
      default:
        Log.e(TAG,  "onPlayerStateChanged(): unexpected playback state: " + playbackState);
        break;
    }
  }

  @Override
  public void b(int reason) {
    Log.d(TAG, "onPositionDiscontinuity: " + reason);
  }

  @Override
  public void b(int elapsedMs, long bytes, long bitrate) {
    Log.d(TAG, "onBandwidthSample(): estimated bitrate: " + bitrate);
  }

  @Override
  public void b(int windowIndex, n.a_2 mediaPeriodId) {
    Log.d(TAG, "onMediaPeriodReleased()");
  }

  @Override
  public void b(int windowIndex, n.a_2 mediaPeriodId, o.b_2 loadEventInfo, o.c_2 mediaLoadData) {
    // Bits per second over the chunk's media span, not over its download time: 8 times the bytes
    // loaded, divided by (end minus start) converted to seconds. For example, 250000 bytes
    // spanning 0 to 2000 ms gives 8*250000/2.0 = 1000000. The value is computed before the null
    // check, whether or not the line is then logged.
    long bitRate = Math.round(8l * loadEventInfo.d / ((mediaLoadData.g - mediaLoadData.f) / 1000.0));
    if (loadEventInfo.a == null) {
      Log.e(TAG, "onLoadCompleted(): dataSpec is null");
    }
    else {
      Log.d(TAG, "onLoadCompleted(): uri: " + loadEventInfo.a.a + " "
              + describeDataType(mediaLoadData.a) + " "
              + describeTrackType(mediaLoadData.b) + " "
              + describeFormat(mediaLoadData.b, mediaLoadData.c) + " "
              + formatNamedTime("mediaStartTimeMs", mediaLoadData.f) + " "
              + formatNamedTime("mediaEndTimeMs", mediaLoadData.g) + " elapsedRealtimeMs: " + loadEventInfo.b
              + " loadDurationMs: " + loadEventInfo.c + " bytesLoaded: " + loadEventInfo.d
              + " realBitrate: " + bitRate
      );

    }
  }

  @Override
  public void b(int windowIndex, n.a_2 mediaPeriodId, o.c_2 mediaLoadData) {
    // Unlike the load lines, this one adds the selection reason and the selection data. The time
    // labels already end with a colon, so the start reads like "start time(ms): 0".
    Log.d(TAG, "onDownstreamFormatChanged(): " + describeTrackType(mediaLoadData.b) + " "
            + describeFormat(mediaLoadData.b, mediaLoadData.c) + " "
            + describeReason(mediaLoadData.d) + " "
            + describeSelectionData(mediaLoadData.e) + " "
            + formatNamedTime("start time(ms):", mediaLoadData.f) + " "
            + formatNamedTime("end time(ms): ", mediaLoadData.g));

  }

  @Override
  public void b(com.google.android.exoplayer2.c.d_2 decoderCounters) {
    Log.d(TAG, "onVideoDisabled()");
  }

  @Override
  public void b(boolean shuffleModeEnabled) {
    Log.d(TAG, "onShuffleModeEnabledChanged: " + shuffleModeEnabled);
  }

  @Override
  public void b_(int repeatMode) {
    Log.d(TAG, "onPRepeatModeChanged(): repeatMode: " + repeatMode);
  }

  @Override
  public void c(int windowIndex, n.a_2 mediaPeriodId) {
    Log.d(TAG, "onReadingStarted()");

  }

  @Override
  public void c(int windowIndex, n.a_2 mediaPeriodId, o.b_2 loadEventInfo, o.c_2 mediaLoadData) {
    if (loadEventInfo.a == null) {
      Log.e(TAG, "onLoadCanceled(): dataSpec is null");
    }
    else {
      Log.d(TAG, "onLoadCanceled(): uri: " + loadEventInfo.a.a + " "
              + describeDataType(mediaLoadData.a) + " "
              + describeTrackType(mediaLoadData.b) + " "
              + describeFormat(mediaLoadData.b, mediaLoadData.c) + " "
              + formatNamedTime("mediaStartTimeMs", mediaLoadData.f) + " "
              + formatNamedTime("mediaEndTimeMs", mediaLoadData.g) + " elapsedRealtimeMs: " + loadEventInfo.b
              + " loadDurationMs: " + loadEventInfo.c + " bytesLoaded: " + loadEventInfo.d);
    }

  }

  @Override
  public void d() {
    Log.d(TAG, "drmKeysLoaded");
  }

  @Override
  public void e() {
    Log.d(TAG, "drmKeysRestored");
  }

  @Override
  public void f() {
    Log.d(TAG, "drmKeysRemoved");
  }
}
