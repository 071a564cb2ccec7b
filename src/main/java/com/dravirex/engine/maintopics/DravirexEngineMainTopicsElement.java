package com.dravirex.engine.maintopics;

import java.util.ArrayList;

/**
 * One hotel main topic: title, slogan, HTML description and its large image URLs.
 */
public class DravirexEngineMainTopicsElement {

	private String title;
	private String slogan;
	private String description;
	/**
	 * Never null; getImages hands out this list itself, so a caller's changes show here.
	 */
	private ArrayList<String> images = new ArrayList<String>();
	
	public DravirexEngineMainTopicsElement(){
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSlogan() {
		return slogan;
	}
	public void setSlogan(String slogan) {
		this.slogan = slogan;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Empty columns (NULL or "") are skipped, so the gallery only gets real URLs.
	 */
	public void addImage(String url) {
		if (url != null && !url.equals("")) {
			images.add(url);
		}
	}
	public ArrayList<String> getImages() {
		return images;
	}
}
