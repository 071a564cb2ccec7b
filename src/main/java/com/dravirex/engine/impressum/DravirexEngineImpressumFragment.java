/*
 * Points the shared web-content screen at the imprint page. The file path joins the folder,
 * "impressum-" and the language code, e.g. "impressum/impressum-en.html". Views are tracked as
 * "/impressum".
 */
package com.dravirex.engine.impressum;

import com.dravirex.engine.utils.DravirexEngineContentWebView;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

public class DravirexEngineImpressumFragment extends DravirexEngineContentWebView {

	@Override
	public String getWebViewFileName() {
	    return getWebViewBaseFolderName() + "/impressum-" + DravirexEngineCoreUtils.getSupportedLanguages() + ".html";
	}	

	@Override
	public String getTrackingName() {
	    return "/impressum";
	}
	
	@Override
	public String getWebViewBaseFolderName() {
		return "impressum";
	}

	
	
}
