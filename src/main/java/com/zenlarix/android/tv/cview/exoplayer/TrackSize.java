package com.zenlarix.android.tv.cview.exoplayer;

class TrackSize {

    private int width;
    private int height;

    TrackSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Two nulls count as equal size; one null does not.
     */
    public static boolean sameSize(TrackSize a, TrackSize b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight();
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        return "media track: " + width + '/' + height;
    }
}
