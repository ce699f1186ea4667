/*
 * Builds the parameter maps sent with playback analytics events, filling each map with values read
 * from the player adapter and from a PlayerSettings instance that this builder owns. Every add
 * method writes a key only when the caller's map lacks it, so values the caller supplies win over
 * computed ones. For media fields the getters check the settings' "media" group first and fall
 * back to the player only when that entry is null. Getters catch any exception, pass it to
 * DebugLog.error and return a fallback value, while add methods return a new empty map on failure.
 * mergeSettings overlays caller settings onto the constructor defaults, and every later read sees
 * the merged values.
 */
package com.player.events;

import android.annotation.TargetApi;

import com.player.plugin.adapter.PlayerAdapter;
import com.player.plugin.core.resource.parser.ResourceInfo;
import com.player.plugin.core.util.DebugLog;
import com.player.settings.PlayerSettings;

import java.util.HashMap;
import java.util.Map;

public class PlaybackEventBuilder {
	/**
	 * Starts from the PlayerSettings constructor defaults; mergeSettings changes it in place, and
	 * all getters read it on each call.
	 */
	private PlayerSettings settings;
	
	private long lastPlayheadTime=0;
	private long lastBufferTime=0;
	
	private PlayerAdapter player;
	
	public PlaybackEventBuilder(PlayerAdapter player){
		this.player=player;
		settings=new PlayerSettings();
	}
	
	public Map<String,Object> baseParams(){
		return addPluginInfo(null);
	}
	
	/**
	 * The containsKey check keeps a key the caller set even if its value is null, so {"system":
	 * null} stays null. On any exception the caller's map is dropped and an empty one is returned.
	 */
	public Map<String,Object> addPluginInfo(Map<String,Object> pluginInfo){
		try{
			if(pluginInfo==null){
				pluginInfo=new HashMap<String,Object>();
			}
			pluginInfo.put("system", pluginInfo.containsKey("system")?pluginInfo.get("system"):getSettings().get("accountCode"));
			pluginInfo.put("pluginName", pluginInfo.containsKey("pluginName")?pluginInfo.get("pluginName"):player.getPluginName());
			pluginInfo.put("pluginVersion", pluginInfo.containsKey("pluginVersion")?pluginInfo.get("pluginVersion"):player.getPluginVersion());
		}catch(Exception e){
			DebugLog.error(e);
			return new HashMap<String,Object>();
		}
		return pluginInfo;
	}
	
	@TargetApi(9)
	public String getResource(){
		String resource=null;
		try{
			ResourceInfo info=player.getPlugin().getResourceInfo();
			if(info!=null && info.getResource()!=null && !info.getResource().isEmpty()){
				resource=info.getResource();
			}else if(getSettings().getNested("media", "resource")!=null){
				resource=(String) getSettings().getNested("media", "resource");
			}else{
				resource=player.getResource();
			}
		}catch(Exception e){
			DebugLog.error(e);
			resource="unknown";
		}
		return resource;
	}
	
	public PlayerSettings getSettings(){
		return settings;
	}
	
	/**
	 * -1.0 marks "no ad bitrate" and is returned when there is no ads adapter, when it reports
	 * null, or when the call throws.
	 */
	public Double getAdBitrate(){
		Double result=-1.0;
		try{
			if(player.getAdsAdapter()!=null){
				result=player.getAdsAdapter().getAdBitrate();
				if(result!=null){
					return result;
				}
			}
			result=-1.0;
		}catch(Exception e){
			DebugLog.error(e);
			result=-1.0;
		}
		return result;
	}
	
	public Map<String,Object> addAdPlayhead(Map<String,Object> adParams){
		try{
			if(adParams==null){
				adParams=new HashMap<String,Object>();
			}
			adParams.put("adPlayhead", adParams.containsKey("adPlayhead")?adParams.get("adPlayhead"):getAdPlayhead());
		} catch (Exception e) {
			DebugLog.error(e);
			return new HashMap<String,Object>();
		}
		return adParams;
	}

	/**
	 * 0.0 is the fallback for a missing ads adapter, a null value or an exception.
	 */
	public Double getAdPlayhead(){
		Double result=0.0;
		try{
			if(player.getAdsAdapter()!=null){
				result=player.getAdsAdapter().getAdPlayhead();
				if(result!=null){
					return result;
				}
			}
			result=0.0;
		}catch(Exception e){
			DebugLog.error(e);
			result=0.0;
		}
		return result;
	}

	/**
	 * ensureEvent, ensureProperties and ensureExtras all do the same thing: they turn null into a
	 * new empty map and return any other map unchanged.
	 */
	public Map<String,Object> ensureEvent(Map<String,Object> params){
		if(params==null){
			params=new HashMap<String,Object>();
		}
		return params;
	}
	
	/**
	 * When an ads adapter is present, the content playhead comes from its getPlayhead rather than
	 * from the player. A null from either source is turned into 0.0 after the try block.
	 */
	public Double getPlayhead(){
		Double result=0.0;
		try{
			if(player.getAdsAdapter()!=null){
				result=player.getAdsAdapter().getPlayhead();
			}else{
				result=player.getPlayhead();
			}
		}catch(Exception e){
			DebugLog.error(e);
			result=0.0;
		}
		if(result==null){
			result=0.0;
		}
		return result;
	}
	
	/**
	 * A zero bitrate is treated as unknown, so 0.0 becomes -1.0, just like null or an exception.
	 */
	public Double getBitrate(){
		Double result=-1.0;
		try{
			result=player.getBitrate();
			if(result==null || result==0.0){
				result=-1.0;
			}
		}catch(Exception e){
			DebugLog.error(e);
			result=-1.0;
		}
		return result;
	}

	public String getPlayerVersion(){
		String result=null;
		try{
			result=player.getPlayerVersion();
		}catch(Exception e){
			DebugLog.error(e);
			result=null;
		}
		return result;
	}
	
	public Map<String,Object> ensureProperties(Map<String,Object> properties){
		if(properties==null){
			properties=new HashMap<String,Object>();
		}
		return properties;
	}
	
	public Map<String,Object> ensureExtras(Map<String,Object> extras){
		if(extras==null){
			extras=new HashMap<String,Object>();
		}
		return extras;
	}
	
	public Map<String,Object> addTime(Map<String,Object> eventParams){
		try{
			if(eventParams==null){
				eventParams=new HashMap<String,Object>();
			}			
			eventParams.put("time", eventParams.containsKey("time")?eventParams.get("time"):getPlayhead());
		}catch(Exception e){
			DebugLog.error(e);
			return new HashMap<String,Object>();
		}
		return eventParams;
	}

	public Map<String,Object> addAdParams(Map<String,Object> adParams){
		try{
			if(adParams==null){
				adParams=new HashMap<String,Object>();
			}			
			adParams.put("adPlayhead", adParams.containsKey("adPlayhead")?adParams.get("adPlayhead"):getAdPlayhead());
			adParams.put("adBitrate", adParams.containsKey("adBitrate")?adParams.get("adBitrate"):getAdBitrate());
		}catch(Exception e){
			DebugLog.error(e);
			return new HashMap<String,Object>();
		}
		return adParams;
	}
	
	/**
	 * A media.duration setting may be a Double, a String (for example "120.5" becomes 120.5) or an
	 * Integer; any other type leaves 0.0. The player is asked only when the setting is null.
	 * Negative or null results, and strings that fail to parse, all end as 0.0.
	 */
	public Double getDuration(){
		Double result=0.0;
		try{
			if(getSettings().getNested("media", "duration")!=null){
				Object objDuration=getSettings().getNested("media", "duration");
				if(objDuration instanceof Double){
					result=(Double) objDuration;
				}else if(objDuration instanceof String){
					result=Double.parseDouble((String)objDuration);
				}else if(objDuration instanceof Integer){
					result=((Integer) objDuration).doubleValue();
				}
			}else{
				result=player.getMediaDuration();
			}
			if(result==null || result<0){
				result=0.0;
			}
		}catch(Exception e){
			DebugLog.error(e);
			result=0.0;
		}
		return result;
	}
	
	/**
	 * Fills "eventTime" from getPlayhead and "mediaDuration" from getDuration, unless the caller
	 * already set them.
	 */
	public Map<String,Object> addTimeParams(Map<String,Object> params){
		try{
			if(params==null){
				params=new HashMap<String,Object>();
			}			
			params.put("eventTime",params.containsKey("eventTime")?params.get("eventTime"):getPlayhead()); 
			params.put("mediaDuration",params.containsKey("mediaDuration")?params.get("mediaDuration"):getDuration());
		}catch(Exception e){
			DebugLog.error(e);
			return new HashMap<String,Object>();
		}
		return params;
	}
	
	/**
	 * Bitrate and throughput are stored as truncated ints, so 1500.7 becomes 1500 and the -1.0
	 * fallback becomes -1.
	 */
	public Map<String,Object> addBitrateParams(Map<String,Object> eventParams){
		try{
			if(eventParams==null){
				eventParams=new HashMap<String,Object>();
			}			
			eventParams.put("time", eventParams.containsKey("time")?eventParams.get("time"):getPlayhead());
			eventParams.put("bitrate", eventParams.containsKey("bitrate")?eventParams.get("bitrate"):getBitrate().intValue());
			eventParams.put("throughput", eventParams.containsKey("throughput")?eventParams.get("throughput"):getThroughput().intValue());
		}catch(Exception e){
			DebugLog.error(e);
			return new HashMap<String,Object>();
		}
		return eventParams;
	}	

	public Map<String,Object> addTimeOrFix(Map<String,Object> params){
		try{
			params=addTime(params);
			// Live streams report a zero playhead as 1
			if(isLive() && (params.get("time").equals(0) || params.get("time").equals(0.0))){
				params.put("time",1);
			}
		}catch(Exception e){
			DebugLog.error(e);
			return new HashMap<String,Object>();
		}
		return params;
	}

	/**
	 * A non-null media.isLive setting overrides the player; if that value is not a Boolean, the
	 * cast throws and the result is false.
	 */
	public Boolean isLive(){
		Boolean result=false;
		try{
			if(getSettings().getNested("media", "isLive")!=null){
				result=(Boolean)getSettings().getNested("media", "isLive");
			}else{
				result=player.getIsLive();
			}
		}catch(Exception e){
			DebugLog.error(e);
			result=false;
		}
		return result;
	}
	
	public String getTitle(){
		String result=null;
		try{
			if(getSettings().getNested("media", "title")!=null){
				result=(String)getSettings().getNested("media", "title");
			}else{
				result=player.getTitle();
			}
		}catch(Exception e){
			DebugLog.error(e);
			result=null;
		}
		return result;
	}

	@TargetApi(9)
	public String getCdn(){
		ResourceInfo info=null;
		String result=null;
		try{
			info=player.getPlugin().getResourceInfo();
			if((Boolean)settings.get("useCDNFromParser") && info!=null && info.getCdnName()!=null && !info.getCdnName().isEmpty()){
				result=info.getCdnName();
			}else{
				result=(String) settings.getNested("media", "cdn");
				if(result==null){
					result="";
				}
			}
		}catch(Exception e){
			DebugLog.error(e);
			result="";
		}
		return result;
	}
	
	/**
	 * Null throughput and exceptions both map to -1.0.
	 */
	public Double getThroughput(){
		Double result=-1.0;
		try{
			result=player.getThroughput();
			if(result==null){
				result=-1.0;
			}			
		}catch(Exception e){
			DebugLog.error(e);
			result=-1.0;
		}
		return result;
	}
	
	public String getRendition(){
		String result=null;
		try{
			if(getSettings().getNested("media", "rendition")!=null){
				result=(String)getSettings().getNested("media", "rendition");
			}else{
				result=player.getRendition();
			}
		}catch(Exception e){
			DebugLog.error(e);
			result=null;
		}
		return result;
	}
	
	/**
	 * Builds the full playback set first, then defaults "msg" to "Unknown error" and "errorCode"
	 * to 9000.
	 */
	public Map<String,Object> addErrorParams(Map<String,Object> errorParams){
		try{
			errorParams=addPlaybackParams(errorParams);
			errorParams.put("msg",errorParams.containsKey("msg")?errorParams.get("msg"):"Unknown error");
			errorParams.put("errorCode",errorParams.containsKey("errorCode")?errorParams.get("errorCode"):9000);
		}catch(Exception e){
			DebugLog.error(e);
			return new HashMap<String,Object>();
		}
		return errorParams;
	}

	public Map<String,Object> addPlaybackParams(Map<String,Object> playbackParams){
		try{
			if(playbackParams==null){
				playbackParams=new HashMap<String,Object>();
			}			
			playbackParams.put("system", playbackParams.containsKey("system")?playbackParams.get("system"):getSettings().get("accountCode"));
			playbackParams.put("player", playbackParams.containsKey("player")?playbackParams.get("player"):player.getPluginName());
			playbackParams.put("user", playbackParams.containsKey("user")?playbackParams.get("user"):settings.get("username"));
			playbackParams.put("transcode", playbackParams.containsKey("transcode")?playbackParams.get("transcode"):settings.get("transactionCode"));
			playbackParams.put("hashTitle",playbackParams.containsKey("hashTitle")?playbackParams.get("hashTitle"):settings.get("hashTitle"));
			// Unlike the other keys, deviceId checks get()==null rather than containsKey, so an
			// explicit null is replaced. It tries device.deviceId first, then device.id, which is
			// the only device key the defaults define.
			if(playbackParams.get("deviceId")==null){
				playbackParams.put("deviceId",settings.getNested("device","deviceId"));
			}
			if(playbackParams.get("deviceId")==null){
				playbackParams.put("deviceId",settings.getNested("device","id"));
			}
			playbackParams.put("pluginVersion", playbackParams.containsKey("pluginVersion")?playbackParams.get("pluginVersion"):player.getPluginVersion());
			playbackParams.put("playerVersion", playbackParams.containsKey("playerVersion")?playbackParams.get("playerVersion"):getPlayerVersion());
			playbackParams.put("resource", playbackParams.containsKey("resource")?playbackParams.get("resource"):getResource());
			playbackParams.put("duration", playbackParams.containsKey("duration")?playbackParams.get("duration"):getDuration());
			playbackParams.put("live", playbackParams.containsKey("live")?playbackParams.get("live"):isLive());
			playbackParams.put("rendition", playbackParams.containsKey("rendition")?playbackParams.get("rendition"):getRendition());
			playbackParams.put("title", playbackParams.containsKey("title")?playbackParams.get("title"):getTitle());
			playbackParams.put("properties",playbackParams.containsKey("properties")?playbackParams.get("properties"):settings.get("properties"));
			playbackParams.put("cdn", playbackParams.containsKey("cdn")?playbackParams.get("cdn"):getCdn());
			playbackParams.put("isp", playbackParams.containsKey("isp")?playbackParams.get("isp"):settings.getNested("network","isp"));
			playbackParams.put("ip", playbackParams.containsKey("ip")?playbackParams.get("ip"):settings.getNested("network", "ip"));
			// The default extraParams map holds param1 to param20 with null values, so its size is
			// 20 and the loop runs, writing null for each param the caller did not set.
			Map<String,String> extras=(Map<String,String>)settings.get("extraParams");
			if(extras!=null && extras.size()>0){
				String name;
				for(int p=1;p<21;p++){
					name="param"+p;
					playbackParams.put(name, playbackParams.containsKey(name)?playbackParams.get(name):extras.get(name));
				}
			}
			playbackParams.put("adsExpected", playbackParams.containsKey("adsExpected")?playbackParams.get("adsExpected"):settings.getNested("ads", "adsExpected"));
			// These flags are added only when the setting is exactly the string "1"; otherwise the
			// key is left as the caller gave it or stays absent.
			if("1".equals(settings.get("isBalanced"))){
				playbackParams.put("isBalanced", "1");
			}
			if("1".equals(settings.get("isResumed"))){
				playbackParams.put("isResumed", "1");
			}

		}catch(Exception e){
			DebugLog.error(e);
			return new HashMap<String,Object>();
		}
		return playbackParams;
	}
	
	public void mergeSettings(Map<String,Object> newSettings){
		settings.mergeFrom(newSettings);
	}
	
}
