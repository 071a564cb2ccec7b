package com.dravirex.engine.heightprofile.objects;

import org.osmdroid.util.GeoPoint;

/**
 * Immutable pair of a position and the value read from the third entry of an "elevation_per_pixel"
 * row; hhm is kept as given.
 */
public class DravirexEngineLocateMePoint {

	private GeoPoint geoPoint;
	private int hhm;

	public DravirexEngineLocateMePoint(double lat, double lng, int hhm) {

		this.geoPoint = new GeoPoint(lat, lng);
		this.hhm = hhm;
	}

	/**
	 * 
	 * @return GeoPoint with lat and lng
	 */
	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	/**
	 * 
	 * @return hhm of point
	 */
	public int getHhm() {
		return hhm;
	}
}
