/*
 * Serializable link entry whose fields are filled directly. The getters return the Italian or
 * English text and URL when the current language matches and that variant is set; otherwise they
 * return the default.
 */
package com.dravirex.engine.linklist;

import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import java.io.Serializable;

public class DravirexEngineLinkListModel implements Serializable {

	private static final long serialVersionUID = -5312020263513939550L;
	
	//**** Fields
	public String text = null;
	public String text_it = null;
	public String text_en = null;
	public String url = null;
	public String url_it = null;
	public String url_en = null;
	public String tag = null;
	public String subtitle = null;
	//**** Getter
	
	public String getSubtitle() {
		return subtitle;
	}
	
	public String getUrl() {
		String tmp = url;
		
		// Example: with language "it" and url_it null, the default url is returned; with language
		// "de" neither check matches, so url_it and url_en are ignored.
		String language = DravirexEngineCoreUtils.getSupportedLanguages();
		
		if (language.equalsIgnoreCase("it") && url_it != null) {
			tmp = url_it;
		}
		
		if (language.equalsIgnoreCase("en") && url_en != null) {
			tmp = url_en;
		}
		
		return tmp;
	}
	
	public String getTag()
	{
		return tag;
	}

	public String getText() {
		String tmp = text;
		
		String language = DravirexEngineCoreUtils.getSupportedLanguages();
		
		if (language.equalsIgnoreCase("it") && text_it != null) {
			tmp = text_it;
		}
		
		if (language.equalsIgnoreCase("en") && text_en != null) {
			tmp = text_en;
		}
		
		return tmp;
	}
}
