/*
 * OverlayItem extended with category, route and display metadata for a map marker: ids, main and
 * sub category titles and icons, a colour, and distance, time, altitude and elevation held as
 * strings. Every field except the public isClickable is reached through a getter and setter that
 * store and return the value with no checks.
 */
package com.dravirex.engine.map.ovlerays;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class DravirexEngineOverlayItem extends OverlayItem {

	private String subCategoryIcon;
	private String subCategoryTitle;
	private int mainCategoryID;
	private String mainCategoryIcon;
	private String mainCategoryTitle;
	private int id;
	private boolean poi;
	private int subCategory;
	private String color;
	private String distance;
	private String timeReq;
	private String altitude;
	private String elevation;
	/**
	 * Starts false, unlike isClickable, which starts true.
	 */
	private boolean visible;
	private boolean isMainMarker = false;
	private boolean pathVisible = false;
	public boolean isClickable = true;

	public DravirexEngineOverlayItem(String aTitle, String aSnippet,
			GeoPoint aGeoPoint) {
		// Title, snippet and point go to OverlayItem; the metadata fields keep Java defaults
		// (null, 0, false) until set.
		super(aTitle, aSnippet, aGeoPoint);
	}

	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public boolean isPoi() {
		return poi;
	}

	public void setPoi(boolean poi) {
		this.poi = poi;
	}

	public int getSubCategory() {
		return subCategory;
	}

	public void setSubCategory(int subCategory) {
		this.subCategory = subCategory;
	}

	public String getSubCategoryTitle() {
		return subCategoryTitle;
	}

	public void setSubCategoryTitle(String subCategoryTitle) {
		this.subCategoryTitle = subCategoryTitle;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getColor() {
		return this.color;
	}

	public boolean isPathVisible() {
		return pathVisible;
	}

	public void setPathVisible(boolean pathVisible) {
		this.pathVisible = pathVisible;
	}

	public int getMainCategoryID() {
		return mainCategoryID;
	}

	public void setMainCategoryID(int mainCategory) {
		this.mainCategoryID = mainCategory;
	}

	public String getMainCategoryIcon() {
		return mainCategoryIcon;
	}

	public void setMainCategoryIcon(String mainCategoryIcon) {
		this.mainCategoryIcon = mainCategoryIcon;
	}

	public String getSubCategoryIcon() {
		return subCategoryIcon;
	}

	public void setSubCategoryIcon(String subCategoryIcon) {
		this.subCategoryIcon = subCategoryIcon;
	}

	public String getMainCategoryTitle() {
		return mainCategoryTitle;
	}

	public void setMainCategoryTitle(String mainCategoryTitle) {
		this.mainCategoryTitle = mainCategoryTitle;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getTimeReq() {
		return timeReq;
	}

	public void setTimeReq(String timeReq) {
		this.timeReq = timeReq;
	}

	public String getAltitude() {
		return altitude;
	}

	public void setAltitude(String altitude) {
		this.altitude = altitude;
	}

	public String getElevation() {
		return elevation;
	}

	public void setElevation(String elevation) {
		this.elevation = elevation;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isMainMarker() {
		return isMainMarker;
	}

	public void setMainMarker(boolean mainMarker) {
		this.isMainMarker = mainMarker;
	}

	@Override
	public String toString() {
		// Reports only the subcategory title, under the label categoryTitle, plus colour, id, path
		// visibility, poi flag and subcategory.
		return "DravirexOverlayItem [categoryTitle=" + subCategoryTitle
				+ ", color=" + color + ", id=" + id + ", pathVisible="
				+ pathVisible + ", poi=" + poi + ", subCategory=" + subCategory
				+ "]";
	}
	

}
