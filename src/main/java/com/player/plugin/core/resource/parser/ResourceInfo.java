package com.player.plugin.core.resource.parser;

/**
 * What the resource parser found for a stream: the real resource URL and the CDN serving it.
 */
public class ResourceInfo {
	/**
	 * Both fields are set once in the constructor and may be null; nothing checks them.
	 */
	private final String resource;
	private final String cdnName;

	public ResourceInfo(String resource, String cdnName){
		this.resource=resource;
		this.cdnName=cdnName;
	}

	public String getResource(){
		return resource;
	}

	public String getCdnName(){
		return cdnName;
	}
}
