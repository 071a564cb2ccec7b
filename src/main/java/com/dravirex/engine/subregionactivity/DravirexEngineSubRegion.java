package com.dravirex.engine.subregionactivity;

import com.dravirex.engine.sentresbeans.DravirexEngineBean;

/**
 * Class DravirexEngineSubRegion
 * 
 * <p>
 * This class holds the data of a region or subregion entry in the subregion list
 * </p>
 * 
 */
public class DravirexEngineSubRegion extends DravirexEngineBean {

	/**
	 * Creates an entry with no title or header flag; the loaders fill id, title and section
	 * through setters.
	 */
	public DravirexEngineSubRegion() {

	}

	/**
	 * Creates a section header row; header entries are skipped by the click handler and drawn with
	 * the header style.
	 */
	public DravirexEngineSubRegion(String title, boolean header) {
		super(title, header);
	}
}
