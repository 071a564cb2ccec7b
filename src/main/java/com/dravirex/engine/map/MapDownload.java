/*
 * Holds one downloadable map's size, URL and names, and getName returns the German, Italian or
 * English name for the language from DravirexEngineCoreUtils, or the plain name when that
 * translation is null.
 */
package com.dravirex.engine.map;

import com.dravirex.engine.utils.DravirexEngineCoreUtils;

public class MapDownload {
	
	public Long size;
	public String name;
	public String url;
	public String name_de = null;
	public String name_it = null;
	public String name_en = null;
	
	public MapDownload(){
		
	}
	
	public String getName(){
		String language =DravirexEngineCoreUtils.getSupportedLanguages();
		if(language.equals("de") && name_de != null){
			return name_de;
		}
		if(language.equals("it") && name_it != null){
			return name_it;
		}
		if(language.equals("en") && name_en != null){
			return name_en;
		}

		return name;
	}
	
}
