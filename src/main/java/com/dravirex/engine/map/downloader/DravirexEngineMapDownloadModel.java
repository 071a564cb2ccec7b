/*
 * Holds one downloadable map entry. getName defaults to the German name and replaces it with the
 * Italian or English name when that language is active and the translation is neither null nor
 * empty.
 */
package com.dravirex.engine.map.downloader;

import com.dravirex.engine.utils.DravirexEngineCoreUtils;

public class DravirexEngineMapDownloadModel {
	int id;
	String name_de;
	String name_it =null;
	String name_en =null;
	int province_id;
	String size;
	String url;

	public String getName(){
		String name = name_de;
		if(DravirexEngineCoreUtils.getSupportedLanguages().equals("it")){
			if(name_it != null && !name_it.equals("")){
				name = name_it;
			}
		}
		if(DravirexEngineCoreUtils.getSupportedLanguages().equals("en")){
			if(name_en != null && !name_en.equals("")){
				name = name_en;
			}
		}
		return name;
	}

}
