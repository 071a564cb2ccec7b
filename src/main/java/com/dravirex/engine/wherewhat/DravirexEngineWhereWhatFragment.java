/*
 * Drives a where/what search screen: a where button, a what button, a search button, an optional
 * login button, an optional QR button and an action-bar search field. Choices come back from the
 * region activity (request 1) and the category activity (request 2) in onActivityResult, which
 * writes them to the "dravirex" shared preferences and to the static flags searchWhereAll and
 * searchWhatAll. onResume reads the preferences back through checkGlobalDravirexAppValues, then
 * updateButtonLabels looks up titles in the database and rebuilds both labels, so those two calls
 * must run in that order. Both search paths store "current_list", set
 * "dravirex_search_button_clicked", ask the host to reload its map and move the action bar to
 * position 1.
 */
package com.dravirex.engine.wherewhat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.dravirex.engine.categoryactivity.DravirexEngineCategoryActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.loginactivity.DravirexEngineLoginActivity;
import com.dravirex.engine.regionactivity.DravirexEngineRegionActivity;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineColoredButton;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineFragmentManager;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineWhereWhatButton;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DravirexEngineWhereWhatFragment extends SherlockFragment {

	/**
	 * Copy of "select_whole_tyrol_from_where", refreshed in checkGlobalDravirexAppValues; it wins
	 * over every other where choice in updateButtonLabels.
	 */
	private boolean selectedWholeTyrol = false;
	private boolean aroundMe = false;
	/**
	 * True while no place has been narrowed. It is set by the activity results and the onResume
	 * fallback, and onActivityCreated derives it from the stored where label. Being static, it is
	 * shared by every instance in the process.
	 */
	public static boolean searchWhereAll = true;
	/**
	 * True while "what" is left open, either on first start or after "all_cats". startSearch
	 * refuses to run only when this flag and searchWhereAll are both true.
	 */
	public static boolean searchWhatAll = true;
	/**
	 * These six ids are filled by checkGlobalDravirexAppValues with an empty-string default, so an
	 * absent key reads as "" rather than null.
	 */
	private String selectedRegionID;
	private String selectedSubRegionID;
	private String selectedCategoryID;
	private String selectedSubCategoryID;
	private String selectedPOIID;
	private String selectedSubPOIID;

	/**
	 * Bound in onActivityCreated, which runs before onResume, so updateButtonLabels can write to
	 * both buttons.
	 */
	private DravirexEngineWhereWhatButton whereButton;
	private DravirexEngineWhereWhatButton whatButton;
	/**
	 * Set only once the search menu item (id 1) is selected; the submit listener uses it to clear
	 * focus.
	 */
	private SearchView search;

	/**
	 * Null when the login function is disabled; updateButtonLabels checks for that before setting
	 * its text.
	 */
	private DravirexEngineColoredButton loginButton;

	/**
	 * Builds the action-bar search item. The SearchView takes the action bar's themed context, is
	 * expanded (not iconified) and has its focus cleared, so it does not take focus when the menu
	 * is created. Item id 1 is the id onOptionsItemSelected matches.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		final SearchView view = new SearchView(getSherlockActivity()
				.getSupportActionBar().getThemedContext());
		view.setQueryHint(getSherlockActivity().getString(R.string.search_hint));
		view.setIconified(false);
		view.clearFocus();
		// SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW lets the item sit as an icon and expand into the
		// SearchView; collapseActionView in the submit handler relies on this flag.
		menu.add(Menu.NONE, 1, 1, R.string.search)
				.setIcon(android.R.drawable.ic_menu_search)
				.setActionView(view)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The query listener is attached only when item 1 is selected, that is when the user opens the
	 * field, and it is attached again on each selection. The result of super is returned either
	 * way.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == 1) {
			search = (SearchView) item.getActionView();
			search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(final String query) {
					// On submit, the list title becomes the search label plus the query. For
					// example, query "castle" gives "<search>: castle". The raw query is then
					// stored as "search_value", and the clicked flag marks that a search is
					// pending.
					Log.v("tourguide", "The Query should be submitted: " + query);
					getSherlockActivity()
							.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
							.edit()
							.putString("current_list",
									getString(R.string.search) + ": " + query)
							.commit();
					search.clearFocus();
					// Collapsing turns the field back into an icon, so the next open selects item
					// 1 again and re-attaches this listener.
					item.collapseActionView();
					getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE)
							.edit().putString("search_value", query).commit();
					getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE)
							.edit()
							.putBoolean("dravirex_search_button_clicked", true)
							.commit();

					// Only hosts that implement DravirexEngineFragmentManager support a forced map
					// reload; for any other host the ClassCastException is swallowed and the
					// search goes on.
					try {
						((DravirexEngineFragmentManager) getSherlockActivity())
								.setForceReloadMap();
					} catch (Exception e) {

					}
					// getTabAt(1) is the second tab, the same position that startSearch selects
					// through setSelectedNavigationItem(1).
					getSherlockActivity()
							.getSupportActionBar()
							.selectTab(
									getSherlockActivity()
											.getSupportActionBar().getTabAt(1));
					// The raw query text is appended to the tracked path.
					DravirexEngineGoogleAnalyticsManager
							.getInstance()
							.trackView(
									getActivity(),
									"/where_what/search?query="
											+ query,
									"DravirexEngineWhereWhatFragmentSeachAction");
					return true;

				}

				// Returning false leaves the SearchView's default handling in place; nothing
				// happens on each keystroke.
				@Override
				public boolean onQueryTextChange(final String newText) {
					return false;

				}

			});
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu for this
	 * fragment.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Resets every where/what selection to its empty state. The flags are written false instead of
	 * removed, because readers fall back to their own defaults, and
	 * "select_whole_tyrol_from_where" falls back to true in checkGlobalDravirexAppValues.
	 */
	private void clearVars() {
		// Each key gets its own editor and synchronous commit, so each write is on disk before the
		// next one starts. Neither static flag is touched here, so callers set searchWhereAll and
		// searchWhatAll themselves afterwards.
		getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
				.putBoolean("select_whole_tyrol_from_where", false).commit();
		getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
				.putBoolean("around_me", false).commit();
		getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
				.remove("select_region_for_subregion_view").commit();
		getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
				.remove("selected_sub_region_id_where").commit();
		getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
				.remove("selected_category_id_where").commit();
		getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
				.remove("selected_subcategory_id_where").commit();
		getSherlockActivity()
				.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
				.edit()
				.remove("selected_poi_category_for_subcategory_view")
				.commit();
		getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
				.remove("selected_sub_poi_id").commit();
		// The key really is spelled "selecte_all_categories"; updateButtonLabels writes the same
		// spelling, so any reader must match it exactly.
		getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
				.remove("selecte_all_categories").commit();
	}

	/**
	 * Dispatches on request code: 0 for a scanner result, 1 for the region activity started by
	 * openRegionActivity, and 2 for the category activity started by openCategoryActivity. Each
	 * branch acts only on RESULT_OK. The login button also starts its activity with request code
	 * 0, so its results arrive in the first branch.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		Log.v("tourguide", "onActivityResult called on WhereWhatFragment");
		Log.d("EngineMoreActivity", "onActivityResult");
		// QR Scanner returns
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getStringExtra("SCAN_RESULT");
				Log.d("EngineMoreActivity", "result = " + result
						+ " format = "
						+ data.getStringExtra("SCAN_RESULT_FORMAT"));
				// A result starting with the first portal prefix is rewritten to the app's own qr
				// scheme with the rest kept. For example, that prefix followed by "abc" becomes
				// the qr scheme followed by "abc". The second prefix is treated the same way.
				if (result.matches("^http://www.qr-portal.example/qr/(.*)")) {
					result = "dravirex://qr/"
							+ result.replaceFirst(
									"http://www.qr-portal.example/qr/", "");
				} else if (result.matches("^http://museum.qr-portal.example/qr/(.*)")) {
					result = "dravirex://qr/"
							+ result.replaceFirst(
									"http://museum.qr-portal.example/qr/", "");
				} else if (!result.matches("^http://(.*)")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							this.getSherlockActivity());
					builder.setMessage(R.string.QR_ERROR)
							.setCancelable(false)
							.setPositiveButton(getString(R.string.okay),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												final DialogInterface dialog,
												final int id) {
											dialog.dismiss();
										}
									});
					final AlertDialog alert = builder.create();
					alert.show();
					return;
				}
				// Handle successful scan
				Uri uri = Uri.parse(result);
				// ACTION_VIEW hands the URI to whichever activity handles its scheme, so the
				// rewritten qr links reach this app's own handler.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		} else if (requestCode == 1) {
			// The region activity reports its choice in the "click" extra. The three values
			// handled are "whole_south_tyrol", "around_me" and "selectSubregion"; any other value
			// changes nothing.
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				String click = bundle.getString("click");
				// Whole province: all selections are cleared and only the whole flag is set. Both
				// static flags become true, so startSearch will still ask for a "what" before
				// searching.
				if (click.equals("whole_south_tyrol")) {
					Log.v("tourguide", "DravirexEngineWhereWhatFragment: Whole South Tyrol Clicked");
					clearVars();
					getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE)
							.edit()
							.putBoolean("select_whole_tyrol_from_where", true)
							.commit();
					searchWhatAll = true;
					searchWhereAll = true;
				} else if (click.equals("around_me")) {
					Log.v("tourguide", "DravirexEngineWhereWhatFragment: Around Me Clicked");
					clearVars();
					getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE)
							.edit().putBoolean("around_me", true).commit();
					searchWhatAll = true;
					searchWhereAll = false;
				} else if (click.equals("selectSubregion")) {
					// A null subRegionID means the whole region was picked, so its id goes under
					// "select_region_for_subregion_view". Otherwise only the subregion id is
					// stored and the region id is dropped. Both keys are removed first, so at most
					// one of them is set afterwards.
					String regionID = bundle.getString("regionID");
					String subRegionID = bundle.getString("subRegionID");
					getSherlockActivity()
							.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
							.edit()
							.remove("select_region_for_subregion_view")
							.commit();
					getSherlockActivity()
							.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
							.edit()
							.remove("selected_sub_region_id_where")
							.commit();

					if (subRegionID == null) {
						Log.v("tourguide",
								"DravirexEngineWhereWhatFragment: Selected the whole Region with id="
										+ regionID);
						getSherlockActivity()
								.getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
								.putString("select_region_for_subregion_view",
										regionID).commit();
					} else {
						Log.v("tourguide",
								"DravirexEngineWhereWhatFragment: Selected the Region id="
										+ regionID
										+ " and SubRegion id="
										+ subRegionID);
						getSherlockActivity()
								.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
								.edit()
								.putString("selected_sub_region_id_where",
										subRegionID).commit();
					}
					// A concrete region replaces the whole-province and around-me choices, and the
					// earlier category and subcategory ids are cleared as well.
					getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE)
							.edit()
							.putBoolean("select_whole_tyrol_from_where", false)
							.commit();
					getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE)
							.edit().putBoolean("around_me", false).commit();
					getSherlockActivity()
							.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
							.edit()
							.remove("selected_category_id_where")
							.commit();
					getSherlockActivity()
							.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
							.edit()
							.remove("selected_subcategory_id_where")
							.commit();
					// After a region change the category keys are cleared, but this flag is set
					// false so the what button shows "all" instead of "choose". The place is now
					// narrowed, so a search can run with what set to all.
					searchWhatAll = false;
					searchWhereAll = false;
				}
			}
		} else if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				String click = bundle.getString("click");
				getSherlockActivity()
						.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
						.edit()
						.remove("selected_subcategory_id_where")
						.commit();
				getSherlockActivity()
						.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
						.edit()
						.remove("selected_poi_category_for_subcategory_view")
						.commit();
				getSherlockActivity()
						.getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
						.remove("selected_sub_poi_id").commit();
				getSherlockActivity()
						.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
						.edit()
						.remove("selected_category_id_where").commit();
				getSherlockActivity()
						.getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
						.remove("selected_sub_poi_id").commit();

				// The default is false. Only "all_cats" sets it back to true. Any other click
				// leaves it false with no id stored, and updateButtonLabels then shows "all" and
				// sets "selecte_all_categories".
				searchWhatAll = false;
				if (click.equals("all_cats")) {
					Log.v("tourguide",
							"DravirexEngineWhereWhatFragment: All Cats clicked...");
					searchWhatAll = true;
				}

				else if (click.equals("selectSubCategory")) {
					// Only the first non-null id is stored, checked in the order category,
					// subcategory, poi, sub-poi. For example, a bundle with categoryID "5" and
					// poiID "9" stores only category "5". If all four are null, nothing is stored.
					String categoryID = bundle.getString("categoryID");
					String subCategoryID = bundle.getString("subCategoryID");
					String poiID = bundle.getString("poiID");
					String subPoiID = bundle.getString("subPoiID");

					if (categoryID != null) {
						getSherlockActivity()
								.getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
								.putString("selected_category_id_where",
										categoryID).commit();
					} else if (subCategoryID != null) {
						getSherlockActivity()
								.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
								.edit()
								.putString("selected_subcategory_id_where",
										subCategoryID).commit();
					} else if (poiID != null) {
						getSherlockActivity()
								.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
								.edit()
								.putString(
										"selected_poi_category_for_subcategory_view",
										poiID).commit();
					} else if (subPoiID != null) {
						getSherlockActivity()
								.getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
								.putString("selected_sub_poi_id", subPoiID)
								.commit();
					}

				}

			}
		}
	}

	/**
	 * The view is inflated with attachToRoot false because the fragment manager adds it to the
	 * container itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.wherewhat_activity, container, false);
	}

	/**
	 * Refreshes the labels each time the fragment becomes visible, after handling an around-me
	 * choice that has no location yet.
	 */
	@Override
	public void onResume() {
		super.onResume();
		DravirexEngineGoogleAnalyticsManager.getInstance().trackView(
				getActivity(), "/where_what", getClass().getSimpleName());

		// If around-me is chosen but the GPS module has no updated position, the selection falls
		// back to the whole province. The same keys as clearVars are written, then the whole flag
		// is set true and both static flags become true.
		if (!DravirexEngineGPSModule.getInstance(getSherlockActivity())
				.currentGPSLocationUpdated()
				&& getSherlockActivity()
						.getSharedPreferences("dravirex", Context.MODE_PRIVATE).getBoolean(
								"around_me", false))
		{

			getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
					.putBoolean("select_whole_tyrol_from_where", false).commit();
			getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
					.putBoolean("around_me", false).commit();
			getSherlockActivity()
					.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
					.edit()
					.remove("select_region_for_subregion_view").commit();
			getSherlockActivity()
					.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
					.edit()
					.remove("selected_sub_region_id_where")
					.commit();
			getSherlockActivity()
					.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
					.edit()
					.remove("selected_category_id_where")
					.commit();
			getSherlockActivity()
					.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
					.edit()
					.remove("selected_subcategory_id_where")
					.commit();
			getSherlockActivity()
					.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
					.edit()
					.remove("selected_poi_category_for_subcategory_view")
					.commit();
			getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
					.remove("selected_sub_poi_id").commit();
			getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
					.remove("selecte_all_categories").commit();
			
			getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
					.putBoolean("select_whole_tyrol_from_where", true).commit();
			searchWhatAll = true;
			searchWhereAll = true;

		}
		// The fields must be refreshed from preferences before updateButtonLabels reads them.
		checkGlobalDravirexAppValues();

		updateButtonLabels();

	}

	/**
	 * Copies the stored selection into the fields. The whole flag defaults to true, so with no
	 * stored choice the where label shows the whole province. Mode 0 is the value of MODE_PRIVATE,
	 * so every call here opens the same file.
	 */
	private void checkGlobalDravirexAppValues() {
		selectedWholeTyrol = getSherlockActivity().getSharedPreferences(
				"dravirex", 0).getBoolean("select_whole_tyrol_from_where", true);
		aroundMe = getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE)
				.getBoolean("around_me", false);

		selectedRegionID = getSherlockActivity().getSharedPreferences("dravirex",
				0).getString("select_region_for_subregion_view", "");
		selectedSubRegionID = getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString("selected_sub_region_id_where", "");
		selectedCategoryID = getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString("selected_category_id_where", "");
		selectedSubCategoryID = getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString("selected_subcategory_id_where", "");
		selectedPOIID = getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString("selected_poi_category_for_subcategory_view", "");
		selectedSubPOIID = getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString("selected_sub_poi_id", "");

		Log.v("tourguide", "EngineWhereWhatActivity: selectedWholeTyrol '"
				+ selectedWholeTyrol + "' aroundMe '" + aroundMe
				+ "' selectedRegionID '" + selectedRegionID
				+ "'  selectedSubRegionID '" + selectedSubRegionID
				+ "'selectedCategoryID '" + selectedCategoryID
				+ "' selectedSubCategoryID '" + selectedSubCategoryID
				+ "' selectedPOIID '" + selectedPOIID + "' selectedSubPOIID '"
				+ selectedSubPOIID + "' searchWhereAll '" + searchWhereAll
				+ "' searchWhatAll '" + searchWhatAll + "'");

	}

	/**
	 * Returns the translated title for the stored region, or for the subregion if no region id is
	 * set; the region wins when both are present. Parameter 0 is the id and parameter 1 is the
	 * language from getSupportedLanguages. If more than one row matches, the last one is kept. Any
	 * exception is printed, and "" is returned, as it is when neither id is set.
	 */
	private String getRegionOrSubRegionTitle() {
		String result = "";
		if (selectedSubRegionID.trim().length() != 0
				|| selectedRegionID.trim().length() != 0) {
			String sql = "";
			try {

				List<String> params = new ArrayList<String>();

				if (selectedRegionID.trim().length() != 0) {
					sql = "SELECT SRT.TITLE FROM DRAVIREX_REGION SR JOIN DRAVIREX_REGION_TRANSLATION"
						+ " SRT ON SR.ID =SRT.ID WHERE SR.ID =? AND SRT.LANG =?";
					params.add(0, selectedRegionID);
				} else {
					if (selectedSubRegionID.trim().length() != 0) {
						sql = "SELECT SBRT.TITLE FROM DRAVIREX_SUBREGION SBR JOIN"
						+ " DRAVIREX_SUBREGION_TRANSLATION SBRT "
						+ "ON SBR.ID =SBRT.ID WHERE SBR.ID =? AND SBRT.LANG =?";
						params.add(0, selectedSubRegionID);
					}
				}

				params.add(1, DravirexEngineCoreUtils.getSupportedLanguages());

				Cursor cursor = DravirexEngineDatabaseConnector.getInstance()
						.executeRawQuery(sql, params.toArray());

				while (cursor.moveToNext()) {
					result = cursor.getString(0);
				}
				cursor.close();
				// The connector's database is closed after each lookup, so every title query opens
				// it again.
				DravirexEngineDatabaseConnector.getInstance().closeDB();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Looks up the poi id in the category translation table and the sub-poi id in the subcategory
	 * translation table, with the same SQL as getCategoryOrSubCategoryTitle. The poi id wins when
	 * both are set, and "" is returned on no match or on an error.
	 */
	private String getPoiOrSubPoiTitle() {
		String result = "";
		if (selectedPOIID.trim().length() != 0
				|| selectedSubPOIID.trim().length() != 0) {
			String sql = "";
			try {

				List<String> params = new ArrayList<String>();

				if (selectedPOIID.trim().length() != 0) {
					sql = "SELECT SCT.TITLE FROM DRAVIREX_CATEGORY_TRANSLATION SCT "
						+ "WHERE SCT.ID =? AND SCT.LANG = ?";
					params.add(0, selectedPOIID);
				} else {
					if (selectedSubPOIID.trim().length() != 0) {
						sql = "SELECT SSCT.TITLE FROM DRAVIREX_SUBCATEGORY_TRANSLATION"
						+ " SSCT WHERE SSCT.ID =? AND SSCT.LANG = ?";
						params.add(0, selectedSubPOIID);
					}
				}

				params.add(1, DravirexEngineCoreUtils.getSupportedLanguages());

				Cursor cursor = DravirexEngineDatabaseConnector.getInstance()
						.executeRawQuery(sql, params.toArray());

				while (cursor.moveToNext()) {
					result = cursor.getString(0);
				}
				cursor.close();
				DravirexEngineDatabaseConnector.getInstance().closeDB();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Same lookup as the poi variant but keyed on the category or subcategory id; the category id
	 * is tried first.
	 */
	private String getCategoryOrSubCategoryTitle() {
		String result = "";
		if (selectedCategoryID.trim().length() != 0
				|| selectedSubCategoryID.trim().length() != 0) {
			String sql = "";
			try {

				List<String> params = new ArrayList<String>();

				if (selectedCategoryID.trim().length() != 0) {
					sql = "SELECT SCT.TITLE FROM DRAVIREX_CATEGORY_TRANSLATION SCT "
						+ "WHERE SCT.ID =? AND SCT.LANG = ?";
					params.add(0, selectedCategoryID);
				} else {
					if (selectedSubCategoryID.trim().length() != 0) {
						sql = "SELECT SSCT.TITLE FROM DRAVIREX_SUBCATEGORY_TRANSLATION"
						+ " SSCT WHERE SSCT.ID =? AND SSCT.LANG = ?";
						params.add(0, selectedSubCategoryID);
					}
				}

				params.add(1, DravirexEngineCoreUtils.getSupportedLanguages());

				Cursor cursor = DravirexEngineDatabaseConnector.getInstance()
						.executeRawQuery(sql, params.toArray());

				while (cursor.moveToNext()) {
					result = cursor.getString(0);
				}
				cursor.close();
				DravirexEngineDatabaseConnector.getInstance().closeDB();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Rebuilds the login, where and what labels from the fields and the static flags. Each label
	 * is mirrored into "whereButtonText" or "whatButtonText", which onActivityCreated restores and
	 * uses to derive searchWhereAll.
	 */
	private void updateButtonLabels() {

		if (DravirexEngineCommon.enableLoginFunction && loginButton != null) {
			// A token shorter than two characters, including the empty default, counts as logged
			// out.
			if (getSherlockActivity().getSharedPreferences("token", Context.MODE_PRIVATE)
					.getString("token", "").length() < 2) {
				loginButton.setText(getString(R.string.login));
			} else {
				loginButton.setText(getString(R.string.logout));
			}
		}

		if (selectedSubRegionID != null) {

			// The title is looked up before the branch, so the database is queried even when whole
			// province or around-me decides the label.
			String regionOrSubRegionTitle = getRegionOrSubRegionTitle();
			String wholeRegionText = String.format(
					getString(R.string.WholeProvinceKey),
					DravirexEngineCoreUtils
							.getProvinceName(getSherlockActivity()));

			// Order of precedence: whole province, then around me, then the looked-up title. If
			// the title is empty, for example a stored region id with no translation for the
			// current language, the label falls back to the whole province and the whole flag is
			// written true again.
			if (selectedWholeTyrol == true) {
				whereButton.setButtonText(wholeRegionText);

				getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
						.putString("whereButtonText", wholeRegionText).commit();
				getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
						.putBoolean("select_whole_tyrol_from_where", true)
						.commit();

			} else {
				if (aroundMe == true) {
					whereButton.setButtonText(R.string.HereKey);
					getSherlockActivity()
							.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
							.edit()
							.putString("whereButtonText",
									getString(R.string.HereKey)).commit();

				} else {
					if (regionOrSubRegionTitle.trim().length() == 0) {

						whereButton.setButtonText(wholeRegionText);
						getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
								.putString("whereButtonText", wholeRegionText).commit();
						getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
								.putBoolean("select_whole_tyrol_from_where", true)
								.commit();

					} else {
						whereButton.setButtonText(regionOrSubRegionTitle);
						getSherlockActivity()
								.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
								.edit()
								.putString("whereButtonText",
										regionOrSubRegionTitle).commit();

					}
				}
			}

		}

		// With a concrete "what", a category or subcategory id gives a category title and marks a
		// tour search. A poi or sub-poi id gives a poi title and marks a poi search. No id at all
		// gives "all" and sets "selecte_all_categories".
		if (searchWhatAll == false) {
			if (selectedCategoryID != null) {

				String categoryOrSubCategoryTitle;
				if (selectedCategoryID.trim().length() == 0
						&& selectedSubCategoryID.trim().length() == 0) {

					if (selectedPOIID.trim().length() == 0
							&& selectedSubPOIID.trim().length() == 0) {

						whatButton.setButtonText(R.string.all);
						getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
								.putString("whatButtonText", getString(R.string.all))
								.commit();
						getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
								.putBoolean("selecte_all_categories", true)
								.commit();

					} else {

						String poiOrSubPoiTitle = getPoiOrSubPoiTitle();
						whatButton.setButtonText(poiOrSubPoiTitle);
						getSherlockActivity()
								.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
								.edit()
								.putString("whatButtonText", poiOrSubPoiTitle)
								.commit();
						getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE)
								.edit().remove("selecte_all_categories").commit();
						getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE)
								.edit().remove("selected_tour_search").commit();
						getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE)
								.edit().putBoolean("selected_poi_search", true)
								.commit();

					}

				} else {

					categoryOrSubCategoryTitle = getCategoryOrSubCategoryTitle();
					whatButton.setButtonText(categoryOrSubCategoryTitle);
					getSherlockActivity()
							.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
							.edit()
							.putString("whatButtonText",
									categoryOrSubCategoryTitle).commit();
					getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE)
							.edit().remove("selecte_all_categories").commit();
					getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE)
							.edit().remove("selected_poi_search").commit();
					getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE)
							.edit().putBoolean("selected_tour_search", true)
							.commit();

				}

			}
		} else {

			// Nothing chosen on either side: the what label asks the user to choose, and
			// startSearch will show CHOOSE_DIALOG.
			if(searchWhereAll){

				whatButton.setButtonText(R.string.CHOOSE);
				getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
						.putString("whatButtonText", getString(R.string.CHOOSE))
						.commit();

			} else {

				// A narrowed place with an open "what" means everything at that place. Any
				// leftover what-keys are removed so that "all" is the only choice in effect.
				whatButton.setButtonText(R.string.all);
				getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
						.remove("selected_subcategory_id_where").commit();
				getSherlockActivity()
						.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
						.edit()
						.remove("selected_poi_category_for_subcategory_view")
						.commit();
				getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
						.remove("selected_sub_poi_id").commit();
				getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
						.remove("selected_category_id_where").commit();
				getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
						.remove("selected_sub_poi_id").commit();

				getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
				.putBoolean("selecte_all_categories", true)
				.commit();

				getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
				.putString("whatButtonText", getString(R.string.all))
				.commit(); 
			}

		}

	}

	/**
	 * Binds the views and restores the stored labels. searchWhereAll is derived by comparing the
	 * stored where text with the whole-province text. For example, a stored region title gives
	 * false, and no stored text gives true. searchWhatAll is not recomputed here and keeps its
	 * static value.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// setRetainInstance(true) keeps this fragment instance, and its fields, across
		// configuration changes of the activity.
		getView().setId(1);
		setRetainInstance(true);

		this.whereButton = (DravirexEngineWhereWhatButton) this.getView()
				.findViewById(R.id.whereButtonLayout);
		whereButton.setArrowText(R.string.where);
		this.whereButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DravirexEngineWhereWhatFragment.this.openRegionActivity(v);
			}
		});

		String wholeRegionText = String.format(
				getString(R.string.WholeProvinceKey),
				DravirexEngineCoreUtils.getProvinceName(getSherlockActivity()));
		whereButton.setButtonText(getSherlockActivity().getSharedPreferences(
				"dravirex", 0).getString("whereButtonText", wholeRegionText));
		if (getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE)
				.getString("whereButtonText", wholeRegionText)
				.equals(wholeRegionText))
			searchWhereAll = true;
		else
			searchWhereAll = false;

		this.whatButton = (DravirexEngineWhereWhatButton) this.getView()
				.findViewById(R.id.whatButtonLayout);
		whatButton.setArrowText(R.string.what);

		whatButton.setButtonText(getSherlockActivity().getSharedPreferences(
				"dravirex", 0).getString("whatButtonText",
				getString(R.string.CHOOSE)));

		this.whatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DravirexEngineWhereWhatFragment.this.openCategoryActivity(v);
			}
		});

		// The cast assumes the what button's parent is a LinearLayout. The 20 dp bottom margin is
		// converted to pixels for the current screen density.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.whatButton
				.getLayoutParams();
		params.setMargins(0, 0, 0, DravirexEngineCoreUtils.getPixelsFromDP(
				getSherlockActivity(), 20));
		this.whatButton.setLayoutParams(params);

		// See if we have the login button, otherwise leave null
		loginButton = (DravirexEngineColoredButton) getView().findViewById(
				R.id.wherewhat_activity_loginButton);
		// With login enabled, the button is shown and its text is later set by updateButtonLabels.
		// With login disabled, the field is set null so that method skips it.
		if (DravirexEngineCommon.enableLoginFunction) {
			loginButton.setVisibility(View.VISIBLE);
			loginButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Logged out (token shorter than two characters): the login activity is
					// started with request code 0. Logged in: the whole "token" preference file is
					// cleared and the Facebook LoginManager logs out in both branches; only the
					// log line depends on whether an access token exists. A confirmation dialog
					// follows.
					if (getSherlockActivity()
							.getSharedPreferences("token", Context.MODE_PRIVATE)
							.getString("token", "").length() < 2) {
						Intent i = new Intent(getSherlockActivity(),
								DravirexEngineLoginActivity.class);
						startActivityForResult(i, 0);
					} else {
						loginButton.setText(getString(R.string.login));

						getSherlockActivity()
								.getSharedPreferences("token", Context.MODE_PRIVATE)
								.edit()
								.clear()
								.commit();

						if (AccessToken.getCurrentAccessToken() != null) {
							Log.v("tourguide",
									"WhereWhat: Cleared Facebook Active Session...");
							LoginManager.getInstance().logOut();
						} else {
							Log.v("tourguide",
									"WhereWhat: There is no active Facebook Session...");
							LoginManager.getInstance().logOut();
						}
						Log.i("tourguide", "logged out");
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								getSherlockActivity());
						alertDialog
								.setMessage(getString(R.string.loggedout));
						alertDialog.setNegativeButton(
								getString(R.string.okay),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											final DialogInterface dialog,
											final int i) {

									}
								});
						alertDialog.create().show();

					}
				}
			});

		} else {
			loginButton.setVisibility(View.GONE);
			loginButton = null;
		}

		// The QR button is hidden when the reader is disabled. When it is enabled, the click
		// handler checks for a camera feature first.
		if (DravirexEngineCommon.enableQRReader == false) {
			ImageButton qrCodeButton = (ImageButton) getView().findViewById(
					R.id.wherewhat_activity_qrButton);
			qrCodeButton.setVisibility(View.GONE);

		} else {
			ImageButton qrCodeButton = (ImageButton) getView().findViewById(
					R.id.wherewhat_activity_qrButton);
			qrCodeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Check for Cameras
					if (!getSherlockActivity()
							.getPackageManager()
							.hasSystemFeature(
									PackageManager.FEATURE_CAMERA)) {
						// Without a camera, a non-cancelable dialog explains that the scanner
						// cannot run; only its okay button closes it.
						final AlertDialog.Builder builder = new AlertDialog.Builder(
								getSherlockActivity());
						builder.setTitle(R.string.DRAVIREX_SOUTH)
								.setMessage(R.string.no_camera_qr)
								.setCancelable(false)
								.setPositiveButton(
										getString(R.string.okay),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													final DialogInterface dialog,
													final int id) {
												dialog.dismiss();
											}
										});
						final AlertDialog alert = builder.create();
						alert.show();
					}

				}
			});
		}

		DravirexEngineColoredButton startSearchButton = (DravirexEngineColoredButton) this
				.getView().findViewById(R.id.startSearchButton);
		startSearchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startSearch(v);
			}
		});

		// Create .nomedia files for app

		File nomedia = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR,
				".nomedia");
		System.out.println("nomedia File: "
				+ nomedia.getAbsolutePath());

		try {
			if (nomedia.isDirectory() && nomedia.exists()) {
				nomedia.delete();
			}

			if (!nomedia.exists()) {
				nomedia.createNewFile();
			}
			System.out.println(".nomedia File created...");

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request code 1 routes the region activity's result to the "selectSubregion", "around_me" and
	 * "whole_south_tyrol" handling in onActivityResult. The view argument is not used.
	 */
	public void openRegionActivity(View view) {
		Intent searchByRegion = new Intent(getSherlockActivity(),
				DravirexEngineRegionActivity.class);
		startActivityForResult(searchByRegion, 1);
	}

	/**
	 * Sends the current where selection as extras so the category activity can scope its lists. If
	 * nothing is chosen at all, for example on fresh preferences, the whole province is written
	 * and sent, because this read defaults the whole flag to false, unlike
	 * checkGlobalDravirexAppValues. Request code 2 routes the result back to onActivityResult.
	 */
	public void openCategoryActivity(View view) {
		Intent searchByCategory = new Intent(getSherlockActivity(),
				DravirexEngineCategoryActivity.class);

		Boolean selectedWholeTyrol = getSherlockActivity()
				.getSharedPreferences("dravirex", Context.MODE_PRIVATE).getBoolean(
						"select_whole_tyrol_from_where", false);

		Boolean aroundMe = getSherlockActivity().getSharedPreferences(
				"dravirex", 0).getBoolean("around_me", false);

		String selectedRegionID = getSherlockActivity()
				.getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString(
						"select_region_for_subregion_view", "");
		String selectedSubRegionID = getSherlockActivity()
				.getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString(
						"selected_sub_region_id_where", "");

		if (selectedWholeTyrol == false
				&& selectedRegionID.trim().length() == 0
				&& selectedSubRegionID.trim().length() == 0 && aroundMe == false) {
			selectedWholeTyrol = true;
			getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
					.putBoolean("select_whole_tyrol_from_where", true).commit();
		}

		searchByCategory.putExtra("selectedWholeTyrol", selectedWholeTyrol);
		searchByCategory.putExtra("aroundMe", aroundMe);
		searchByCategory.putExtra("selectedRegionID", selectedRegionID);
		searchByCategory.putExtra("selectedSubRegionID", selectedSubRegionID);

		startActivityForResult(searchByCategory, 2);
	}

	/**
	 * Resets the sort to "NAME_ASC" and removes the cached id lists and "force_reload" from the
	 * "tab_change" preferences. This happens before the private startSearch decides whether to
	 * run, so it also happens when that method only shows the choose dialog.
	 */
	public void startSearch(View view) {
		getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
				.putString("sort_key", "NAME_ASC").commit();
		Log.e("wherewhat", "sort_key");

		getSherlockActivity().getSharedPreferences("tab_change", Context.MODE_PRIVATE).edit()
				.remove("list_tour_ids").commit();
		Log.e("wherewhat", "tab_change");

		getSherlockActivity().getSharedPreferences("tab_change", Context.MODE_PRIVATE).edit()
				.remove("list_poi_ids").commit();
		Log.e("wherewhat", "list_poi_ids");

		getSherlockActivity().getSharedPreferences("tab_change", Context.MODE_PRIVATE).edit()
				.remove("force_reload").commit();
		Log.e("wherewhat", "force_reload");

		startSearch();
	}

	/**
	 * Refuses with CHOOSE_DIALOG when neither place nor "what" is narrowed. Otherwise the list
	 * title is built from the current button labels, so where "X" and what "Y" give "X: Y".
	 */
	private void startSearch() {
		if (searchWhereAll && searchWhatAll) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					getSherlockActivity());
			builder.setTitle(R.string.DRAVIREX_SOUTH)
					.setMessage(R.string.CHOOSE_DIALOG).setCancelable(false)
					.setPositiveButton(getString(R.string.okay),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									dialog.dismiss();
								}
							});
			final AlertDialog alert = builder.create();
			alert.show();

		} else {
			String what = whatButton.getButtonText();
			String where = whereButton.getButtonText();
			getSherlockActivity()
					.getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
					.putString("current_list", where + ": " + what).commit();
			DravirexEngineGoogleAnalyticsManager
					.getInstance()
					.trackView(
							getActivity(),
							"/where_what/search?where=" + where + "&what="
									+ what,
							"DravirexEngineWhereWhatFragmentStartSearch");
			// Removing "search_value" keeps an earlier action-bar query from being carried into
			// this where/what search, while the clicked flag still marks a search as pending.
			getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
					.remove("search_value").commit();
			getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
					.putBoolean("dravirex_search_button_clicked", true).commit();

			try {
				((DravirexEngineFragmentManager) getSherlockActivity())
						.setForceReloadMap();
			} catch (Exception e) {

			}
			// Position 1 is the same tab the query search selects with getTabAt(1).
			getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(
					1);
		}
	}
}
