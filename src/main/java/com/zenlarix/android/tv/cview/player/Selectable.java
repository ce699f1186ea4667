package com.zenlarix.android.tv.cview.player;

/**
 * This interface can be used to represent selectable data such as tracks
 *
 */
public interface Selectable {
    /**
     * Name shown for a selectable item in the user interface.
     */
    String getName();
    boolean isSameAs(Selectable selectable);
}
