/*
 * Represents a watched span as start and end longs, with a duration fixed at construction. Spans
 * are ordered by start, then by end, so Collections.sort lines them up for merging.
 */
package tv.zenmetor.analytics.model;

public class WatchingRange implements Comparable {


    private long mStart;
    private long mEnd;
    private long mDuration;

    /**
     * Duration is set once here as end minus start; later setStart or setEnd calls leave it
     * unchanged.
     */
    public WatchingRange(long start, long end) {
        setStart(start);
        setEnd(end);
        setDuration(end - start);
    }


    public int compareRange(WatchingRange range) {

        // E.g. [0,10] sorts before [0,20], and both sort before [5,6].
        if (mStart < range.mStart || (mStart == range.mStart && mEnd < range.mEnd))
            return -1;
        else if (mStart > range.mStart || (mStart ==  range.mStart && mEnd > range.mEnd))
            return 1;
        else // same start and same end
            return 0;
    }


    public long getStart() {
        return mStart;
    }

    public void setStart(long start) {
        this.mStart = start;
    }

    public long getEnd() {
        return mEnd;
    }

    public void setEnd(long end) {
        this.mEnd = end;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    /**
     * The raw Comparable needs a cast, so comparing with anything other than a WatchingRange
     * throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return this.compareRange((WatchingRange)o);
    }

    @Override
    public String toString() {
        return "WatchingRange{" +
                "mStart=" + mStart +
                ", mEnd=" + mEnd +
                ", mDuration=" + mDuration +
                '}';
    }

}
