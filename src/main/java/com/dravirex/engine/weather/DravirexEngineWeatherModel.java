/*
 * Weather values kept in public fields without accessors; the three text fields start empty, while
 * temperature and limit fields start null.
 */
package com.dravirex.engine.weather;

public class DravirexEngineWeatherModel {

    public String temp1000;
    public String temp2000;
    public String temp3000;
    public String temp4000;
    public String zerodegreeText;
    public String snowlimitText;

    public boolean isToday = true; // false if tomorrow

    public String conditionText = "";
    public String mountainText = "";
    public String forecastImageURL = "";
}
