/*
 * Holds one tour row for the result lists. Time, distance, altitude and maximum elevation are kept
 * as text exactly as set, and only the difficulty is a number, so any formatting or parsing
 * happens where the values are written or shown.
 */
package com.dravirex.engine.info;

import com.dravirex.engine.sentresbeans.DravirexEngineBean;

/**
 * One tour row of the result lists; with (title, true) it is a section header instead.
 */
public class DravirexEngineTour extends DravirexEngineBean {

	public DravirexEngineTour()
	{
	}
	
	String category;
	/**
	 * Unlike the other strings, this starts as an empty string rather than null, so getSubCategory
	 * returns "" until a setter replaces it; setSubCategory(null) still stores null.
	 */
	String subCategory = "";
	String timeRequired;
	String distance;
	String altitude;
	String maxElevation;
	/**
	 * 1 easy, 2 medium, 3 hard.
	 */
	int difficultyLevel;
	
	public DravirexEngineTour(String title, boolean sectionHeader){
		super(title,sectionHeader);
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
	public String getTimeRequired() {
		return timeRequired;
	}
	public void setTimeRequired(String timeRequired) {
		this.timeRequired = timeRequired;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getAltitude() {
		return altitude;
	}
	public void setAltitude(String altitude) {
		this.altitude = altitude;
	}
	public String getMaxElevation() {
		return maxElevation;
	}
	public void setMaxElevation(String maxElevation) {
		this.maxElevation = maxElevation;
	}
	public int getDifficultyLevel() {
		return difficultyLevel;
	}
	/**
	 * Stores any int unchecked, so the range 1 to 3 noted on the field is not enforced here.
	 */
	public void setDifficultyLevel(int difficultyLevel) {
		this.difficultyLevel = difficultyLevel;
	}
}
