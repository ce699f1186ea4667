/*
 * Holds one sample of playback quality figures as plain ints plus a text label, where -1 marks a
 * figure as not available. The constructor routes every argument through its setter, and toString
 * prints each figure on its own line. Each line shows N/A for -1, or the number with its unit.
 */
package tv.zenmetor.analytics.model;

public class PeriodicMetrics {


    private int bitrate;
    private int stallCount;
    private int stallDuration;
    private int rebufferCount;
    private int rebufferDuration;
    private String label;
    private int switchCount;
    private int playedDuration;

    /**
     * Sentinel checked against every field in toString; no setter checks its input, so any other
     * negative value is printed as a number.
     */
    private final int unset = -1;

    /**
     * Argument order differs from field order: label, stall count and duration, rebuffer count and
     * duration, then bitrate, switch count and played duration. Swapping two of these ints still
     * compiles.
     */
    public PeriodicMetrics(String label, int stallCount, int stallDuration, int rebufferCount, int rebufferDuration, int bitrate, int switchCount, int playedDuration) {
        setLabel(label);
        setStallCount(stallCount);
        setStallDuration(stallDuration);
        setRebufferCount(rebufferCount);
        setRebufferDuration(rebufferDuration);
        setBitrate(bitrate);
        setSwitchCount(switchCount);
        setPlayedDuration(playedDuration);
    }

    public String getLabel() {
        return label;
    }

    public void setStallCount(int stalls) {
        this.stallCount = stalls;
    }
    public void setLabel(String label) {
        this.label = label;
    }

    public int getStallCount() {
        return stallCount;
    }

    public void setStallDuration(int stallDuration) {
        this.stallDuration = stallDuration;
    }

    public int getStallDuration() {
        return stallDuration;
    }

    public void setRebufferCount(int rebufferCount) {
        this.rebufferCount = rebufferCount;
    }

    public int getRebufferCount() {
        return rebufferCount;
    }

    public void setRebufferDuration(int rebufferDuration) {
        this.rebufferDuration = rebufferDuration;
    }

    public int getRebufferDuration() {
        return rebufferDuration;
    }



    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setSwitchCount(int switchCount) {
        this.switchCount = switchCount;
    }

    public int getSwitchCount() {
        return switchCount;
    }

    public void setPlayedDuration(int playedDuration) {
        this.playedDuration = playedDuration;
    }

    public int getPlayedDuration() {
        return playedDuration;
    }


    /**
     * Units come only from these labels: stall and rebuffer durations in ms, bitrate in kbps,
     * played duration in secs. For stallCount 2, stallDuration 1500 and rebufferCount -1, the
     * output begins "number of stalls : 2", "stall duration : 1500 ms", "number of rebufferings :
     * N/A".
     */
    @Override
    public String toString() {

        String s = "";

        // The header replaces the empty initial value, and each block below appends one line to
        // it.
        s = "periodic metrics : \n";

        if (stallCount == unset){
            s += "number of stalls : N/A \n";
        } else {
            s += "number of stalls : "+stallCount+" \n";
        }

        if (stallDuration == unset){
            s += "stall duration : N/A \n";
        } else {
            s += "stall duration : "+stallDuration+" ms \n";
        }

        if (rebufferCount == unset){
            s += "number of rebufferings : N/A \n";
        } else {
            s += "number of rebufferings : "+rebufferCount+" \n";
        }

        if (rebufferDuration == unset){
            s += "rebuffering duration : N/A \n";
        } else {
            s += "rebuffering duration : "+rebufferDuration+" ms \n";
        }

        if (bitrate == unset){
            s += "instant bitrate : N/A \n";
        } else {
            s += "instant bitrate : "+bitrate+" kbps \n";
        }

        if (switchCount == unset){
            s += "number of switch : N/A \n";
        } else {
            s += "number of switch : "+switchCount+"\n";
        }

        if (playedDuration == unset){
            s += "duration played : N/A";
        } else {
            s += "duration played : "+playedDuration+" secs \n";
        }

        return s;
    }
}
