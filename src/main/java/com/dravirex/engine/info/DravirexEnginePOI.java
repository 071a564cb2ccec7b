/*
 * Holds one point-of-interest row as plain strings and flags, filled through setters and read
 * through getters, while the base bean holds the title and the section-header flag. No field is
 * checked or converted, so each getter returns exactly what the last setter stored, or null and
 * false when nothing was set.
 */
package com.dravirex.engine.info;

import com.dravirex.engine.sentresbeans.DravirexEngineBean;

/**
 * One POI row of the result lists; with (title, true) it is a section header instead.
 */
public class DravirexEnginePOI extends DravirexEngineBean {

	public DravirexEnginePOI()
	{
	}
	
	String position;
	String category;
	String subCategory;
	String region;
	boolean winterOperation;
	boolean overnightAccommodation;
	
	/**
	 * Passes both values straight to the base bean, so the POI fields stay at their defaults: null
	 * for the strings and false for the flags.
	 */
	public DravirexEnginePOI(String title, boolean sectionHeader){
		super(title,sectionHeader);
	}
	
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getSubCategory() {
		return subCategory;
	}
	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}
	public String getRegion() {
		return region;
	}
	public void setRegion(String region) {
		this.region = region;
	}
	public boolean hasWinterOperation() {
		return winterOperation;
	}
	public void setWinterOperation(boolean winterOperation) {
		this.winterOperation = winterOperation;
	}
	public boolean hasOvernightAccommodation() {
		return overnightAccommodation;
	}
	public void setOvernightAccommodation(boolean overnightAccommodation) {
		this.overnightAccommodation = overnightAccommodation;
	}
}
