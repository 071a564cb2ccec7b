/*
 * Holds the display data for one list entry: a title, an id, an optional drawable resource id, two
 * image URLs, a description, a numeric section and flags that mark the entry as a section header.
 * Instances are filled through setters or one of three constructors and read back by list code.
 * Each accessor touches only its own field, except isExtraLargeHeader, which combines two flags.
 */
package com.dravirex.engine.sentresbeans;

public class DravirexEngineBean {
	
	private String title;
	/**
	 * Starts at -1 until setImageRes stores a resource id.
	 */
	private int imageRES = -1;
	private String imageURL;
	private String imageURLLarge;
	private String id;
	private boolean sectionHeader = false;
	private boolean extraLargeHeader;
	/**
	 * One-way: this only sets the flag to true and takes no argument.
	 */
	public void setExtraLargeHeader(){
		this.extraLargeHeader = true;
	}
	/**
	 * True only when both flags are set. A bean built with (title, true) and then
	 * setExtraLargeHeader() returns true, but a later setSectionHeader(false) makes it return
	 * false while the stored flag stays set.
	 */
	public boolean isExtraLargeHeader(){
		return this.isSectionHeader() && this.extraLargeHeader;
	}
	
	/**
	 * Defaults to 0. The subcategory list uses 0 for its leading "all" entry and 1 for database
	 * rows.
	 */
	private int section = 0;
	private String description;
	
	public DravirexEngineBean(){
		
	}
	
	public void setId(String id){
		this.id = id;
	}
	public String getId() {
		return id;
	}
	
	public DravirexEngineBean(String id){
		this.id = id;
	}
	public DravirexEngineBean(String title, boolean sectionHeader){
		this.title = title;
		this.sectionHeader = sectionHeader;
	}
	
	public void setImageRes(int imageResID){
		this.imageRES = imageResID;
	}
	public int getImageRES(){
		return imageRES;
	}
	
	public String getImageURL() {
		return imageURL;
	}
	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
	public String getImageURLLarge() {
		return imageURLLarge;
	}
	public void setImageURLLarge(String imageURLLarge) {
		this.imageURLLarge = imageURLLarge;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setSectionHeader(boolean sectionHeader) {
		this.sectionHeader = sectionHeader;
	}
	public boolean isSectionHeader(){
		return sectionHeader;
	}
	public void setSection(int section) {
		this.section = section;
	}
	public int getSection() {
		return section;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	
	@Override
	public String toString() {
		// Only title and id appear here, with no separator between them.
		return "DravirexBean [tile=" + title + "id=" + id + "]";
	}
	
	
	
}
