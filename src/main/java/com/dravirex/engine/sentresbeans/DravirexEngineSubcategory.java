/*
 * Serializable value object pairing a category id with its name, plus a public, mutable type
 * string that defaults to empty. Two instances are equal when catID and type match, so objects
 * with the same id but different types stay distinct as set members or map keys.
 */
package com.dravirex.engine.sentresbeans;

import java.io.Serializable;

public class DravirexEngineSubcategory implements Serializable{
	private static final long serialVersionUID = 1L;
	private String catID;
	private String catName;
	/**
	 * Public and non-final, so changing it after insertion into a hash-based collection changes
	 * the hashCode.
	 */
	public String type = "";
	
	public DravirexEngineSubcategory(String catID, String catName){
		this.catID = catID;
		this.catName = catName;
	}
	public String getCatID() {
		return catID;
	}
	public String getCatName() {
		return catName;
	}
	

	/**
	 * Equality is catID plus type, and catName is ignored; hashCode uses the same two fields.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof DravirexEngineSubcategory){
			DravirexEngineSubcategory other = (DravirexEngineSubcategory) o;
			if(other.getCatID().equals(this.getCatID()) && other.type.equals(this.type))
				return true;
			else
				return false;
		}else
			return false;
	}

	@Override
	public int hashCode() {
		// Combines the same two fields equals compares; catID "5" with type "" gives 31 * 53 + 0 =
		// 1643.
		return 31 * (catID == null ? 0 : catID.hashCode()) + (type == null ? 0 : type.hashCode());
	}
}
