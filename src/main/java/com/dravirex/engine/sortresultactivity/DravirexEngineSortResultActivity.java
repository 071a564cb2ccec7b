/*
 * Builds a screen of sort orders and filters as a single ListView, where each row is one entry of
 * an ordered key-to-label map that onCreate fills from intent extras and global flags in
 * DravirexEngineCommon. The inner adapter picks each row's layout from its key: a reset row, TITLE
 * headers, a radius row, or a checkable row. It sets each check from shared preferences or from
 * the cached key fields. Each row and its checkbox share one click listener, which writes the
 * choice to preferences, updates the cached field where there is one, and redraws the list.
 * Multi-choice filters are stored as comma-joined strings, with "ALL" meaning no restriction.
 */
package com.dravirex.engine.sortresultactivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.regionactivity.DravirexEngineRegion;
import com.dravirex.engine.sentresbeans.DravirexEngineSubcategory;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Screen listing sort orders and filters for a result list. Every choice is written at once to the
 * "dravirex" shared preferences under settingsPrefix, so the calling screen reads the choices from
 * there, not from the returned Intent.
 */
public class DravirexEngineSortResultActivity extends SherlockActivity {

	private ListView sortListView;
	private SortListAdapter sortListAdapter;
	/**
	 * Row order is insertion order, because the adapter copies keySet() in that order. Keys
	 * starting with TITLE become headers, and the region_, category_ and month_ prefixes choose
	 * the filter handling in getView and the click listener. Putting a key a second time replaces
	 * its label but keeps its first position.
	 */
	private LinkedHashMap<String, String> sortItemsHashMap = new LinkedHashMap<String, String>();
	private String sortFor;
	private String selectionType;
	/**
	 * In-memory copies of the stored keys. The click listener updates categoryKey, regionKey and
	 * monthKey after each write, because getView reads these fields rather than preferences.
	 * sortkey is re-read from preferences in every getView call.
	 */
	private String sortkey;
	private String categoryKey;
	private String regionKey;
	private String monthKey;
	/**
	 * Prepended to every preference key this screen reads or writes, so one name such as sort_key
	 * exists separately for each prefix; a missing extra becomes the empty prefix.
	 */
	private String settingsPrefix = null;

	/**
	 * Stay null when the extra is absent or not a list, and then their section is left out of the
	 * map.
	 */
	private ArrayList<DravirexEngineSubcategory> categoryFilter = null;
	private ArrayList<DravirexEngineRegion> regionFilter = null;

	/**
	 * The home arrow goes through onBackPressed, so it finishes with the same RESULT_OK as the
	 * back key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.filter_action));
		getSupportActionBar().setDisplayUseLogoEnabled(
				DravirexEngineCommon.displayLogoActionbar);

		// sortFor is used without a null check in several conditions below, so callers are
		// expected to supply it.
		sortFor = getIntent().getExtras().getString("sortFor");
		selectionType = getIntent().getExtras().getString("selectionType");
		settingsPrefix = getIntent().getExtras().getString("settingsPrefix");
		if(settingsPrefix == null)
			settingsPrefix = "";

		try {
			// The cast is unchecked. If the extra is not an ArrayList the cast throws, the catch
			// below sets the filter to null, and the category section is omitted.
			categoryFilter = (ArrayList<DravirexEngineSubcategory>) getIntent()
					.getExtras().get("categoryFilter");
		} catch (Exception e) {
			e.printStackTrace();
			categoryFilter = null;
		}
		try {
			regionFilter = (ArrayList<DravirexEngineRegion>) getIntent()
					.getExtras().get("regionFilter");
		} catch (Exception e) {
			e.printStackTrace();
			regionFilter = null;
		}
		// Defaults used when nothing is stored yet: NAME_ASC for sorting and ALL for each filter.
		// These match the values the reset row writes or removes.
		sortkey = getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString(
				settingsPrefix + "sort_key", "NAME_ASC");

		categoryKey = getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString(
				settingsPrefix + "category_key", "ALL");
		regionKey = getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString(
				settingsPrefix + "region_key", "ALL");
		monthKey = getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString(
				settingsPrefix + "month_key", "ALL");

		// The reset row is inserted first, so it is always at the top of the list.
		sortItemsHashMap.put("RESET", getString(R.string.RESET_FILTER));

		if (regionFilter != null && regionFilter.size() > 0) {

			sortItemsHashMap.put("TITLE4", getString(R.string.REGION));
			sortItemsHashMap.put("region_ALL", getString(R.string.region_all));

			// Each region row key is "region_" plus its ID. For example, region ID 12 gives key
			// "region_12", and regionKey "3,12" would show that row as checked.
			for (DravirexEngineRegion region_ : regionFilter) {
				String title = region_.regionTitle;
				sortItemsHashMap.put("region_" + region_.regionID,
						title);
			}
		}

		// The radius and near-me filters appear only for tours or pois lists, only when the global
		// radius flag is set, and never when selecting regions or subregions.
		if ((sortFor.equalsIgnoreCase("tours") || sortFor.equalsIgnoreCase("pois"))
				&& DravirexEngineCommon.activateRadiusForListViewFiltering
				&& !"regions".equals(selectionType) && !"subregions".equals(selectionType)) {
		
			sortItemsHashMap.put("TITLE2", getString(R.string.filter_action));
			
			// The winter-operation and overnight rows are shown only for pois, and each has its
			// own global switch.
			if (DravirexEngineCommon.SHOW_WINTER_OPERATION && sortFor.equalsIgnoreCase("pois")) 
				sortItemsHashMap.put("WINTER_OPERATION",
						getString(R.string.ONLY_WINTER_OPEN));			
			if (DravirexEngineCommon.SHOW_OVERNIGHT_ACCOMMODATION && sortFor.equalsIgnoreCase("pois")) 
				sortItemsHashMap.put("OVERNIGHT_ACCOMMODATION",
						getString(R.string.SLEEP_HERE));

			sortItemsHashMap.put("AROUND_ME",
					getString(R.string.ONLY_NEAR_ELEMENTS));
			
			sortItemsHashMap
					.put("RADIUS", getString(R.string.AROUND_ME_RADIUS));
		}

		if (DravirexEngineCommon.enableToursWinterSummerFilter) {
			if (sortFor != null && sortFor.equals("tours")) {
				sortItemsHashMap.put("TITLE5", getString(R.string.type_singular));
				sortItemsHashMap.put("SUMMERWINTER_SUMMER",
						getString(R.string.ONLY_SUMMERTOURS));
				sortItemsHashMap.put("SUMMERWINTER_WINTER",
						getString(R.string.ONLY_WINTERTOURS));
			}
		}
		if (categoryFilter != null && categoryFilter.size() > 0) {

			sortItemsHashMap.put("TITLE3", getString(R.string.SUBCATEGORY));
			sortItemsHashMap.put("category_ALL", getString(R.string.category_all));

			// Category row keys combine type and ID, for example "category_poi_7". The stored
			// category_key holds the part after the prefix, such as "poi_7".
			for (DravirexEngineSubcategory sc : categoryFilter) {
				String title = sc.getCatName();
				sortItemsHashMap.put("category_" + sc.type + "_" + sc.getCatID(),
						title);
			}
		}

		if (sortFor.equalsIgnoreCase("tours")) {
			
			sortItemsHashMap.put("TITLE6", getString(R.string.LOC_RECOMMENDED_MONTHS));
			sortItemsHashMap.put("month_ALL", getString(R.string.showall));
			
			// Builds month_1 to month_12. getMonths() in the default locale is zero-based, so
			// index 0 is labelled under key month_1.
			for (int i = 0; i < 12; i++) {
				DateFormatSymbols dfs = new DateFormatSymbols();
				String[] months = dfs.getMonths();
				sortItemsHashMap.put("month_" + (i + 1), months[i]);
			}
		}
		// Search selections get no sort header and no name or tour sort rows. Only filters are
		// offered there.
		if (selectionType == null || !selectionType.equals("search"))
			sortItemsHashMap.put("TITLE1", getString(R.string.sort));

		// Name sorting is offered for everything except tours when disableABCSorting is set.
		if (!sortFor.equalsIgnoreCase("tours") || !DravirexEngineCommon.disableABCSorting) {
			if(selectionType == null || !selectionType.equals("search")) {
				sortItemsHashMap.put("NAME_ASC", getString(R.string.NAME_ASC));
				sortItemsHashMap
						.put("NAME_DESC", getString(R.string.NAME_DESC));				
			}
		}

		if (sortFor.equalsIgnoreCase("tours")) {
			if(selectionType == null || !selectionType.equals("search")) {
				sortItemsHashMap.put("TIME_REQUIRED_ASC",
						getString(R.string.TIME_REQUIRED_ASC));
				sortItemsHashMap.put("TIME_REQUIRED_DESC",
						getString(R.string.TIME_REQUIRED_DESC));
				sortItemsHashMap
						.put("DISTANCE_ASC", getString(R.string.DISTANCE_ASC));
				sortItemsHashMap.put("DISTANCE_DESC",
						getString(R.string.DISTANCE_DESC));
				sortItemsHashMap.put("HEIGHT_ASC", getString(R.string.HEIGHT_ASC));
				sortItemsHashMap
						.put("HEIGHT_DESC", getString(R.string.HEIGHT_DESC));
				sortItemsHashMap.put("ELEV_ASC", getString(R.string.ELEV_ASC));
				sortItemsHashMap.put("ELEV_DESC", getString(R.string.ELEV_DESC));				
				sortItemsHashMap.put("DIFFICULTY_ASC",
						getString(R.string.DIFFICULTY_ASC));
				sortItemsHashMap.put("DIFFICULTY_DESC",
						getString(R.string.DIFFICULTY_DESC));
			}
		}

		sortListView = new ListView(getApplicationContext());
		sortListView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		sortListView.setBackgroundColor(Color.WHITE);
		// Single choice mode is set on the list, but the checked state shown comes from the
		// CheckBox in each row, which getView sets from preferences.
		sortListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// The divider is a horizontal gradient from transparent through red back to transparent,
		// drawn one pixel high.
		GradientDrawable gd = new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT, new int[] { 0x00000000,
						0xFFFF0000, 0x00000000 });
		
		sortListView.setDivider(gd);
		
		sortListView.setDividerHeight(1);
		
		sortListView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The ArrayAdapter is given no items. Row count and content come from the map passed here,
		// via the overridden getCount and getView.
		sortListAdapter = new SortListAdapter(getApplicationContext(), android.R.layout.simple_list_item_checked, sortItemsHashMap);
		sortListView.setAdapter(sortListAdapter);
		setContentView(sortListView);
	}
	
	
	
	/**
	 * Adapter over the map built in onCreate. Rows are addressed by position into keyList, and
	 * both getView and the click listeners use the current key to decide what to draw or store.
	 */
	private class SortListAdapter extends ArrayAdapter<String> {

		private HashMap<String, String> sortItemsHashMap;
		/**
		 * Snapshot of the map's keys in insertion order; position n in the list is keyList.get(n).
		 */
		private ArrayList<String> keyList = new ArrayList<String>();

		public SortListAdapter(Context context, int textViewResourceId,
				HashMap<String, String> sortItemsHashMap) {
			super(context, textViewResourceId);
			this.sortItemsHashMap = sortItemsHashMap;
			keyList.addAll(this.sortItemsHashMap.keySet());
		}

		public int getCount() {
			// Uses the map size because the ArrayAdapter's own item list is empty.
			return sortItemsHashMap.size();
		}

		@Override
		public int getViewTypeCount() {
			// Row layout types are 0 for reset, 1 for headers, 2 for checkable rows and 3 for
			// radius. getView builds a row's structure only when convertView is null, so these
			// types make sure a recycled view has the same structure as the row it is reused for.
			return 4;
		}

		public int getItemViewType(int position) {

			if(keyList.get(position).equalsIgnoreCase("RESET")) 
				return 0;			
			if(keyList.get(position).startsWith("TITLE")) 
				return 1;
			if(keyList.get(position).equalsIgnoreCase("RADIUS")) 
				return 3;
			
			return 2;
		}
		
		/**
		 * Builds a row's views only on first use. On every call it sets the caption, sets the
		 * check from preferences or the cached keys, and binds the click listener again. Binding
		 * again matters because a recycled view must act for its current position, not the one it
		 * was built for.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
		
			// Re-read each time because choosing a sort row writes sort_key without touching this
			// field. The refresh after that click then checks the new sort row and unchecks the
			// old one.
			sortkey = getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString(
					settingsPrefix + "sort_key", "NAME_ASC");

			String idStr = "";
			LinearLayout currentLinearLayout = null;
			final int position_ = position;
			idStr = keyList.get(position);

			Log.v("EngineSortResultActivity", "getView " + position + " "
					+ convertView + "key=" + idStr);

			// A non-null convertView has the same view type, so it already holds the caption and,
			// for checkable rows, the checkbox.
			currentLinearLayout = (LinearLayout) convertView;

			if (currentLinearLayout == null) {
				Log.v("EngineSortResultActivity", "Create view");
				currentLinearLayout = new LinearLayout(getApplicationContext());
				currentLinearLayout.setTag("cell_tag_" + position_);
				
				currentLinearLayout.setMinimumHeight(DravirexEngineCoreUtils
						.getPixelsFromDP(getContext(), 50));
				
				// Minimum width is taken from the list's width at the moment the row is first
				// built.
				currentLinearLayout.setMinimumWidth(parent.getWidth());
				
				if(!keyList.get(position).startsWith("TITLE")) {
					StateListDrawable bgSelector = new StateListDrawable();
					bgSelector.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR));
					bgSelector.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR));
					// Rows that are neither selected, focused nor pressed fall back to white;
					// headers get no selector and no padding.
					bgSelector.addState(new int[] {	-android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed }, new ColorDrawable(Color.WHITE));
					currentLinearLayout.setBackgroundDrawable(bgSelector);
					currentLinearLayout.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
							DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
							DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
							DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5));
				}
				
				LinearLayout mainCell = new LinearLayout(
						getApplicationContext());

				if(!keyList.get(position).startsWith("TITLE")) {
					mainCell.setPadding(
						DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10), 0,
							DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10), 0);
				}
				else {
					mainCell.setPadding(
							DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 15),
							DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10),
							DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10), 0);
				}
				
				mainCell.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

				// TextView
				TextView cellCaptionView = new TextView(
						getApplicationContext());
				cellCaptionView.setId(R.id.cell_caption_textview);
				cellCaptionView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

				cellCaptionView.setTypeface(DravirexEngineTypefaces.get(
						getApplicationContext(),
						DravirexEngineCommon.SANS_OT_BOLD));

				cellCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				cellCaptionView.setTextColor(Color.BLACK);
				cellCaptionView.setGravity(Gravity.CENTER_VERTICAL);
				// Captions are held to two lines and cut with an ellipsis at the end.
				cellCaptionView.setLines(2);
				cellCaptionView.setEllipsize(TextUtils.TruncateAt.END);

				CheckBox cellAccessoryView = new CheckBox(
						getApplicationContext());
				cellAccessoryView.setId(R.id.accessory_view_checkbox);
				cellAccessoryView.setClickable(true);

				Log.v("EngineSortResultActivity", "sortkey " + sortkey
						+ " keyList.get(position) "
						+ keyList.get(position));

				if (!keyList.get(position)
						.startsWith("TITLE")) {
					setClickListener(position, cellAccessoryView,
							currentLinearLayout);
				}

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				cellAccessoryView.setGravity(Gravity.CENTER_VERTICAL);

				cellAccessoryView.setLayoutParams(params);

				RelativeLayout layout = new RelativeLayout(
						getApplicationContext());
				layout.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				layout.removeAllViews();
				// Only checkable rows get a checkbox. Reset, radius and header rows have none, so
				// findViewById returns null for them below and the null checks there and in
				// setClickListener handle it.
				if (!keyList.get(position)
						.equalsIgnoreCase("RADIUS")) {
					if (!keyList.get(position)
							.equalsIgnoreCase("RESET")
							&& !keyList.get(position).startsWith(
									"TITLE"))
						layout.addView(cellAccessoryView);
					else if (!keyList.get(position).equalsIgnoreCase(
							"RESET")) {
						// Header rows are drawn bold in the standard color; the reset row keeps
						// the black default.
						layout.setClickable(false);
						cellCaptionView.setTextColor(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR);
						cellCaptionView.setTypeface(null, Typeface.BOLD);
					}

				}
				layout.addView(cellCaptionView);
				mainCell.addView(layout);
				currentLinearLayout.addView(mainCell);
			}

			String currentText = sortItemsHashMap.get(keyList
					.get(position));

			TextView cellCaptionView = (TextView) currentLinearLayout
					.findViewById(R.id.cell_caption_textview);
			// The radius row appends the stored radius. For example, with a stored radius of 10
			// the caption becomes the label followed by " 10 km".
			cellCaptionView
					.setText(keyList
							.get(position).equals(
									"RADIUS")
							? currentText
									+ " "
									+ DravirexEngineCommon.getAroundMeRadius(getApplicationContext())
									+ " km"
							: currentText);

			CheckBox cellAccessoryView = (CheckBox) currentLinearLayout
					.findViewById(R.id.accessory_view_checkbox);

			if (cellAccessoryView != null) {
				if (keyList.get(position)
						.equals("AROUND_ME")) {
					cellAccessoryView
							.setChecked(getSharedPreferences(
									"dravirex", 0)
									.getBoolean(
											settingsPrefix + "AROUND_ME_LISTVIEW",
											false));
				}
				else if(keyList.get(position)
						.equals("WINTER_OPERATION")) {
					cellAccessoryView
							.setChecked(getSharedPreferences(
									"dravirex", 0)
									.getBoolean(
											settingsPrefix + "WINTER_OPERATION",
											false));				
				}
				else if (keyList.get(position)
						.equals("OVERNIGHT_ACCOMMODATION")) {
					cellAccessoryView
							.setChecked(getSharedPreferences(
									"dravirex", 0)
									.getBoolean(
											settingsPrefix + "OVERNIGHT_ACCOMMODATION",
											false));
				}
				else if (keyList.get(position)
						.startsWith("SUMMERWINTER")) {
					boolean isWinter = getSharedPreferences(
							"dravirex", 0).getBoolean(
							settingsPrefix + "ONLY_WINTER", false);
					boolean isSummer = getSharedPreferences(
							"dravirex", 0).getBoolean(
							settingsPrefix + "ONLY_SUMMER", false);

					if (keyList.get(position).equals(
							"SUMMERWINTER_SUMMER"))
						cellAccessoryView.setChecked(isSummer);

					if (keyList.get(position).equals(
							"SUMMERWINTER_WINTER"))
						cellAccessoryView.setChecked(isWinter);
					

				}
				else if (keyList.get(position).startsWith("category_")) {
					// A row is checked when its key part is one of the comma-separated stored
					// entries or equals the whole stored string. With categoryKey "poi_3,poi_7",
					// rows poi_3 and poi_7 are checked. With "ALL", only the category_ALL row is
					// checked, since its key part is "ALL".
					String[] categoryKeys = categoryKey.split(",");
					boolean contains = false;
					String elementKey = keyList.get(position).replace("category_", "");

					for(String s : categoryKeys) {
						if(s.equals(elementKey))
							contains = true;
					}
					if(contains == false && !categoryKey.trim().equals(elementKey))
						cellAccessoryView.setChecked(false);					
					else	
						cellAccessoryView.setChecked(true);
				}
				else if (keyList.get(position).startsWith("region_")) {
					// Same membership test as for categories, against regionKey.
					String[] categoryKeys = regionKey.split(",");
					boolean contains = false;
					String elementKey = keyList.get(position).replace("region_", "");

					for(String s : categoryKeys) {
						if(s.equals(elementKey))
							contains = true;
					}
					if(contains == false && !regionKey.trim().equals(elementKey))
						cellAccessoryView.setChecked(false);					
					else	
						cellAccessoryView.setChecked(true);
				}
				else if (keyList.get(position).startsWith("month_")) {
					// Same test against monthKey, whose entries are month numbers 1 to 12.
					String[] categoryKeys = monthKey.split(",");
					boolean contains = false;
					String elementKey = keyList.get(position).replace("month_", "");

					for(String s : categoryKeys) {
						if(s.equals(elementKey))
							contains = true;
					}
					if(contains == false && !monthKey.trim().equals(elementKey))
						cellAccessoryView.setChecked(false);					
					else	
						cellAccessoryView.setChecked(true);
				}
				else {
					// Any other checkable row is a sort order and is checked only when its key
					// equals the stored sort_key, which gives single-choice behaviour across all
					// the sort rows.
					if (sortkey.trim().equals(
							keyList.get(position))) {
						cellAccessoryView.setChecked(true);
					} else {
						cellAccessoryView.setChecked(false);
					}
				}
			}

			// Header rows never get a listener. Every other row is bound on each call;
			// setClickListener clears the old listener before setting the new one.
			if (!keyList.get(position)
					.equalsIgnoreCase("TITLE1") && !keyList.get(position).startsWith("TITLE")) 
				setClickListener(position, cellAccessoryView, currentLinearLayout);
			
			return currentLinearLayout;
		}

		/**
		 * Shows a single-choice list of radii, preselects the stored one, stores the picked value
		 * and redraws the list so the radius row's caption shows it.
		 */
		private void showAroundMeDialog() {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					DravirexEngineSortResultActivity.this);

			int actualRadius = DravirexEngineCommon.getAroundMeRadius(DravirexEngineSortResultActivity.this);
			
			int checkedItem = 15;
			// Maps a radius to its list index as radius/5 - 1, for example 25 becomes index 4.
			// This assumes the entries go up in steps of 5 from 5. Radii that are not positive
			// multiples of 5 preselect index 15 instead.
			if((actualRadius % 5 == 0) && actualRadius > 0)
				checkedItem = (actualRadius / 5) - 1;
			
			builder.setSingleChoiceItems(R.array.around_me_radius_selection,
					checkedItem, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								String[] items = getResources().getStringArray(
										R.array.around_me_radius_selection);
								if (which >= 0 && which < items.length) {
									// The number is taken from the entry's text by removing "km"
									// and spaces, so "25 km" becomes 25. An entry that does not
									// parse throws inside the try, and then nothing is stored and
									// the dialog stays open.
									String selected = items[which].replace("km",
											"").replace(" ", "");
									int radius = Integer.parseInt(selected);
									Log.v("breakdevAROUNDME",
											"selected radius = " + radius);
									DravirexEngineCommon.setAroundMeRadius(DravirexEngineSortResultActivity.this, radius);
								}
								dialog.dismiss();
								// Redraws the rows so the radius row's caption shows the new
								// value.
								notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

			builder.setCancelable(true);
			builder.setTitle(R.string.AROUND_ME_RADIUS);
			builder.create().show();

		}

		/**
		 * Builds one listener and attaches it to both the row and its checkbox. The listener
		 * branches on the row's key. The view passed in tells which was tapped: the checkbox has
		 * already toggled itself, while a tap on the row must toggle the checkbox by hand.
		 */
		private void setClickListener(final int position_, final CheckBox cellAccessoryView2,
				final LinearLayout currentLinearLayout2) {

			currentLinearLayout2.setOnClickListener(null);

			View.OnClickListener oncl = new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Log.v("EngineSortResultActivity", "v " + v
							+ " keyList.get(position) "
							+ keyList.get(position_));
					Log.v("jj",keyList.get(position_));
					
					if (keyList.get(position_).equalsIgnoreCase(
							"RESET")) {
						// Reset removes the filter keys so that reads fall back to "ALL" or false,
						// sets sorting back to NAME_ASC, and clears the three flags. It then
						// leaves the screen at once.
						getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()						
								.remove(settingsPrefix + "category_key")
								.remove(settingsPrefix + "month_key")
								.remove(settingsPrefix + "region_key")
								.remove(settingsPrefix + "ONLY_SUMMER")
								.remove(settingsPrefix + "ONLY_WINTER")
								.putString(settingsPrefix + "sort_key", "NAME_ASC")
								.putBoolean(settingsPrefix + "AROUND_ME_LISTVIEW", false)
								.putBoolean(settingsPrefix + "OVERNIGHT_ACCOMMODATION", false)
								.putBoolean(settingsPrefix + "WINTER_OPERATION", false).commit();
						
						onBackPressed();
					}
					
				
					else if (keyList.get(position_)
							.equalsIgnoreCase("RADIUS")) {
						// The refresh here runs as soon as the dialog is shown, before any choice
						// is made; the dialog's own listener refreshes again after a pick.
						showAroundMeDialog();
						sortListAdapter.notifyDataSetChanged();
					}
					
					else if (keyList.get(position_)
							.equalsIgnoreCase("AROUND_ME")) {
						
						// Stops when location permission is missing, undoing a tap on the checkbox
						// itself. The true argument is passed through to that check.
						if(DravirexEngineCoreUtils.checkHasPermissionsGPS(DravirexEngineSortResultActivity.this, true) == false) {
							if (v instanceof CheckBox)
								cellAccessoryView2.setChecked(!cellAccessoryView2.isChecked());
							return;
						}							
						
						// Only turning the filter on needs a GPS fix. A tap on the checkbox itself
						// has already toggled it, so there a checked box means turning on. Without
						// a fix the user is offered the location settings, and the box stays
						// unchecked.
						if ((v instanceof CheckBox) == cellAccessoryView2.isChecked()
								&& !DravirexEngineGPSModule.getInstance(
										getApplicationContext())
										.currentGPSLocationUpdated()) {

							AlertDialog.Builder builder = new AlertDialog.Builder(
									DravirexEngineSortResultActivity.this);
							builder.setMessage(R.string.no_gps_enabled)
									.setCancelable(false)
									.setNegativeButton(
											getString(R.string.okay),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.dismiss();
												}
											})
									.setPositiveButton(
											getString(R.string.gpssettings),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
						
													startActivity(new Intent(
															Settings.ACTION_LOCATION_SOURCE_SETTINGS));
												}
											});
							AlertDialog alert = builder.create();
							alert.show();
							cellAccessoryView2.setChecked(false);
							return;
						}

						if (!(v instanceof CheckBox))
							cellAccessoryView2
									.setChecked(!cellAccessoryView2
											.isChecked());
						getSharedPreferences("dravirex", Context.MODE_PRIVATE)
								.edit()
								.putBoolean(settingsPrefix + "AROUND_ME_LISTVIEW",
										cellAccessoryView2.isChecked())
								.commit();
					}
					
					else if (keyList.get(position_)
							.equalsIgnoreCase("WINTER_OPERATION")) {
						
						// A tap on the row has not touched the checkbox, so the state is flipped
						// here. The checkbox state is then the value that gets stored.
						if (!(v instanceof CheckBox))
							cellAccessoryView2
									.setChecked(!cellAccessoryView2
											.isChecked());
						getSharedPreferences("dravirex", Context.MODE_PRIVATE)
								.edit()
								.putBoolean(settingsPrefix + "WINTER_OPERATION",
										cellAccessoryView2.isChecked())
								.commit();
					}
					
					else if (keyList.get(position_)
							.equalsIgnoreCase("OVERNIGHT_ACCOMMODATION")) {
						
						if (!(v instanceof CheckBox))
							cellAccessoryView2
									.setChecked(!cellAccessoryView2
											.isChecked());
						getSharedPreferences("dravirex", Context.MODE_PRIVATE)
								.edit()
								.putBoolean(settingsPrefix + "OVERNIGHT_ACCOMMODATION",
										cellAccessoryView2.isChecked())
								.commit();
					}
					
					
					else if (keyList.get(position_).startsWith(
							"SUMMERWINTER")) {
						if (!(v instanceof CheckBox))
							cellAccessoryView2
									.setChecked(!cellAccessoryView2
											.isChecked());

						boolean isWinter = false;
						boolean isSummer = false;
						// Only the flag for the tapped row can become true; the other one is
						// always written as false. So checking summer clears winter and the
						// reverse, and unchecking either clears both.
						if (keyList.get(position_).equals(
								"SUMMERWINTER_SUMMER"))
							isSummer = cellAccessoryView2.isChecked();
						if (keyList.get(position_).equals(
								"SUMMERWINTER_WINTER"))
							isWinter = cellAccessoryView2.isChecked();

						getSharedPreferences("dravirex", Context.MODE_PRIVATE)
								.edit()
								.putBoolean(settingsPrefix + "ONLY_WINTER",
										isWinter).commit();
						getSharedPreferences("dravirex", Context.MODE_PRIVATE)
								.edit()
								.putBoolean(settingsPrefix + "ONLY_SUMMER",
										isSummer).commit();

					} 
					
					else if (keyList.get(position_).startsWith("category_")) {
						// Checking a category adds it to the list; if the stored key was "ALL",
						// the list starts empty. For example, from "ALL", checking poi_3 then
						// poi_7 stores "poi_3,poi_7". Checking the "all" row stores "ALL" and
						// drops every single choice.
						if (!(v instanceof CheckBox) && cellAccessoryView2 != null)
							cellAccessoryView2
							.setChecked(!cellAccessoryView2
									.isChecked());
						
						String elementKey = keyList.get(position_).replace("category_", "");						
						
						String saveKey = "";
						if(cellAccessoryView2.isChecked() == true) {
							
							if(!elementKey.equals("ALL")) {
								String[] categoryKeys = categoryKey.equals("ALL") ? new String[0] : categoryKey.split(",");
								List<String> list = new ArrayList<String>(Arrays.asList(categoryKeys));	
								list.add(elementKey);
								
								for(int i = 0;i<list.size();i++) {
									saveKey += list.get(i);									
									if(i!=list.size()-1)
										saveKey += ",";
								}
							}
							else
								saveKey = "ALL";
						}
						else {
							
							// Unchecking removes the entry, so "poi_3,poi_7" minus poi_7 gives
							// "poi_3", and removing the last entry leaves an empty string.
							// Unchecking the "all" row while other entries are stored removes
							// nothing, because "ALL" is not in that list.
							if(!categoryKey.equals("ALL") || !elementKey.equals("ALL")) {
								String[] categoryKeys = categoryKey.equals("ALL") ? new String[0] : categoryKey.split(",");
								List<String> list = new ArrayList<String>(Arrays.asList(categoryKeys));	
								list.remove(elementKey);
								for(int i = 0;i<list.size();i++) {
									saveKey += list.get(i);									
									if(i!=list.size()-1)
										saveKey += ",";
								}
							}
							else {
								// Unchecking "all" while the key is already "ALL" keeps "ALL". The
								// refresh then checks that row again, because getView finds "ALL"
								// in the key.
								cellAccessoryView2.setSelected(true);
								saveKey = "ALL";
							}
							
						}
						
						
						// in case of empty unselect
						if(saveKey.equals(""))
							saveKey = "ALL";
						
						
						Log.v("breakdevSort", "saveKey=" + saveKey);

						getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
								.putString(settingsPrefix + "category_key", saveKey).commit();
						// getView reads this field rather than preferences, so it must be updated
						// for the refresh to show the change.
						categoryKey = saveKey;
					
					} 
					
					
					else if (keyList.get(position_).startsWith("region_")) {
						// Same add and remove rules as categories, applied to regionKey and stored
						// under region_key.
						if (!(v instanceof CheckBox))
							cellAccessoryView2
							.setChecked(!cellAccessoryView2
									.isChecked());
						
						String elementKey = keyList.get(position_).replace("region_", "");						
						
						String saveKey = "";
						if(cellAccessoryView2.isChecked() == true) {
							
							if(!elementKey.equals("ALL")) {
								String[] categoryKeys = regionKey.equals("ALL") ? new String[0] : regionKey.split(",");
								List<String> list = new ArrayList<String>(Arrays.asList(categoryKeys));	
								list.add(elementKey);
								
								for(int i = 0;i<list.size();i++) {
									saveKey += list.get(i);									
									if(i!=list.size()-1)
										saveKey += ",";
								}
							}
							else
								saveKey = "ALL";
						}
						else {
							
							if(!regionKey.equals("ALL") || !elementKey.equals("ALL")) {
								String[] categoryKeys = regionKey.equals("ALL") ? new String[0] : regionKey.split(",");
								List<String> list = new ArrayList<String>(Arrays.asList(categoryKeys));	
								list.remove(elementKey);
								for(int i = 0;i<list.size();i++) {
									saveKey += list.get(i);									
									if(i!=list.size()-1)
										saveKey += ",";
								}
							}
							else {
								cellAccessoryView2.setSelected(true);
								saveKey = "ALL";
							}
							
						}
						
						
						// in case of empty unselect
						if(saveKey.equals(""))
							saveKey = "ALL";
						
						
						Log.v("breakdevSort", "saveKey=" + saveKey);

						getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
								.putString(settingsPrefix + "region_key", saveKey).commit();
						regionKey = saveKey;
					
					} 
					else if (keyList.get(position_).startsWith("month_")) {
						// Same rules again, for month numbers stored under month_key.
						if (!(v instanceof CheckBox))
							cellAccessoryView2
							.setChecked(!cellAccessoryView2
									.isChecked());
						
						String elementKey = keyList.get(position_).replace("month_", "");						
						
						String saveKey = "";
						if(cellAccessoryView2.isChecked() == true) {
							
							if(!elementKey.equals("ALL")) {
								String[] categoryKeys = monthKey.equals("ALL") ? new String[0] : monthKey.split(",");
								List<String> list = new ArrayList<String>(Arrays.asList(categoryKeys));	
								list.add(elementKey);
								
								for(int i = 0;i<list.size();i++) {
									saveKey += list.get(i);									
									if(i!=list.size()-1)
										saveKey += ",";
								}
							}
							else
								saveKey = "ALL";
						}
						else {
							
							if(!monthKey.equals("ALL") || !elementKey.equals("ALL")) {
								String[] categoryKeys = monthKey.equals("ALL") ? new String[0] : monthKey.split(",");
								List<String> list = new ArrayList<String>(Arrays.asList(categoryKeys));	
								list.remove(elementKey);
								for(int i = 0;i<list.size();i++) {
									saveKey += list.get(i);									
									if(i!=list.size()-1)
										saveKey += ",";
								}
							}
							else {
								cellAccessoryView2.setSelected(true);
								saveKey = "ALL";
							}
							
						}
						
						
						// in case of empty unselect
						if(saveKey.equals(""))
							saveKey = "ALL";
						
						
						Log.v("breakdevSort", "saveKey=" + saveKey);

						getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
								.putString(settingsPrefix + "month_key", saveKey).commit();
						monthKey = saveKey;
					
					} 
					
					else {
						// A tap on a sort row always checks it, while a tap on the checkbox may
						// uncheck it. In both cases the key is stored as sort_key, and the refresh
						// redraws the checks from sort_key, so the tapped row ends up checked.
						if (!(v instanceof CheckBox))
							if (cellAccessoryView2 != null)
								cellAccessoryView2.setChecked(true);

						getSharedPreferences("dravirex", Context.MODE_PRIVATE)
								.edit()
								.putString(settingsPrefix + "sort_key",
										keyList.get(position_))
								.commit();
						
					}

					// Redraws every visible row so the checks match what was just stored,
					// including the rows that depend on it, such as the other sort rows or the
					// other summer/winter row.
					notifyDataSetChanged();

				}
			};

			currentLinearLayout2.setOnClickListener(oncl);
			// Rows without a checkbox respond only to taps on the row itself.
			if(cellAccessoryView2 != null)
				cellAccessoryView2.setOnClickListener(oncl);
		}
	}
	
	public void onBackPressed() {
		// Always returns RESULT_OK with an empty Intent; the choices themselves are in shared
		// preferences.
		setResult(RESULT_OK, new Intent());
		finish();
	}
}
