package com.dravirex.engine.info;

import com.dravirex.engine.sentresbeans.DravirexEngineBean;

public class DravirexEngineArticle extends DravirexEngineBean {

	public DravirexEngineArticle()
	{
	}
	
	String subCategroy = "";
	
	public DravirexEngineArticle(String id, boolean defaultVal){
		super(id,defaultVal);
	}
	
	public String getSubCategroy() {
		return subCategroy;
	}
	public void setSubCategroy(String subCategroy) {
		this.subCategroy = subCategroy;
	}
	
	@Override
	public boolean equals(Object o) {
	    // Only the id counts for equality; subCategroy and other fields are ignored. hashCode is
	    // not overridden here, so hash-based collections may not treat equal articles as equal.
	    return o instanceof DravirexEngineArticle && 
	    ((DravirexEngineArticle)o).getId().equals(getId());
	}	
}
