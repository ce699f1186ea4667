/*
 * Records how long playback stayed on one bitrate layer: start and end times, a bitrate, and a
 * duration that is never below zero. Instances order by bitrate through compareTo, so sorting a
 * list puts the lowest bitrate first. copy() rebuilds an instance through the constructor that
 * takes an explicit duration.
 */
package tv.zenmetor.analytics.model;

public class LayerDuration implements Comparable {

  // Attributes
  private int bitrate;
  private float duration; // in ms
  private long startTime;
  private long endTime;

  // Constructors
  public LayerDuration(long startTime, long endTime, int bitrate) {
    setStartTime(startTime);
    setEndTime(endTime);
    setBitrate(bitrate);
    // Duration is derived from the two timestamps. Start 1000 and end 4500 give 3500. An end
    // before the start gives a negative difference, which setDuration turns into 0.
    setDuration(endTime - startTime);
  }
  public LayerDuration(long startTime, long endTime, int bitrate, float duration) {
    setStartTime(startTime);
    setEndTime(endTime);
    setBitrate(bitrate);
    setDuration(duration);
  }

  public int compareBitrate(LayerDuration p) {
    return getBitrate() - p.getBitrate();
  }

  // Setters and getters
  public long getStartTime() {
    return startTime;
  }
  public void setDuration(float duration) {
    this.duration = duration;
    if(this.duration < 0) this.duration = 0;
  }
  public void setBitrate(int bitrate) {
    this.bitrate = bitrate;
  }
  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }
  public long getEndTime() {
    return endTime;
  }
  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }
  public int getBitrate() {
    return bitrate;
  }

  @Override
  public int compareTo(Object p) {
    // The argument must be a LayerDuration, or the cast throws ClassCastException.
    return compareBitrate( (LayerDuration) p);
  }

  // Getters only
  public float getDuration() {
    return duration;
  }
  // Copy
  public LayerDuration copy() {
    return new LayerDuration(startTime, endTime, bitrate, duration);
  }

  // String conversion
  @Override
  public String toString() {
    return this.getClass().getSimpleName() + ": duration: " + getDuration() + "ms, bitrate: " + getBitrate() + "kpbs";
  }
}
