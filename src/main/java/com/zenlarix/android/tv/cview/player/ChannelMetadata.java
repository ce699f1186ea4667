package com.zenlarix.android.tv.cview.player;

/**
 * Display data for a channel entry in the player's metadata list.
 */
public interface ChannelMetadata {
    String getTitle();

    String getLogoUrl();

    String getDescription();
}
