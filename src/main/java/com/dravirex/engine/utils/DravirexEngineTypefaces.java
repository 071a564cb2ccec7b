/*
 * Caches Typeface objects by name in one static table so each font is created only once per
 * process. "standard" maps to the system default font. The POI symbol font comes from a file in
 * the basic directory when that file exists and loads; otherwise it, like every other name, comes
 * from assets under font/<name>. deleteFromCache drops an entry so the next get creates it again.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.dravirex.engine.common.DravirexEngineCommon;

import java.io.File;
import java.util.Hashtable;

public class DravirexEngineTypefaces {
    private static final Hashtable<String, Typeface> CACHE = new Hashtable<String, Typeface>();

    public static Typeface get(Context c, String name) {
        // The lock makes each check-then-create step atomic, so two threads cannot both create the
        // same font.
        synchronized(CACHE) {
        	
        	if (name.equals("standard")) {
	            if (!CACHE.containsKey("standard")) {
	            	Typeface t = Typeface.defaultFromStyle(Typeface.NORMAL);
	                CACHE.put(name, t);
	            }
	            return CACHE.get(name);
        	}
        	else if (name.equals(DravirexEngineCommon.POI_SYMBOL_FONT)) { 
        		if (!CACHE.containsKey(name)) {
    	        	
    	        	Typeface t = null;
    	        	
    	        	File fontFile = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR, "sentrespoi-webfont.otf");
                    if (fontFile.exists()) {
                    	try {
                    		t = Typeface.createFromFile(fontFile);
                    	} catch (Exception e) {
                    		//ignore
                    	}
                    }
                    // A missing or failed file load falls back to the bundled asset of the same
                    // name.
                    if (t == null) {
                    	t = Typeface.createFromAsset(c.getAssets(), String.format("font/%s", name));
                    }
                    
    	        	CACHE.put(name, t);
    	        }
    	        return CACHE.get(name);
        	}
        	else {
	        	
	            if (!CACHE.containsKey(name)) {
	            	
	            	Typeface t = Typeface.createFromAsset(c.getAssets(), String.format("font/%s", name));
	        		CACHE.put(name, t);
		        }
	            return CACHE.get(name);
        	}
        	
        }
    }
    
    public static void deleteFromCache(String typeface){
    	// Removing an entry makes the next get for that name load the font again.
    	if(CACHE.containsKey(typeface)){
    		CACHE.remove(typeface);
    	}
    }
}
