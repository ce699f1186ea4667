package com.zenlarix.android.tv.cview.player;

/**
 * Caption area (screen coordinates) and text size, as the web UI sets them and the player reports
 * them back. The position getters and the edge getters return the same values.
 */
public class CaptionSettings {
    private final int top;
    private final int bottom;
    private final int left;
    private final int right;
    private final float textSize;

    /**
     * Parameters run top, bottom, left, right, while the getters run top, right, bottom, left. Two
     * swapped ints would still compile.
     */
    public CaptionSettings(int top, int bottom, int left, int right, float textSize) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
        this.textSize = textSize;
    }

    public int getPositionTop() {
        return top;
    }

    public int getPositionRight() {
        return right;
    }

    public int getPositionBottom() {
        return bottom;
    }

    public int getPositionLeft() {
        return left;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getTop() {
        return top;
    }

    public int getBottom() {
        return bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    /**
     * Returns the stored textSize unchanged; no conversion is done here.
     */
    public float getFractionalTextSize() {
        return textSize;
    }

    /** True when no value was given: all four edges and the text size are 0. */
    public boolean isEmpty() {
        // Also true for a textSize of -0f, because -0f == 0f.
        return top == 0 && bottom == 0 && left == 0 && right == 0 && textSize == 0f;
    }
}
