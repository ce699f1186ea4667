package com.player.plugin.adapter;

import com.player.plugin.core.resource.parser.ResourceInfo;

/**
 * What PlaybackEventBuilder reads from the player it reports on. An ads adapter is a PlayerAdapter
 * too, read for the ad bitrate and playheads. Any getter may return null when the player does not
 * know the value.
 */
public interface PlayerAdapter {

	/** The plugin that owns the adapter, holding the resource parser's result. */
	interface Plugin {
		ResourceInfo getResourceInfo();
	}

	Plugin getPlugin();

	PlayerAdapter getAdsAdapter();

	String getPluginName();

	String getPluginVersion();

	String getPlayerVersion();

	String getResource();

	String getTitle();

	String getRendition();

	/**
	 * Boxed return types carry the unknown value as null, so unboxing one without a null check
	 * throws NullPointerException.
	 */
	Boolean getIsLive();

	Double getMediaDuration();

	Double getPlayhead();

	Double getBitrate();

	Double getThroughput();

	Double getAdPlayhead();

	Double getAdBitrate();
}
