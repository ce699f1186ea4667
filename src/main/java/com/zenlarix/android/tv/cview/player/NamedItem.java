/*
 * A selectable item, such as a subtitle track, with a name and a code.
 */
package com.zenlarix.android.tv.cview.player;

public interface NamedItem {
    String getName();
    String getCode();
}
