/*
 * Width and height of one video resolution offered for selection.
 */
package com.zenlarix.android.tv.cview.player;

public interface Dimensions {
    int getWidth();
    int getHeight();
}
