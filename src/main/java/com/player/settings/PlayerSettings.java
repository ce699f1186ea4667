/*
 * Holds analytics configuration as a HashMap seeded with defaults, some top-level and some grouped
 * into nested maps (network, device, media, ads, extraParams). getNested reads one level into a
 * group, and mergeFrom overlays a caller's map onto these defaults in place.
 */
package com.player.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlayerSettings extends HashMap<String,Object>{

	public PlayerSettings(){
		// General
		put("enableAnalytics",true);
		put("disabledRequests", new ArrayList<String>());
		// CDN
		put("parseHLS",false);
		put("parseCDNNodeHost",false);
		put("useCDNFromParser",false);
		put("parseCDNNameFrom","x-cdn-forward");
		// Analytics
		put("hashTitle",true);
		put("httpSecure",false);
		put("enableNiceBuffer",true);
		put("enableNiceSeek",true);
		put("accountCode","testaccount");
		put("service","collector.example");
		put("username","");
		put("transactionCode","");
		put("isBalanced","0");
		put("isResumed","0");
		put("haltOnError",true);
		put("autoDetectBackground",false);
		Map<String,Object> network=new HashMap<String,Object>(2);
		put("network",network);
		network.put("ip",null);
		network.put("isp",null);
		Map<String,Object> device=new HashMap<String,Object>(1);
		put("device",device);
		device.put("id",null);
		Map<String,Object> media=new HashMap<String,Object>(5);
		put("media",media);
		media.put("isLive",null);
		media.put("resource",null);
		media.put("title",null);
		media.put("duration",null);
		media.put("cdn",null);
		Map<String,Object> ads=new HashMap<String,Object>(6);
		put("ads",ads);
		ads.put("adsExpected",false);
		ads.put("resource",null);
		ads.put("campaign",null);
		ads.put("title",null);
		ads.put("position",null);
		ads.put("duration",null);
		// Extras
		put("properties",new HashMap<String,String>());
		Map<String,String> extraParams=new HashMap<String,String>(20);
		put("extraParams",extraParams);
		// Creates keys param1 through param20 with null values; the event builder reads the same
		// twenty names.
		for(int p=1;p<21;p++){
			extraParams.put("param"+p, null);
		}
	}
	
	// Copies non-null values of source into target, merging nested maps in place
	private void mergeRecursive(Map<String,Object> source,Map<String,Object> target){
		// When both sides hold a map under a key, the merge recurses so that unspecified defaults
		// survive; merging {"media":{"title":"X"}} keeps media.duration. Null values are skipped,
		// so a merge can never clear an entry. A source map that replaces a non-map value is
		// stored by reference.
		for(Entry<String, Object> entry:source.entrySet()){
			Object value=entry.getValue();
			String key=entry.getKey();
			if(value instanceof Map){
				if(target.containsKey(key) && target.get(key) != null && target.get(key) instanceof Map){
					mergeRecursive((Map<String,Object>)value, (Map<String,Object>)target.get(key));
				}else{
					if(value!=null){
						target.put(key, value);
					}
				}
			}else{
				if(value!=null){
					target.put(key, value);
				}
			}
		}
	}
	
	/**
	 * Returns null when the key is missing or its value is not a HashMap; another Map
	 * implementation is not looked into.
	 */
	public Object getNested(String key,String subKey){
		if(containsKey(key)){
			Object value=get(key);
			if(value instanceof HashMap){
				return ((HashMap) value).get(subKey);
			}
		}
		return null;
	}
	
	/**
	 * custom must not be null, because iterating over a null map throws a NullPointerException.
	 */
	public void mergeFrom(Map<String,Object> custom){
		mergeRecursive(custom, this);
	}
	
}
