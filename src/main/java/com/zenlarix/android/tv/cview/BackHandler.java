package com.zenlarix.android.tv.cview;

public interface BackHandler {
    /**
     * Returns true when the back press was consumed.
     */
    boolean handleBack();
}
