/*
 * Merges watched time ranges and offers two unrelated helpers behind a lazily created singleton.
 * mergeRanges sorts the caller's list by start, then end, and walks neighbouring pairs, replacing
 * an overlapping or nested pair with one covering range. copyRanges rebuilds ranges one by one,
 * and isTablet estimates the screen diagonal.
 */
package tv.zenmetor.analytics.model;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RangeMerger {


    private static RangeMerger instance;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized RangeMerger getInstance() {
        if (instance == null) {
            instance = new RangeMerger();
        }

        return instance;
    }


    private RangeMerger() {};

    /**
     * Mutates its argument: the list is sorted in place and shrinks by one per merge, while kept
     * and merged ranges go into a new returned list.
     */
    public List<WatchingRange> mergeRanges(List<WatchingRange> ranges)
    {

        List<WatchingRange> copy = new ArrayList<WatchingRange>();
        Collections.sort(ranges);
        // a merged range replaces next in the list and the loop then moves past it
        for (int i = 0; i< ranges.size(); i++){
            WatchingRange prev = ranges.get(i);
            if (i == ranges.size()-1){
                copy.add(prev);
                break;
            }
            WatchingRange next =  ranges.get(i+1);
            WatchingRange newRange;

            // Partial overlap, touching ends included: [0,10] followed by [5,20] or by [10,20]
            // becomes [0,20].
            if (prev.getStart() < next.getStart() && prev.getEnd() < next.getEnd() && prev.getEnd() >= next.getStart()){
                newRange = new WatchingRange(prev.getStart(), next.getEnd());
                copy.add(newRange);
                ranges.set(i+1, newRange);
                ranges.remove(i);

            } else if (prev.getStart() < prev.getStart() && next.getEnd() < prev.getEnd() && next.getEnd() >= prev.getStart()) {
                newRange = new WatchingRange(next.getStart(), prev.getEnd());
                copy.add(newRange);
                ranges.set(i+1, newRange);
                ranges.remove(i);

            } else if (prev.getStart() <= next.getStart() && prev.getEnd() >= next.getEnd() && prev.getDuration() > next.getDuration()) {
                // prev encloses a strictly shorter next, e.g. [0,30] and [5,10] give [0,30].
                newRange = new WatchingRange(prev.getStart(), prev.getEnd());
                copy.add(newRange);
                ranges.set(i+1, newRange);
                ranges.remove(i);

            } else if (next.getStart() <= prev.getStart() && next.getEnd() > prev.getEnd() && next.getDuration() > prev.getDuration()) {
                // After sorting, only pairs with a shared start reach this branch, e.g. [0,10] and
                // [0,20] give [0,20].
                newRange = new WatchingRange(next.getStart(), next.getEnd());
                copy.add(newRange);
                ranges.set(i+1, newRange);
                ranges.remove(i);

            } else if ((prev.getStart() < next.getStart() && prev.getEnd() < next.getStart()) || (next.getStart() < prev.getStart() && next.getEnd() < prev.getStart())) {
                // prev is kept as is when it ends strictly before next starts.
                copy.add(prev);
            }

        }

        return copy;
    }


    /**
     * The diagonal is the hypotenuse of height/ydpi and width/xdpi. For example, 1920x1080 at 400
     * dpi gives 4.8 and 2.7 inches, about 5.5 overall, so the result is false. A null context or
     * window manager also gives false.
     */
    public boolean isTablet(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        if (context == null) return false;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return false;
        windowManager.getDefaultDisplay().getMetrics(dm);
        float x = dm.heightPixels / dm.ydpi;
        float y = dm.widthPixels / dm.xdpi;
        double diagonalInches = Math.sqrt(y * y + x * x);
        return diagonalInches >= 6.5;
    }

    /**
     * Each copy is built from start and end only, so its duration is recomputed as end minus
     * start.
     */
    public List<WatchingRange> copyRanges(List<WatchingRange> ranges) {

        List<WatchingRange> copy = new ArrayList<WatchingRange>();
        for (WatchingRange range : ranges) {
            copy.add(new WatchingRange(range.getStart(), range.getEnd()));
        }

        return copy;

    }

}
