/*
 * Extends the list-entry bean with a POI flag, an icon glyph text and an icon colour string, one
 * instance per row of the subcategory list. The (title, sectionHeader) constructor builds a header
 * row, and the other two leave the header flag false.
 */
package com.dravirex.engine.subcategoryactivity;

import com.dravirex.engine.sentresbeans.DravirexEngineBean;

public class DravirexEngineSubCategory extends DravirexEngineBean {

	private boolean poiEntity;
	private String iconText;
	/**
	 * The list adapter passes this to Color.parseColor, so it must be a colour string such as
	 * "#fed105".
	 */
	private String iconColor;

	public DravirexEngineSubCategory() {

	}

	public DravirexEngineSubCategory(boolean poiEntity) {
		this.poiEntity = poiEntity;
	}
	
	public DravirexEngineSubCategory(String title, boolean sectionHeader) {
		super(title, sectionHeader); 
	}
	
	public void setPoiEntity(boolean poiEntity) {
		this.poiEntity = poiEntity;
	}

	public boolean isPoiEntity() {
		return poiEntity;
	}

	public void setIconText(String iconText) {
		this.iconText = iconText;
	}

	public String getIconText() {
		return iconText;
	}

	public void setIconColor(String iconColor) {
		this.iconColor = iconColor;
	}

	public String getIconColor() {
		return iconColor;
	}

}
