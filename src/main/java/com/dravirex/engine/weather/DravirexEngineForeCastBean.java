/*
 * Holds one forecast entry as four strings (icon code, highest and lowest temperature, day name),
 * read and replaced through plain getters and setters.
 */
package com.dravirex.engine.weather;

/**
 *         data holder for weather forecast images
 */
public class DravirexEngineForeCastBean {

    private String iconCode;
    private String tempMax;
    private String tempMin;
    private String dayname;


    public DravirexEngineForeCastBean(String iconCode, String tempMax,
			String tempMin, String dayname) {
		// The icon code is upper-cased here, so a null code throws NullPointerException, while
		// setIconCode stores its argument unchanged.
		this.iconCode = iconCode.toUpperCase();
		this.tempMax = tempMax;
		this.tempMin = tempMin;
		this.dayname = dayname;
	}

	public String getIconCode() {
		return iconCode;
	}

	public void setIconCode(String iconCode) {
		this.iconCode = iconCode;
	}

	public String getTempMax() {
		return tempMax;
	}

	public void setTempMax(String tempMax) {
		this.tempMax = tempMax;
	}

	public String getTempMin() {
		return tempMin;
	}

	public void setTempMin(String tempMin) {
		this.tempMin = tempMin;
	}

	public String getDayname() {
		return dayname;
	}

	public void setDayname(String dayname) {
		this.dayname = dayname;
	}

}
