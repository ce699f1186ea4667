/*
 * Holds the metrics of one playback session and turns them into two text forms: a '+'-separated
 * line from toEncodedString and a labelled multi-line summary from toString. Numeric metrics use
 * -1 to mean unknown and most text fields use 'N/A'; the no-arg constructor sets these defaults.
 * Per-layer durations are held as a list of LayerDuration and flattened by formatLayerTimes, which
 * toEncodedString relies on. The uuid, set only through setUuid, decides whether the encoded line
 * gains a trailing field.
 */
package tv.zenmetor.analytics.model;

import java.util.List;

import tv.zenmetor.analytics.network.SessionHelper;

public class PlaybackReport {

  // Constants
  private final int unknownValue = -1;
  /**
   * Each constant carries a numeric code. The no-arg constructor defaults statusCode to
   * BPUnspecifiedError (3005), so a report stays unspecified until a caller sets another status.
   */
  public enum ErrorCode {
    BPSessionEndsNormally(200), // session ends normally
    BPFormatNotSupportedError(3001), // format not supported
    BPDecodingError(3002),               // decoding error
    BPNetworkingError(3003),             // networking error
    BPAccessRightError(3004),         // access rights error
    BPUnspecifiedError(3005);

    private int code;
    ErrorCode(int c) {
      code = c;
    }
    public int getCode() {
      return code;
    }

    /**
     * Returns the code as decimal text, so BPDecodingError gives "3002".
     */
    public String getCodeText() {
      return "" + code;
    }
  }

  /**
   * Each device type keeps an integer code, smartphone 0 and tablet 1. The report itself stores
   * the device type as free text in deviceType, not as this enum.
   */
  public enum DeviceType {
    smartphone(0), tablet(1);

    private int code;
    DeviceType(int c) {
      code = c;
    }
  }
  // Attributes
  private String sessionId;
  private ErrorCode statusCode;
  private boolean sessionStarted;
  private long sessionStartTime;
  private int redirectionTime;  // ms
  private int startupTime;            // ms
  private String playbackType;

  // Playback progress
  private int completion; // tenths of a percent
  private int durationPlayed; // seconds

  // Stall info
  private int stallCount;
  private int maxStallDuration; // ms
  private int stallDuration;    // ms

  // Rebufferings
  private int rebufferCount;   // # of rebufferings
  private int maxRebufferTime; // ms
  private int totalRebufferTime; // ms

  // Download statistics
  private String contentUrl;
  private String redirectUrl;
  private String uuid;
  /**
   * Kept as a long, unlike the int counters, and widened to double by getSessionDuration. The
   * encoded line writes it with Long.toString.
   */
  private long sessionDuration;
  private int maxBitrate; // kbps
  private int minBitrate; // kbps
  private int averageBitrate; // kbps
  private int layerSwitchCount;
  /**
   * May be null, since the no-arg constructor sets it to null. toString reports null as N/A, but
   * formatLayerTimes cannot iterate over it.
   */
  private List<LayerDuration> layerTimes;

  // Device information
  private String playerName;
  private String playerVersion;
  private String osName;
  private String osVersion;
  private String deviceType;

  /**
   * Starts every numeric metric at -1 and most text fields at 'N/A'. The exceptions are contentUrl
   * and redirectUrl, which start empty, and layerTimes, which starts null. The uuid stays null, so
   * toEncodedString uses its shorter form until setUuid is called.
   */
  public PlaybackReport() {
    setSessionId("N/A");
    setStatusCode(ErrorCode.BPUnspecifiedError);
    setRedirectionTime(unknownValue);
    setStartupTime(unknownValue);
    setPlaybackType("N/A");
    setCompletion(unknownValue);
    setDurationPlayed(unknownValue);
    setSessionDuration(unknownValue);
    setStallCount(unknownValue);
    setMaxStallDuration(unknownValue);
    setStallDuration(unknownValue);
    setRebufferCount(unknownValue);
    setMaxRebufferTime(unknownValue);
    setTotalRebufferTime(unknownValue);
    setContentUrl("");
    setRedirectUrl("");
    setMaxBitrate(unknownValue);
    setMinBitrate(unknownValue);
    setAverageBitrate(unknownValue);
    setLayerSwitchCount(unknownValue);
    setLayerTimes(null);
    setSessionStartTime(unknownValue);
    setPlayerName("N/A");
    setPlayerVersion("N/A");
    setOsName("N/A");
    setOsVersion("N/A");
    setDeviceType("N/A");
  }

  /**
   * Takes every field except uuid and sessionStarted by position, and stores each value as given
   * with no range check and no null replacement. Many neighbouring parameters share a type, so the
   * argument order must match the parameter list exactly.
   */
  public PlaybackReport(String sessionId,
                        ErrorCode statusCode,
                        int redirectionTime,
                        int startupTime,
                        String playbackType,
                        int completion,
                        int durationPlayed,
                        long sessionDuration,
                        int stallCount,
                        int maxStallDuration,
                        int stallDuration,
                        int rebufferCount,
                        int maxRebufferTime,
                        int totalRebufferTime,
                        String contentUrl,
                        String redirectUrl,
                        int maxBitrate,
                        int minBitrate,
                        int averageBitrate,
                        int layerSwitchCount,
                        List<LayerDuration> layerTimes,
                        long sessionStartTime,
                        String playerName,
                        String playerVersion,
                        String osName,
                        String osVersion,
                        String deviceType) {
    setSessionId(sessionId);
    setStatusCode(statusCode);
    setRedirectionTime(redirectionTime);
    setStartupTime(startupTime);
    setPlaybackType(playbackType);
    setCompletion(completion);
    setDurationPlayed(durationPlayed);
    setSessionDuration(sessionDuration);
    setStallCount(stallCount);
    setMaxStallDuration(maxStallDuration);
    setStallDuration(stallDuration);
    setRebufferCount(rebufferCount);
    setMaxRebufferTime(maxRebufferTime);
    setTotalRebufferTime(totalRebufferTime);
    setContentUrl(contentUrl);
    setRedirectUrl(redirectUrl);
    setMaxBitrate(maxBitrate);
    setMinBitrate(minBitrate);
    setAverageBitrate(averageBitrate);
    setLayerSwitchCount(layerSwitchCount);
    setLayerTimes(layerTimes);
    setSessionStartTime(sessionStartTime);
    setPlayerName(playerName);
    setPlayerVersion(playerVersion);
    setOsName(osName);
    setOsVersion(osVersion);
    setDeviceType(deviceType);
  }

  /**
   * Returns the long session duration widened to double; -1 still means unknown.
   */
  public double getSessionDuration() {
    return sessionDuration;
  }

  /**
   * Joins each layer as bitrate:duration with commas, in list order. Layers (500, 3500.0) and
   * (1200, 2000.0) give "500:3500.0,1200:2000.0", and an empty list gives an empty string. Throws
   * NullPointerException when layerTimes is null, as after the no-arg constructor, so a list must
   * be set before encoding.
   */
  public String formatLayerTimes() {
    String str = "";
    for(LayerDuration layer: layerTimes) {
      // A comma goes before every entry but the first; the first is detected because the string is
      // still empty.
      if(!str.isEmpty()) {
        str += ",";
      }
      str += Integer.toString(layer.getBitrate());
      str += ":";
      // The duration is a float in ms, so it prints with a decimal part, such as 3500.0.
      str += layer.getDuration();
    }
    return str;
  }

  /**
   * Builds one line of fields separated by '+', in a fixed positional order. Both branches write
   * the same 22 fields, ending with the flattened layer times; a non-null uuid is appended as a
   * 23rd field. Player, OS and device text and the uuid pass through SessionHelper.urlEncode,
   * while numbers, playbackType and the layer list are appended as they are. Session id, status
   * code, both URLs and the session start time are not written.
   */
  public String toEncodedString() {
    String str = "";
    if (uuid == null) {
      // Unknown values go out as -1, so a report with no redirection time starts with "-1+".
      str += Integer.toString(redirectionTime);
      str += "+";
      str += SessionHelper.getInstance().urlEncode(playerName);
      str += "+";
      str += SessionHelper.getInstance().urlEncode(playerVersion);
      str += "+";
      str += SessionHelper.getInstance().urlEncode(osName);
      str += "+";
      str += SessionHelper.getInstance().urlEncode(osVersion);
      str += "+";
      str += SessionHelper.getInstance().urlEncode(deviceType);
      str += "+";
      str += Integer.toString(startupTime);
      str += "+";
      str += Integer.toString(completion);
      str += "+";
      str += Integer.toString(durationPlayed);
      str += "+";
      str += playbackType;
      str += "+";
      str += Integer.toString(stallCount);
      str += "+";
      str += Integer.toString(maxStallDuration);
      str += "+";
      str += Integer.toString(stallDuration);
      str += "+";
      str += Integer.toString(rebufferCount);
      str += "+";
      str += Integer.toString(maxRebufferTime);
      str += "+";
      str += Integer.toString(totalRebufferTime);
      str += "+";
      str += Integer.toString(maxBitrate);
      str += "+";
      str += Integer.toString(minBitrate);
      str += "+";
      str += Integer.toString(averageBitrate);
      str += "+";
      str += Integer.toString(layerSwitchCount);
      str += "+";
      str += Long.toString(sessionDuration);
      str += "+";
      // Calls formatLayerTimes, so a null layerTimes fails here with NullPointerException.
      str += formatLayerTimes();
    } else {
      // Repeats the sequence of the branch above. Any change to field order must be made in both
      // branches to keep the two forms aligned.
      str += Integer.toString(redirectionTime);
      str += "+";
      str += SessionHelper.getInstance().urlEncode(playerName);
      str += "+";
      str += SessionHelper.getInstance().urlEncode(playerVersion);
      str += "+";
      str += SessionHelper.getInstance().urlEncode(osName);
      str += "+";
      str += SessionHelper.getInstance().urlEncode(osVersion);
      str += "+";
      str += SessionHelper.getInstance().urlEncode(deviceType);
      str += "+";
      str += Integer.toString(startupTime);
      str += "+";
      str += Integer.toString(completion);
      str += "+";
      str += Integer.toString(durationPlayed);
      str += "+";
      str += playbackType;
      str += "+";
      str += Integer.toString(stallCount);
      str += "+";
      str += Integer.toString(maxStallDuration);
      str += "+";
      str += Integer.toString(stallDuration);
      str += "+";
      str += Integer.toString(rebufferCount);
      str += "+";
      str += Integer.toString(maxRebufferTime);
      str += "+";
      str += Integer.toString(totalRebufferTime);
      str += "+";
      str += Integer.toString(maxBitrate);
      str += "+";
      str += Integer.toString(minBitrate);
      str += "+";
      str += Integer.toString(averageBitrate);
      str += "+";
      str += Integer.toString(layerSwitchCount);
      str += "+";
      str += Long.toString(sessionDuration);
      str += "+";
      str += formatLayerTimes();
      str += "+";
      // The uuid goes last, after the layer list, so the two forms differ only by this trailing
      // field.
      str += SessionHelper.getInstance().urlEncode(uuid);
    }
    return str;
  }
  // Setters and getters
  public String getSessionId() {
    return sessionId;
  }

  /**
   * Stores the list reference itself, so later changes to the caller's list show up in the report
   * and in both string forms.
   */
  public void setLayerTimes(List<LayerDuration> times) {
    layerTimes = times;
  }
  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public void setStatusCode(ErrorCode statusCode) {
    this.statusCode = statusCode;
  }

  public void setStartupTime(int startupTime) {
    this.startupTime = startupTime;
  }

  public void setSessionStartTime(long sessionStartTime) { this.sessionStartTime = sessionStartTime; }

  public ErrorCode getStatusCode() {
    return this.statusCode;
  }

  public void setPlaybackType(String playbackType) {
    this.playbackType = playbackType;
  }

  public void setCompletion(int completion) {
    this.completion = completion;
  }

  public void setSessionDuration(long sessionDuration) {
    this.sessionDuration = sessionDuration;
  }

  public int getStartupTime() {
    return this.startupTime;
  }

  public void setRedirectUrl(String redirectUrl) {
    this.redirectUrl = redirectUrl;
  }

  public void setDurationPlayed(int durationPlayed) {
    this.durationPlayed = durationPlayed;
  }

  public String getPlaybackType() {
    return this.playbackType;
  }

  public void setContentUrl(String contentUrl) {
    this.contentUrl = contentUrl;
  }

  public void setMaxStallDuration(int maxStallDuration) {
    this.maxStallDuration = maxStallDuration;
  }

  /**
   * Returns completion in tenths of a percent widened to double, not in percent, so 875 returns
   * 875.0.
   */
  public double getCompletion() {
    return this.completion;
  }

  /**
   * The only way to set uuid. Once it is non-null, toEncodedString switches to the form with the
   * trailing uuid field, and toString adds a UUID line.
   */
  public void setUuid(String u) {
    uuid = u;
  }

  public void setRebufferCount(int rebufferCount) {
    this.rebufferCount = rebufferCount;
  }

  public double getDurationPlayed() {
    return durationPlayed;
  }

  public void setPlayerName(String playerName) {
    this.playerName = playerName;
  }

  public void setStallCount(int stallCount) {
    this.stallCount = stallCount;
  }

  public int getMaxStallDuration() {
    return maxStallDuration;
  }

  public void setPlayerVersion(String playerVersion) {
    this.playerVersion = playerVersion;
  }

  public void setStallDuration(int stallDuration) {
    this.stallDuration = stallDuration;
  }

  public int getRebufferCount() {
    return rebufferCount;
  }

  public void setOsName(String osName) {
    this.osName = osName;
  }

  public void setMaxRebufferTime(int maxRebufferTime) {
    this.maxRebufferTime = maxRebufferTime;
  }

  public int getStallCount() {
    return stallCount;
  }

  public void setOsVersion(String osVersion) {
    this.osVersion = osVersion;
  }

  public void setTotalRebufferTime(int totalRebufferTime) {
    this.totalRebufferTime = totalRebufferTime;
  }

  public int getStallDuration() {
    return stallDuration;
  }

  public void setDeviceType(String deviceType) {
    this.deviceType = deviceType;
  }

  public void setMaxBitrate(int maxBitrate) {
    this.maxBitrate = maxBitrate;
  }

  public int getMaxRebufferTime() {
    return maxRebufferTime;
  }

  public void setMinBitrate(int minBitrate) {
    this.minBitrate = minBitrate;
  }

  public int getTotalRebufferTime() {
    return totalRebufferTime;
  }

  public void setAverageBitrate(int averageBitrate) {
    this.averageBitrate = averageBitrate;
  }

  public String getRedirectUrl() {
    return redirectUrl;
  }

  public void setRedirectionTime(int redirectionTime) {
    this.redirectionTime = redirectionTime;
  }

  public String getContentUrl() {
    return contentUrl;
  }

  public void setLayerSwitchCount(int layerSwitchCount) {
    this.layerSwitchCount = layerSwitchCount;
  }

  public double getMaxBitrate() {
    return maxBitrate;
  }

  public int getMinBitrate() {
    return minBitrate;
  }

  public int getAverageBitrate() {
    return averageBitrate;
  }

  public double getRedirectionTime() {
    return redirectionTime;
  }

  public String getUuid() {
    return uuid;
  }

  public int getLayerSwitchCount() {
    return layerSwitchCount;
  }
  /**
   * Returns the stored list reference, which is null until a list is set.
   */
  public List<LayerDuration> getLayerTimes() {
    return layerTimes;
  }
  public String getPlayerName() {
    return playerName;
  }
  public String getPlayerVersion() {
    return playerVersion;
  }
  public String getOsName() {
    return osName;
  }
  public String getOsVersion() {
    return osVersion;
  }
  public String getDeviceType() {
    return deviceType;
  }

  // String conversion
  @Override
  public String toString() {
    // Builds a labelled multi-line summary, giving each metric with its unit, or 'N/A' when a
    // number is -1 or a text is null. Text fields that hold the 'N/A' placeholder print that text
    // unchanged.
    String str = "Session metrics: \n";
    if(sessionId==null) {
      str += "session id: N/A \n";
    }
    else {
      str += "session id: " + sessionId + "\n";
    }

    str += "status code: " + statusCode + "\n";
    str += "player name: " + playerName + "\n";
    str += "is session started: " + sessionStarted + "\n";
    if(playerVersion==null){
      str += " player version : N/A \n";
    }else {
      str += "player version: " + playerVersion + "\n";
    }

    str += "os name: " + osName + "\n";
    str += "os version: " + osVersion + "\n";
    if(deviceType==null){
      str += "device type: N/A \n";
    }else {
      str += "device type: " + deviceType + "\n";
    }
    // The UUID line is left out entirely when no uuid was set.
    if(uuid!=null) str += "UUID: " + uuid + "\n";


    // Only exactly -1 maps to N/A. Any other value, including other negatives, is printed with its
    // unit.
    if(startupTime==-1) {
      str += "startup time: N/A \n";
    }
    else {
      str += "startup time: " + startupTime + "ms \n";
    }

    if(redirectionTime==-1) {
      str += "redirection time: N/A \n";
    }
    else {
      str += "redirection time: " + redirectionTime + "ms \n";
    }
    if(playbackType==null) {
      str += "playback type: N/A \n";
    }
    else {
      str += "playback type: " + playbackType + "\n";
    }
    if(completion==-1) {
      str += "completion: N/A \n";
    }
    else {
      // Converts tenths of a percent to a percent, so 875 prints as 87.5%.
      str += "completion: " + completion/10f + "% \n";
    }

    if(durationPlayed==-1) {
      str += "duration played: N/A \n";
    }
    else {
      str += "duration played: " + durationPlayed + "secs \n";
    }

    if(sessionDuration==-1) {
      str += "session duration: N/A \n";
    }
    else {
      str += "session duration: " + sessionDuration + "secs \n";
    }

    if(stallCount==-1) {
      str += "number of stalls: N/A \n";
    }
    else {
      str += "number of stalls: " + stallCount + "\n";
    }

    if(maxStallDuration==-1) {
      str += "max stall duration: N/A \n";
    }
    else {
      str += "max stall duration: " + maxStallDuration + "ms \n";
    }

    if(stallDuration==-1) {
      str += "stall duration: N/A \n";
    }
    else {
      str += "stall duration: " + stallDuration + "ms \n";
    }

    if(rebufferCount==-1) {
      str += "number of rebuffering: N/A \n";
    }
    else {
      str += "number of rebuffering: " + rebufferCount + "\n";
    }

    if(maxRebufferTime==-1) {
      str += "max rebuffering time (trick): N/A \n";
    }
    else {
      str += "max rebuffering time: " + maxRebufferTime + "ms \n";
    }

    if(totalRebufferTime==-1) {
      str += "total rebuffering time (trick): N/A \n";
    }
    else {
      str += "total rebuffering time: " + totalRebufferTime + "ms \n";
    }

    // contentUrl and redirectUrl default to empty strings, not null, so a default report prints an
    // empty URL rather than N/A.
    if(contentUrl==null) {
      str += "content URL: N/A \n";
    }
    else {
      str += "content URL: " + contentUrl + "\n";
    }

    if(redirectUrl==null) {
      str += "redirect URL: N/A \n";
    }
    else {
      str += "redirect URL: " + redirectUrl + "\n";
    }

    if(maxBitrate==-1) {
      str += "max bitrate: N/A \n";
    }
    else {
      str += "max bitrate: " + maxBitrate + "kbps \n";
    }

    if(minBitrate==-1) {
      str += "min bitrate: N/A \n";
    }
    else {
      str += "min bitrate: " + minBitrate + "kbps \n";
    }

    if(averageBitrate==-1) {
      str += "average bitrate: N/A \n";
    }
    else {
      str += "average bitrate: " + averageBitrate + "kbps \n";
    }

    if(layerSwitchCount==-1) {
      str += "number of layers switch: N/A \n";
    }
    else {
      str += "number of layers switch: " + layerSwitchCount + " \n";
    }

    // A null list prints N/A, and an empty list prints the label with no entries after it.
    if(layerTimes==null) {
      str += "time per layer: N/A";
    }
    else {
      str += "time per layer: ";
      for(int i=0; i<layerTimes.size(); i++) {
        // Each layer gets its own line, with its ms duration converted to seconds, so 3500.0
        // prints as 3.5secs.
        str += "\n layer " + layerTimes.get(i).getBitrate() + "kbps: " + layerTimes.get(i).getDuration()/1000f + "secs";
      }
    }

    return str;
  }
}
