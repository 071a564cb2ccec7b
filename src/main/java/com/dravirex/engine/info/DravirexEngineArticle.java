package com.dravirex.engine.info;

import com.dravirex.engine.sentresbeans.DravirexEngineBean;

public class DravirexEngineArticle extends DravirexEngineBean {

	public DravirexEngineArticle()
	{
	}
	
	String subCategory = "";
	
	public DravirexEngineArticle(String title, boolean sectionHeader){
		super(title,sectionHeader);
	}
	
	public String getSubCategory() {
		return subCategory;
	}
	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}
	
	@Override
	public boolean equals(Object o) {
	    // Only the id counts for equality; subCategory and other fields are ignored. hashCode is
	    // not overridden here, so hash-based collections may not treat equal articles as equal.
	    return o instanceof DravirexEngineArticle && 
	    ((DravirexEngineArticle)o).getId().equals(getId());
	}	
}
