package com.dravirex.engine.map.items;

/**
 * One cell of the map filter grid: a main category or a subcategory with its title, colour
 * ("#rrggbb") and glyph. Two items are equal when their category ids are equal.
 */
public class DravirexEngineCategoryFilterItem {

	private int categoryID;
	private String title;
	private String color;
	private String icon;
	/**
	 * Filter state, false until set. It takes no part in equals or hashCode, so toggling it keeps
	 * an item findable in sets and lists.
	 */
	private boolean visible = false;
	
	public DravirexEngineCategoryFilterItem(int categoryID, String title, String color, String icon){
		this.categoryID = categoryID;
		this.title = title;
		this.color = color;
		this.icon = icon;
	}
	
	public int getCategoryID() {
		return categoryID;
	}
	public String getTitle() {
		return title;
	}
	public String getColor() {
		return color;
	}
	public String getIcon() {
		return icon;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	@Override
	public boolean equals(Object o) {
		return o instanceof DravirexEngineCategoryFilterItem && 
		((DravirexEngineCategoryFilterItem)o).categoryID == categoryID;
	}
	
	@Override
	public int hashCode() {
		// The id itself serves as hash, matching equals, which compares ids only.
		return categoryID;
	}
}
