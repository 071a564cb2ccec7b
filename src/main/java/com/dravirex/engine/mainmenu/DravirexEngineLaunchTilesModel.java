/*
 * Holds the data for one launch tile: its letter or drawable icon, its title and background color,
 * and the filters it carries (app category, book IDs, categories, subcategories, object type,
 * tag). Each constructor fills a different subset of these and copies iconTitle into
 * navigationTitle. Any field a constructor skips keeps its default: null, -1, an empty array or
 * white.
 */
package com.dravirex.engine.mainmenu;

import android.content.Context;
import android.graphics.Color;

import com.dravirex.engine.utils.DravirexEngineCoreUtils;

public class DravirexEngineLaunchTilesModel {
	
	public String iconLetter = null;
	public String iconTitle = null;
	public String navigationTitle = null;
	public int backgroundColor = Color.WHITE;
	/**
	 * -1 means the tile has no drawable icon.
	 */
	public int iconDrawableRes = -1;
	/**
	 * -1 means the tile has no app category; only the Context constructor sets one.
	 */
	public int appCategory = -1;
	public int[] bookIDs = {};
	public String tag = null;
	public int[] categories = {};
	public int[] subcategories = {};
	public String objectType = null;
	public String trackingName = null;
		
	public int defaultIconFontSize = 35;
	public int defaultIconBottomMargin = 5;
	public int defaultIconTopMargin = 15;
	
	/**
	 * The title comes from the category through getNameForCategory, so the caller passes only the
	 * category number.
	 */
	public DravirexEngineLaunchTilesModel(Context context, String iconLetter, int appCategory, int backgroundColor) {
		this.iconLetter = iconLetter;
		iconTitle = DravirexEngineCoreUtils.getNameForCategory(context, appCategory);
		this.backgroundColor = backgroundColor;
		this.appCategory = appCategory;
		navigationTitle = iconTitle;
	}
	
	/**
	 * iconTitle is never set in this constructor, so navigationTitle stays null here.
	 */
	public DravirexEngineLaunchTilesModel(int iconResourceID, int backgroundColor, String tag) {
		this.backgroundColor = backgroundColor;
		iconDrawableRes = iconResourceID;
		this.tag = tag;
		navigationTitle = iconTitle;
	}
	
	public DravirexEngineLaunchTilesModel(String iconLetter, String iconTitle, int backgroundColor, String tag) {
		this.iconLetter = iconLetter;
		this.iconTitle = iconTitle;
		this.backgroundColor = backgroundColor;
		this.tag = tag;
		navigationTitle = iconTitle;
	}
	
	public DravirexEngineLaunchTilesModel(String iconLetter, String iconTitle, int backgroundColor, String tag, String objectType) {
		this.iconLetter = iconLetter;
		this.iconTitle = iconTitle;
		this.backgroundColor = backgroundColor;
		this.tag = tag;
		this.objectType = objectType;
		navigationTitle = iconTitle;
	}
	
	public DravirexEngineLaunchTilesModel(String iconLetter, String iconTitle, int backgroundColor, String tag, int[] categories) {
		this.iconLetter = iconLetter;
		this.iconTitle = iconTitle;
		this.backgroundColor = backgroundColor;
		this.tag = tag;
		this.categories = categories;
		navigationTitle = iconTitle;
	}
	
	public DravirexEngineLaunchTilesModel(String iconLetter, String iconTitle, int backgroundColor, String tag, int[] categories, int[] subcategories) {
		this.iconLetter = iconLetter;
		this.iconTitle = iconTitle;
		this.backgroundColor = backgroundColor;
		this.tag = tag;
		this.categories = categories;
		this.subcategories = subcategories;
		navigationTitle = iconTitle;
	}
	
	public DravirexEngineLaunchTilesModel(String iconLetter, String iconTitle, int backgroundColor, String tag, int[] categories, int[] subcategories, int[] bookIDs) {
		this.iconLetter = iconLetter;
		this.iconTitle = iconTitle;
		this.backgroundColor = backgroundColor;
		this.tag = tag;
		this.categories = categories;
		this.subcategories = subcategories;
		this.bookIDs = bookIDs;
		navigationTitle = iconTitle;
	}
	
}
