/*
 * Holds a session id, a startup time in ms and a started flag, using 'N/A' and -1 as the unknown
 * defaults from the no-arg constructor. toString prints N/A for a null id or a startup time of -1.
 * The started flag and statusCode are not included in that text.
 */
package tv.zenmetor.analytics.model;

public class SessionMetrics {

  // Attributes
  private final int statusCode = -1;
  private String sessionId;
  private int startupTime;
  private boolean started;

  public SessionMetrics() {
    setSessionId("N/A");
    setStartupTime(-1);
    setStarted(false);
  }

  public SessionMetrics(String sessionId, int startupTime, boolean isStarted) {
    setSessionId(sessionId);
    setStartupTime(startupTime);
    setStarted(isStarted);
  }

  // Setters and getters
  public String getSessionId() {
    return sessionId;
  }
  public void setStartupTime(int startupTime) {
    this.startupTime = startupTime;
  }
  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }
  public void setStarted(boolean started) {
    this.started = started;
  }

  public int getStartupTime() {
    return startupTime;
  }

  // String conversion
  @Override
  public String toString() {
    String str = "Session metrics: \n";
    if(sessionId==null) {
      str += "session id: N/A \n";
    }
    else {
      str += " session id: " + sessionId + "\n";
    }
    // Only exactly -1 maps to N/A; any other value prints followed by " ms".
    if(startupTime==-1) {
      str += " startup time: N/A \n";
    }
    else {
      str += " startup time: " + startupTime + " ms \n";
    }
    return str;
  }
}
