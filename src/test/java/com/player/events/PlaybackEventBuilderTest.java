/*
 * Checks on Robolectric that PlaybackEventBuilder fills event parameter maps from merged settings
 * and from a player adapter, using a fake adapter with fixed answers. One test walks a single
 * builder through start, time, bitrate, ad and error parameters, where a settings value wins over
 * the adapter's whenever both give one.
 */
package com.player.events;

import static org.junit.Assert.assertEquals;

import com.player.plugin.adapter.PlayerAdapter;
import com.player.plugin.core.resource.parser.ResourceInfo;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackEventBuilderTest {

	/**
	 * Every getter gives a fixed value except playhead, bitrate and the ads adapter, which the
	 * test sets. Playhead starts as null and bitrate as 0.0.
	 */
	private static class Adapter implements PlayerAdapter {
		Adapter ads;
		Double playhead, bitrate=0.0;
		/**
		 * The plugin's parser reports a resource that differs from getResource, so the asserts
		 * show which of the two the builder picks.
		 */
		public Plugin getPlugin(){ return () -> new ResourceInfo("http://cdn.test/real.m3u8", "Akamai"); }
		public PlayerAdapter getAdsAdapter(){ return ads; }
		public String getPluginName(){ return "exo-plugin"; }
		public String getPluginVersion(){ return "5.1"; }
		public String getPlayerVersion(){ return "2.8.4"; }
		public String getResource(){ return "http://cdn.test/orig.m3u8"; }
		public String getTitle(){ return "adapter title"; }
		public String getRendition(){ return "720p"; }
		public Boolean getIsLive(){ return true; }
		public Double getMediaDuration(){ return 99.0; }
		public Double getPlayhead(){ return playhead; }
		public Double getBitrate(){ return bitrate; }
		public Double getThroughput(){ return 1234.9; }
		public Double getAdPlayhead(){ return 3.0; }
		public Double getAdBitrate(){ return null; }
	}

	@Test
	public void eventsAreFilledFromSettingsAndAdapter(){
		Adapter adapter=new Adapter();
		PlaybackEventBuilder builder=new PlaybackEventBuilder(adapter);
		Map<String,Object> media=new HashMap<>();
		media.put("title", "settings title");
		media.put("duration", "120");
		Map<String,Object> network=new HashMap<>();
		network.put("isp", "isp1");
		Map<String,Object> extras=new HashMap<>();
		extras.put("param2", "p2");
		Map<String,Object> custom=new HashMap<>();
		custom.put("accountCode", "acme");
		custom.put("username", "bob");
		// With useCDNFromParser on, both resource and cdn come from the parser's ResourceInfo
		// rather than from getResource.
		custom.put("useCDNFromParser", true);
		custom.put("media", media);
		custom.put("network", network);
		custom.put("extraParams", extras);
		builder.mergeSettings(custom);

		Map<String,Object> start=new HashMap<>();
		start.put("user", "kept");
		// The returned map keeps the caller's own key (user), and the settings' duration string
		// "120" comes back as the double 120.0, ahead of the adapter's 99.0.
		start=builder.addPlaybackParams(start);
		assertEquals("acme", start.get("system"));
		assertEquals("exo-plugin", start.get("player"));
		assertEquals("kept", start.get("user"));
		assertEquals("5.1", start.get("pluginVersion"));
		assertEquals("2.8.4", start.get("playerVersion"));
		assertEquals("http://cdn.test/real.m3u8", start.get("resource"));
		assertEquals(120.0, start.get("duration"));
		assertEquals(true, start.get("live"));
		assertEquals("720p", start.get("rendition"));
		assertEquals("settings title", start.get("title"));
		assertEquals("Akamai", start.get("cdn"));
		assertEquals("isp1", start.get("isp"));
		assertEquals("p2", start.get("param2"));
		// No ads adapter is set at this point, and adsExpected comes out false.
		assertEquals(false, start.get("adsExpected"));

		// No playhead from the player and a zero bitrate: the fallbacks 0 (1 when live) and -1.
		assertEquals(1, builder.addTimeOrFix(null).get("time"));
		Map<String,Object> ping=builder.addBitrateParams(null);
		assertEquals(-1, ping.get("bitrate"));
		// The adapter's throughput of 1234.9 comes back as the integer 1234, so it is truncated,
		// not rounded.
		assertEquals(1234, ping.get("throughput"));

		adapter.ads=new Adapter();
		adapter.ads.playhead=3.0;
		Map<String,Object> ad=builder.addAdParams(builder.addTime(null));
		assertEquals(3.0, ad.get("time"));
		assertEquals(3.0, ad.get("adPlayhead"));
		// A null ad bitrate falls back to the double -1.0, while the main bitrate's fallback above
		// is the integer -1.
		assertEquals(-1.0, ad.get("adBitrate"));

		// With no error given, a default message and code 9000 are filled in, and the account code
		// is still added as system.
		Map<String,Object> error=builder.addErrorParams(null);
		assertEquals("Unknown error", error.get("msg"));
		assertEquals(9000, error.get("errorCode"));
		assertEquals("acme", error.get("system"));
	}
}
