/*
 * Holds one photo record: an id, four image URLs of different sizes and a last-updated value, all
 * strings. The constructor sets every field and only getters follow, so an instance cannot be
 * changed after it is built.
 */
package com.dravirex.engine.database;

public class DravirexEngineTourPOIPhotoBean {

	private String id;
	private String retina_url;
	private String landscape_url;
	private String thumb_url;
	private String thumb_large_url;
	private String last_updated;
	
	
	/**
	 * Values are stored as given, with no null or format checks. All six parameters are Strings,
	 * so swapping two at a call site still compiles.
	 */
	public DravirexEngineTourPOIPhotoBean(String id,String retina_url, String landscape_url,String thumb_url,String thumb_large_url,String last_updated){
		this.id = id;
		this.retina_url = retina_url;
		this.last_updated = last_updated;
		this.landscape_url = landscape_url;
		this.thumb_url = thumb_url;
		this.thumb_large_url = thumb_large_url;
	}
	
	public String getLandscape_url() {
		return landscape_url;
	}

	public String getThumb_url() {
		return thumb_url;
	}
	
	public String getThumbLarge_url(){
		return thumb_large_url;
	}
	
	public String getId() {
		return id;
	}

	public String getRetina_url() {
		return retina_url;
	}

	public String getLast_updated() {
		return last_updated;
	}



}
