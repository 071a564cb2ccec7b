/*
 * Holds the id, URL and last update text of one GPX row, returned unchanged by its getters.
 */
package com.dravirex.engine.database;

public class DravirexEngineGPXBean {
	String id, url, lastUpdate;
	
	
	public DravirexEngineGPXBean(String id, String url, String lastUpdate){
		this.id = id;
		this.url = url;
		this.lastUpdate = lastUpdate;
	}


	public String getId() {
		return id;
	}


	public String getUrl() {
		return url;
	}


	public String getLastUpdate() {
		return lastUpdate;
	}

	

}
