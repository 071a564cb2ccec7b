package com.dravirex.engine.database;

/**
 * This bean is a Data Type Class for the POI items in the Tour module
 *
 *
 */
public class DravirexEngineTourPOIBean{

	private String iD;
	private String type;
	/**
	 * Unlike the other two fields, this one is package-visible, so code in the same package can
	 * change it after construction.
	 */
	String lastDownloaded;

	/**
	 *Basic Underlying Data Structure for the TourPOI
	 */
	public DravirexEngineTourPOIBean(String iD, String type, String lastDownloaded) {
		this.iD = iD;
		this.type = type;
		this.lastDownloaded = lastDownloaded;
	}

	public String getiD() {
		return iD;
	}

	public String getType() {
		return type;
	}

	public String getLastDownloaded() {
		return lastDownloaded;
	}

}
