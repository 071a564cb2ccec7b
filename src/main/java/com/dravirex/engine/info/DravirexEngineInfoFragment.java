/*
 * Builds the list screen for tours, points of interest and magazine articles, or for regions and
 * subregions, from the local SQLite database. It also adds a filter bar for switching between
 * those groups and a bottom line summarising the active sort and filters. DatabaseRetrieverTask
 * turns the bundle arguments, the fragment tag and the prefix-keyed SharedPreferences filters into
 * SQL. In the background it fills resultHashMap, which maps "Touren", "POI" and "Magazin" to
 * sorted groups of beans. Its onPostExecute then decides whether the filter bar shows and calls
 * applyFilter, which copies the chosen groups into the adapter's objects list. onResume starts
 * that reload on first display or after the "dravirex_search_button_clicked" flag is set. The same
 * fragment also runs single and bulk downloads through a chained callback, a backpack context
 * menu, and launches of the map, sort and detail screens.
 */
package com.dravirex.engine.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.map.DravirexEngineMapFragment;
import com.dravirex.engine.regionactivity.DravirexEngineRegion;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.sentresbeans.DravirexEngineSubcategory;
import com.dravirex.engine.sortresultactivity.DravirexEngineSortResultActivity;
import com.dravirex.engine.subregionactivity.DravirexEngineSubRegion;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineDialogDismissInterface;
import com.dravirex.engine.utils.DravirexEngineDownloadTourAndPOITask;
import com.dravirex.engine.utils.DravirexEngineFragmentManager;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineListViewTourPOIItem;
import com.dravirex.engine.utils.DravirexEngineTourListAdapter;
import com.dravirex.engine.utils.DravirexEngineTourListAdapter.DravirexEngineTourListAdapterInterface;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class DravirexEngineInfoFragment extends SherlockFragment implements DravirexEngineDialogDismissInterface, DravirexEngineTourListAdapterInterface {

	/**
	 * Bottom label written by updateActiveFilterTV as "<filterTitle>: …". Its background colour is
	 * repainted by applyFilter to match the group currently shown.
	 */
	private TextView filtersActive; 
    /**
     * Fragment-level dialog that showDialog replaces on each call and that
     * dismissDialogWhenAsyncTaskFinished updates and dismisses. It is separate from the dialog
     * that DatabaseRetrieverTask owns.
     */
    private ProgressDialog progressDialog;
    
    private ListView tourResultListView;
    /**
     * Created in onCreateView around resultHashMap. applyFilter rebuilds its public objects list
     * directly, so the rows shown always come from the last applyFilter call, not from the map as
     * a whole.
     */
    private DravirexEngineTourListAdapter tourListAdapter;
    /**
     * Cleared by a row click just before the detail screen opens. The next applyFilter then skips
     * re-setting the adapter on the ListView and flips the flag back to true, so the skip lasts
     * exactly one call.
     */
    private boolean shouldRefreshLv = true;
    
    /**
     * Filter codes stored in filter_selection. SUMMER and WINTER apply only under the
     * "tours_season" tag. NONE (0) means "no group chosen" and makes applyFilter return at once.
     */
    private final int FILTER_SELECTION_TOUREN = 1;
	private final int FILTER_SELECTION_POI = 2;
	private final int FILTER_SELECTION_MAGAZIN = 3;
    private final int FILTER_SELECTION_SUMMER = 4;
    private final int FILTER_SELECTION_WINTER = 5;
    private final int FILTER_SELECTION_NONE = 0;
	/**
	 * Seeded in onCreateView from DravirexEngineCommon.filterActive and then overridden by the
	 * tag. For example, tag "pois" gives FILTER_SELECTION_POI (2).
	 */
	int filter_selection = FILTER_SELECTION_NONE;
	
 	/**
 	 * Holds up to three top-level keys. "Touren" and "POI" are created in onCreateView, and
 	 * "Magazin" only when isMagazinAvailable() is true then, which is why every Magazin access is
 	 * guarded. Each TreeMap orders its groups by key string. A group list may begin with a header
 	 * bean when category separation is on.
 	 */
 	HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>> resultHashMap = new HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>>(); 
    /**
     * Index of the next bulk-download item in downloadQueue. It is reset to 0 when the queue is
     * built and when the chain finishes.
     */
    private int downloadCounter = 0;
    private ArrayList<DravirexEngineBean> downloadQueue;
    
    
    /**
     * Deduplicated with contains, so equality follows the equals of DravirexEngineSubcategory.
     * Each entry's type ("tour", "poi" or "article") lets the sort screen receive only the
     * subcategories that match the list being sorted.
     */
    private ArrayList<DravirexEngineSubcategory> subcatCache = new ArrayList<DravirexEngineSubcategory>();
    /**
     * Regions seen in tour and POI rows. This is passed as "regionFilter" to the sort screen when
     * region filtering is enabled and the list is not articles.
     */
    private ArrayList<DravirexEngineRegion> regionCache = new ArrayList<DravirexEngineRegion>();
    
    /**
     * Free-text search term. When non-blank it adds a full-text MATCH restriction to each query.
     * It comes from the "searchText" argument or from the "search_value" preference.
     */
    private String searchValue;
    private boolean selectedWholeTyrol;
    private boolean aroundMe;
    /**
     * The selection fields below are filled by checkGlobalDravirexAppValues. They come from
     * preferences when the host is a DravirexEngineFragmentManager and from selectionType
     * otherwise. An empty string means "no restriction".
     */
    private String selectedRegionID;
    private String selectedSubRegionID;
    private String selectedCategoryID;
    private String selectedSubCategoryID;
    private String selectedPOIID;
    private String selectedSubPOIID;

    /**
     * Emptiness flags recomputed in onPostExecute and again in applyFilter. They choose the
     * "sortFor" value for the sort screen and drive the sort-key coercion when ABC sorting is
     * disabled.
     */
    private boolean isPOIempty = false;
    private boolean isTOURempty = false;
    private boolean isMagazinempty = false;
    
    /**
     * Remembered so that onResume can restore the filter bar's visibility without running another
     * query.
     */
    private boolean filterViewIsVisible = false;
        
    private LinearLayout filterBar;
    private RelativeLayout relativeLayout;
    
    // Background Progress Dialog For Heavy Database Lookups
    
    @SuppressWarnings("unused")
	private class DatabaseRetrieverTask extends AsyncTask<String, String, Boolean> {
    	/**
    	 * Task-owned dialog that shadows the fragment's progressDialog. It is built when the task
    	 * is constructed, so the fragment must be attached to its activity at that moment.
    	 */
    	private ProgressDialog progressDialog = new ProgressDialog(getSherlockActivity());
    	private boolean isSearchClicked;
    	
    	public DatabaseRetrieverTask() {
    		progressDialog.setMessage(getSherlockActivity().getString(R.string.DOWNLOADING_PREPARE));
    		progressDialog.setCancelable(true);
    		// Cancelling the dialog with back cancels the task. AsyncTask then calls onCancelled
    		// instead of onPostExecute, and the loops in getToursFromDatabase stop at their next
    		// isCancelled check.
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
    	}
    	
    	/**
    	 * Clears the results when the task is cancelled and closes a fragment manager activity.
    	 */
    	@Override
    	protected void onCancelled() {
    		// Resets the maps and the reload flag so that a later resume does not show half-filled
    		// results. It also closes a DravirexEngineFragmentManager host. Any exception here is
    		// printed and ignored.
    		super.onCancelled();
    		
    		try {
	    		resultHashMap.get("Touren").clear();
	    		resultHashMap.get("POI").clear();
	    		// The "Magazin" key exists only when isMagazinAvailable() held at view creation.
	    		// Calling get on it otherwise would return null and throw.
	    		if (isMagazinAvailable()) {
	    			resultHashMap.get("Magazin").clear();
	    		}
	    		getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).edit().putBoolean("dravirex_search_button_clicked", false).commit();
	    		if (getSherlockActivity() instanceof DravirexEngineFragmentManager) {
	    			getSherlockActivity().finish();
	    		}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
        @Override
        protected Boolean doInBackground(String... args) {

        	// This overwrites the value read in onPreExecute, so the old results are cleared
        	// before every query whatever that flag said.
        	isSearchClicked = true;
        	// Clear all Old Objects
        	if (isSearchClicked == true) {
                resultHashMap.get("Touren").clear();
                resultHashMap.get("POI").clear();
                if (isMagazinAvailable()) {
                	resultHashMap.get("Magazin").clear();
                }
                try {
                	// Any exception from query building or execution makes the task report false.
                	// onPostExecute then leaves the adapter data as it was but still runs the
                	// emptiness checks on the cleared maps.
                	getToursFromDatabase();
                	
                } catch (Exception e) {
                	e.printStackTrace();
                	return false;
                }
        	}

            return true;
        }

        @Override
        protected void onPreExecute() {
        	progressDialog.show();
        	// Runs on the UI thread before doInBackground. checkGlobalDravirexAppValues refreshes
        	// the selection fields and sortkey here so that the background query reads current
        	// values.
        	isSearchClicked = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getBoolean("dravirex_search_button_clicked", false);
        	checkGlobalDravirexAppValues();
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	
        	if (result) {
        		// The reload flag is cleared only on success, so after a failed load a later
        		// onResume still sees it set.
        		getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).edit().putBoolean("dravirex_search_button_clicked", false).commit();
        		Log.v("InfoActivity","SEARCH_BUTTON_CLICKED has been set to false");
        		tourListAdapter.setObjectsWithCategoryData(resultHashMap);
            	tourListAdapter.notifyDataSetChanged();
        	}
        	
        	progressDialog.dismiss();
        	TreeMap<String, ArrayList<DravirexEngineBean>> thisTab_toursResultHashMap = resultHashMap.get("Touren");
        	TreeMap<String, ArrayList<DravirexEngineBean>> thisTab_POIResultHashMap = resultHashMap.get("POI");
        	TreeMap<String, ArrayList<DravirexEngineBean>> thisTab_MagazinResultHashMap = null;
        	if (isMagazinAvailable()) {
        		thisTab_MagazinResultHashMap = resultHashMap.get("Magazin");
        	}
        	// All result groups are empty. A missing Magazin map (null) counts as empty.
        	if (thisTab_toursResultHashMap.size() == 0 && thisTab_POIResultHashMap.size() == 0 && (thisTab_MagazinResultHashMap == null || thisTab_MagazinResultHashMap.size() == 0)) {

        			// Fetch-all lists just show a short toast. Other lists open showEmptyDialog,
        			// which also sets firstRun so the next onResume queries again.
        			if (shouldFetchAllTours()) {
	        			Toast.makeText(getSherlockActivity(), R.string.EMPTY_NORESULT_LIST, Toast.LENGTH_SHORT).show();
        			} else {
        				showEmptyDialog();
        			}
	
        	} else {
        		
	            // Applies only to the "dravirex" user with tour category separation off, when
	            // exactly one of tours or POIs has results. A header row titled "<title> -
	            // <regionName>" is inserted, for example "Hiking - North".
	            if (DravirexEngineCommon.DRAVIREX_USERNAME.equals("dravirex") && !DravirexEngineCommon.enableCategorySeparationForTour && 
	            		(thisTab_toursResultHashMap.size() > 0 && thisTab_POIResultHashMap.size() == 0 ||
	            		thisTab_toursResultHashMap.size() == 0 && thisTab_POIResultHashMap.size() > 0)) {
	            		String regionName = getArguments() != null ? getArguments().getString("regionName") : null;
	            		String title = getArguments() != null ? getArguments().getString("title") : null;
	            		String headerTitleStr = "";
	
	            		if (title != null && regionName != null) {
	            			headerTitleStr = title + " - " + regionName;
	            		}
	            		
	            		// When no title or region name was passed for a regions list, the province
	            		// name from DravirexEngineCoreUtils is used as the header text.
	            		if (headerTitleStr.equals("") && "regions".equals(selectionType)) {
	            			headerTitleStr = DravirexEngineCoreUtils.getProvinceName(getSherlockActivity());
	            		}
	            		
	            		if (headerTitleStr != null && !headerTitleStr.equals("")) {
		            		DravirexEngineTour tour = new DravirexEngineTour(headerTitleStr,true);
			            	tour.setCategory(headerTitleStr);
			            	if (thisTab_toursResultHashMap.size() > 0) {
			            		// The header goes in front of the first group by TreeMap key
			            		// order, so it shows at the top of the list that applyFilter
			            		// builds.
			            		ArrayList<DravirexEngineBean> resultList = thisTab_toursResultHashMap.get(thisTab_toursResultHashMap.firstKey());
			            		resultList.add(0,tour);
			            		resultHashMap.put("Touren", thisTab_toursResultHashMap);
			            	} else if (thisTab_POIResultHashMap.size() > 0) {
			            		ArrayList<DravirexEngineBean> resultList = thisTab_POIResultHashMap.get(thisTab_POIResultHashMap.firstKey());
			            		resultList.add(0,tour);
			            		resultHashMap.put("POI", thisTab_POIResultHashMap);
			            	} 
	            	
			            	tourListAdapter.setObjectsWithCategoryData(resultHashMap);
			            	tourListAdapter.notifyDataSetChanged();
	            		}
	            
	            }
	            
	            // These flags feed the automatic group choice below and the sort-key coercion that
	            // follows.
	            if (thisTab_POIResultHashMap.size() == 0) {
	            	isPOIempty = true;
	            } else {
	            	isPOIempty = false;
	            }
	            
	            if (thisTab_toursResultHashMap.size() == 0) {
	            	isTOURempty = true;
	            } else {
	            	isTOURempty = false;
	            }
	            
	            if (!isMagazinAvailable() || thisTab_MagazinResultHashMap == null || thisTab_MagazinResultHashMap.size() == 0) {
	            	isMagazinempty = true;
	            } else {
	            	isMagazinempty = false;
	            }
	
	            // Season tab: the bar with the summer and winter buttons shows only when tours
	            // were found.
	            if (fragmentTag.equals("tours_season")) {
	            	if (thisTab_toursResultHashMap.size() == 0) {
	            		filterBar.setVisibility(View.GONE);
	                    filterViewIsVisible = false;                
	            	} else {
	                    filterBar.setVisibility(View.VISIBLE);
	                    filterViewIsVisible = true;                 
	            	}
	            } else {
	                // Other tabs show the group switcher only when both tours and POIs have
	                // results. If not, the bar is hidden, and the magazine button is also hidden
	                // when there are no articles.
	                if ((thisTab_toursResultHashMap.size() == 0) || (thisTab_POIResultHashMap.size() == 0)) {
	                	if (!isMagazinAvailable() || thisTab_MagazinResultHashMap == null || thisTab_MagazinResultHashMap.size() == 0) {
		            		Button magazinFilterButton = (Button) filterBar.findViewById(R.id.magazin_filter_btn);
		            		magazinFilterButton.setVisibility(View.GONE);
		            	}
	                    filterBar.setVisibility(View.GONE);
	                    filterViewIsVisible = false;                    
	                } else  {
	                    filterBar.setVisibility(View.VISIBLE);
	                    filterViewIsVisible = true;
	                    
	                }
	            }
	            
	            // With no group chosen yet, the first non-empty group is picked in the order
	            // tours, then POIs, then magazine. For example, empty tours with found POIs
	            // selects FILTER_SELECTION_POI.
	            if (filterViewIsVisible && filter_selection == FILTER_SELECTION_NONE) {
	                if (!isTOURempty) {
	                	applyFilter(FILTER_SELECTION_TOUREN);                        	
	                } else if (!isPOIempty) {
	                	applyFilter(FILTER_SELECTION_POI);                        	
	                } else if (!isMagazinempty && isMagazinAvailable()) {
	                	applyFilter(FILTER_SELECTION_MAGAZIN);
	                }           
	            }
	            
        	}
        	
            // With ABC sorting disabled, a tours-only result turns a name sort into
            // TIME_REQUIRED_ASC, and a POI-only result turns any non-name sort into NAME_ASC. The
            // query for this load has already run, so the changed key affects the label now and
            // the SQL on the next load.
            if (DravirexEngineCommon.disableABCSorting) {
            	if (!isTOURempty && isPOIempty && isMagazinempty) {
	            	
	            	sortkey = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString(getFilterSettingsPrefix() + "sort_key", "NAME_ASC");
	            	
	        		if (sortkey.equals("NAME_ASC") || sortkey.equals("NAME_DESC") ) {
	        			getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).edit().putString(getFilterSettingsPrefix() + "sort_key", "TIME_REQUIRED_ASC").commit();
		        		updateActiveFilterTV();
	        		}
	        		
            	} else if (!isPOIempty && isMagazinempty && isTOURempty) {
	            	
	            	sortkey = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString(getFilterSettingsPrefix() + "sort_key", "NAME_ASC");
	            	
	        		if (!sortkey.equals("NAME_ASC") && !sortkey.equals("NAME_DESC") ) {
	        			getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).edit().putString(getFilterSettingsPrefix() + "sort_key", "NAME_ASC").commit();
		        		updateActiveFilterTV();
	        		}
	        		
            	}
            }
            
        	// Rebuilds the adapter rows for the current selection. If the selection is still NONE
        	// this returns without touching the list.
        	applyFilter(filter_selection);
        	// Rebuilds the action bar, because the download and map items depend on isListEmpty(),
        	// which has just changed.
        	getSherlockActivity().supportInvalidateOptionsMenu();
        }
        
        /**
         * Picks one of three query paths: "regions", "subregions", or the default path. The
         * default path either fetches all tours, POIs and articles, or follows the
         * preference-driven selection fields. Every path appends its rows to resultHashMap and
         * ends by closing the database connection.
         */
        public void getToursFromDatabase() throws Exception {
            
            String sqlTourString = "";
            String sqlPOIString = "";
            String sqlMagazinString = "";
            ArrayList<String> sqlparams = new ArrayList<String>();
            // Stored filter keys are per tab through getFilterSettingsPrefix. The value "ALL" is
            // turned into null below, which means "add no condition".
            String category_key = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString(getFilterSettingsPrefix() + "category_key", "ALL"); 
            String month_key = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString(getFilterSettingsPrefix() + "month_key", "ALL");
            String region_key = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString(getFilterSettingsPrefix() + "region_key", "ALL");
            
    		if (category_key.equals("ALL")) {
    			category_key = null;
    		}
    		if (month_key.equals("ALL")) {
    			month_key = null;
    		}
    		if (region_key.equals("ALL")) {
    			region_key = null;
    		}

    		// When true, tours are limited to the category with id WINTER_CAT_ID further down.
    		boolean onlyWinter = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getBoolean(getFilterSettingsPrefix()+ "ONLY_WINTER", false);
    		boolean onlyWinter2 = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getBoolean(getFilterSettingsPrefix()+ "ONLY_WINTER", false);

    		// Check if we're in the region/subregion view, if so we need to do that instead
            if (selectionType != null && selectionType.equals("regions")) {
            
            	// One row per region of the selected province, with its translated title and
            	// teaser and the photo at position 1. The single "?" is bound to the supported
            	// language.
            	sqlTourString = "SELECT DISTINCT ST.TITLE AS TITLE, ST.ID, ST.TEASER_STRING, SP.THUMB_URL, SP.THUMB_LARGE_URL FROM DRAVIREX_REGION_TRANSLATION ST "
            					+ "JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID AND SP.ITEM_TYPE LIKE 'Region' "
            					+ " WHERE ST.LANG = ? AND SP.position=1 ";
                
            	// Constrain regions to selected Province
            	sqlTourString += " AND ST.ID IN(SELECT REGION_ID FROM DRAVIREX_PROVINCE_REGION WHERE PROVINCE_ID = " + DravirexEngineCoreUtils.getProvinceId(getSherlockActivity()) + ")";
            	
            	// Regions can only be ordered by title. Any other sort key leaves the rows in
            	// database order.
            	if (sortkey.equals("NAME_ASC")) {
        			sqlTourString += " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("ST.TITLE") + " ASC";
                } else if (sortkey.equals("NAME_DESC")) {
        			sqlTourString += " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("ST.TITLE") + " DESC";
                } 
                
                Cursor cursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlTourString, new String[] { DravirexEngineCoreUtils.getSupportedLanguages() });
                
                while (cursor.moveToNext()) {
                	if (isCancelled()) {
                		return;
                	}
	                
                	// The "REGIONS" group is created on the first row. With no rows the POI map
                	// stays empty, which onPostExecute treats as an empty list.
                	if (!resultHashMap.get("POI").containsKey("REGIONS")) {
	                    ArrayList<DravirexEngineBean> listObjects = new ArrayList<DravirexEngineBean>();
	                    TreeMap<String, ArrayList<DravirexEngineBean>> dic = resultHashMap.get("POI");
	                    dic.put("REGIONS", listObjects);
	                    resultHashMap.put("POI", dic);
	                }
	
	                // Column order follows the SELECT: 0 title, 1 id, 2 teaser, 3 thumbnail URL, 4
	                // large image URL.
	                DravirexEngineRegion region = new DravirexEngineRegion();
	                region.setId(cursor.getString(1));
	                region.setTitle(cursor.getString(0));
	                region.setDescription(cursor.getString(2));
	                region.setImageURL(cursor.getString(3));
	                region.setImageURLLarge(cursor.getString(4));
	                
	                resultHashMap.get("POI").get("REGIONS").add(region);
                }
                cursor.close();
                
            } else if (selectionType != null && selectionType.equals("subregions")) {
            	
            	// Same columns as the region query, joined through region and subregion
            	// translations. It has two "?" placeholders, both bound to the supported language
            	// at the execute call below.
            	sqlTourString = "SELECT DISTINCT ST.TITLE AS TITLE, ST.ID, ST.TEASER_STRING, SP.THUMB_URL, SP.THUMB_LARGE_URL FROM DRAVIREX_SUBREGION_TRANSLATION ST " +
            			" JOIN DRAVIREX_REGION_SUBREGION SRS ON SRS.SUBREGION_ID = ST.ID " +
            			" JOIN DRAVIREX_REGION_TRANSLATION SRT ON SRT.ID = SRS.REGION_ID " +
            			" JOIN DRAVIREX_SUBREGION_TYPES STYPE ON ST.ID = STYPE.ID " +
            			" JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID AND SP.ITEM_TYPE LIKE 'Subregion' " +
            					" WHERE ST.LANG = ? AND SRT.LANG= ? AND SP.position=1 ";
                
				// selectionObjectType narrows the list to one SUBREGION_TYPE value from the
				// arguments.
				if (selectionObjectType != null) {
					sqlTourString += " AND STYPE.SUBREGION_TYPE = '" + selectionObjectType +"' ";
				}
				
            	if (sortkey.equals("NAME_ASC")) {
        			sqlTourString += " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("ST.TITLE") + " ASC";
                } else if (sortkey.equals("NAME_DESC")) {
        			sqlTourString += " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("ST.TITLE") + " DESC";
                } 
                
                Cursor cursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlTourString, new String[] { DravirexEngineCoreUtils.getSupportedLanguages() ,DravirexEngineCoreUtils.getSupportedLanguages()});
                while (cursor.moveToNext()) {
                	if (isCancelled()) {
                		return;
                	}
	                
                	if (!resultHashMap.get("POI").containsKey("SUBREGIONS")) {
	                    ArrayList<DravirexEngineBean> listObjects = new ArrayList<DravirexEngineBean>();
	                    
	                    TreeMap<String, ArrayList<DravirexEngineBean>> dic = resultHashMap.get("POI");
	                    dic.put("SUBREGIONS", listObjects);
	                    resultHashMap.put("POI", dic);
	                }
	
	                DravirexEngineSubRegion region = new DravirexEngineSubRegion();
	                region.setId(cursor.getString(1));
	                region.setTitle(cursor.getString(0));
	                region.setDescription(cursor.getString(2));
	                region.setImageURL(cursor.getString(3));
	                region.setImageURLLarge(cursor.getString(4));

	                resultHashMap.get("POI").get("SUBREGIONS").add(region);
                }
                cursor.close();
                
            } else {

            	// Fetch-all mode holds for magazine and POI selection types or when the global
            	// flag is set. It queries tours, then POIs, then articles, each gated by the
            	// fragment tag or by magazine availability.
            	if (shouldFetchAllTours()) {
			
    				// The around-me restriction applies when the per-tab preference is set or when
    				// the selection itself is around-me.
    				boolean aroundMeListView = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getBoolean(getFilterSettingsPrefix() + "AROUND_ME_LISTVIEW", false);
    				if (aroundMe) {
        				aroundMeListView = true;
        			}
    				boolean searchClicked = false;
    				if (searchValue != null && !searchValue.trim().equals("")) {
    					searchClicked = true;
    				}
    				
    				DravirexEngineDatabaseConnector.getInstance().executeRawQuery("CREATE INDEX test_1 ON DRAVIREX_CATEGORY_SUBCATEGORY(SUBCATEGORY_ID)", new String[0]);
    				DravirexEngineDatabaseConnector.getInstance().executeRawQuery("CREATE INDEX test_2 ON DRAVIREX_CATEGORY_SUBCATEGORY(CATEGORY_ID)", new String[0]);

    				// Tours are loaded for these tags only. The "pois" tag skips straight to the
    				// POI query.
    				if (fragmentTag.equals("info") || fragmentTag.equals("aroundme") || fragmentTag.equals("tours_season") || fragmentTag.equals("tours") || fragmentTag.equals("magazin")) {

	                    // Columns: 0 title, 1 id, 2 time required, 3 distance, 4 altitude, 5 max
	                    // elevation, 6 subcategory title, 7 thumbnail, 8 type literal, 9 constant
	                    // 0, 10 subcategory id, 11 category id, 12 large image, 13 difficulty, 14
	                    // region id, 15 region title. Photos are LEFT JOINed so tours without one
	                    // still appear.
	                    sqlTourString = "SELECT STS.TITLE AS TITLE, ST.ID, ST.TIME_REQUIRED, ST.DISTANCE, ST.ALTITUDE, ST.ELEVATION_MAX, SCT.TITLE AS CAT, SP.THUMB_URL, 'TOUR' AS TYPE, 0, SCS.SUBCATEGORY_ID, SCS.CATEGORY_ID, SP.THUMB_LARGE_URL, ST.DIFFICULTY_LEVEL, RGT.ID as REGION_ID, RGT.TITLE as REGION_TITLE " + 
	    								"FROM DRAVIREX_TOURS ST " +
	    								"JOIN DRAVIREX_TOURS_TRANSLATION STS ON STS.ID = ST.ID " +
	    								"LEFT JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID AND SP.ITEM_TYPE LIKE 'Tour' " +
	    								"JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SCS.SUBCATEGORY_ID = ST.TOUR_SUBCATEGORY_ID " +
	    								"JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = ST.TOUR_SUBCATEGORY_ID " +
	    								"LEFT JOIN DRAVIREX_SUBREGION_TRANSLATION SRT ON SRT.ID = ST.SUBREGION_ID " +
	    								"JOIN DRAVIREX_TOUR_REGION ON DRAVIREX_TOUR_REGION.TOUR_ID = ST.ID " +
	    								"JOIN DRAVIREX_REGION_TRANSLATION RGT ON RGT.ID = DRAVIREX_TOUR_REGION.REGION_ID ";
	                    // The around-me variant adds the R-tree join. Its bounding-box condition
	                    // is appended later with _aroundme placeholders, which are replaced once
	                    // the device location is known.
	                    if (aroundMeListView) {
	                    	sqlTourString = "SELECT STS.TITLE AS TITLE, ST.ID, ST.TIME_REQUIRED, ST.DISTANCE, ST.ALTITUDE, ST.ELEVATION_MAX, SCT.TITLE AS CAT, SP.THUMB_URL, 'TOUR' AS TYPE, 0, SCS.SUBCATEGORY_ID, SCS.CATEGORY_ID, SP.THUMB_LARGE_URL, ST.DIFFICULTY_LEVEL, RGT.ID as REGION_ID, RGT.TITLE as REGION_TITLE " + 
									"FROM DRAVIREX_TOURS ST " +
									"JOIN DRAVIREX_TOURS_TRANSLATION STS ON STS.ID = ST.ID " +
									"LEFT JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID AND SP.ITEM_TYPE LIKE 'Tour' " +
									"JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SCS.SUBCATEGORY_ID = ST.TOUR_SUBCATEGORY_ID " +
									"JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = ST.TOUR_SUBCATEGORY_ID " +
									"LEFT JOIN DRAVIREX_SUBREGION_TRANSLATION SRT ON SRT.ID = ST.SUBREGION_ID " +
									"JOIN DRAVIREX_TOUR_REGION ON DRAVIREX_TOUR_REGION.TOUR_ID = ST.ID " +
									"JOIN DRAVIREX_REGION_TRANSLATION RGT ON RGT.ID = DRAVIREX_TOUR_REGION.REGION_ID " +
									" JOIN DRAVIREX_RTREE_TOURS SRTREE ON SRTREE.ID = ST.ID ";
	                    }
	                    // The four "?" placeholders are all bound to the supported language. Only
	                    // the photo at position 1, or no photo, is accepted. Tours are limited to
	                    // regions of the current province.
	                    String sqlTourCondition = "WHERE SCT.LANG = ? AND STS.LANG = ? " +
	                    		"AND ((SP.position=1) OR SP.position IS NULL) AND (SRT.LANG = ? OR SRT.LANG IS NULL) AND (RGT.LANG = ? OR RGT.LANG IS NULL) " +
	                    		// Constrain tours to selected province
	                    		" AND ST.ID IN(SELECT TOUR_ID FROM DRAVIREX_TOUR_REGION WHERE REGION_ID IN( SELECT REGION_ID FROM DRAVIREX_PROVINCE_REGION WHERE PROVINCE_ID = "+ DravirexEngineCoreUtils.getProvinceId(getSherlockActivity()) + "))";
	                    
	                    // category_key is a comma list with tour_, poi_ and article_ prefixes, and
	                    // only tour_ entries apply here. For "tour_5,poi_7,tour_9" this adds " AND
	                    // SCS.SUBCATEGORY_ID IN (5,9,-1) ". The -1 closes the trailing comma.
	                    // Without any tour_ entry nothing is added.
	                    if (category_key != null) {
	                        String[] category_keys = category_key.split(",");
	                        String categoryKeyTourPart = " AND SCS.SUBCATEGORY_ID IN (";
	                        
	                        boolean enableFilter = false;
	                        for (int i = 0; i < category_keys.length; i++) {
	                        	String cat = category_keys[i];
	                        	if (cat.startsWith("tour_")) {
	                        		enableFilter = true;
	                        		categoryKeyTourPart += cat.replace("tour_", "") + ",";                        		
	                        	}
	                        }
	                    	categoryKeyTourPart += "-1) ";
	                    	
	                    	if (enableFilter) {
	                    		sqlTourCondition += categoryKeyTourPart;
	                    	}
	                    }
	                    // Month numbers 1 to 12 index the column names. For "1,7" the condition is
	                    // "( 1==2 OR ST.JANUARY = 1 OR ST.JULY = 1 )", where the false seed lets
	                    // the OR chain start uniformly. A value outside 1 to 12 throws, and the
	                    // task then reports failure.
	                    if (month_key != null) {
	                        String[] month_keys = month_key.split(",");
	                        String monthKeySentence = " 1==2 ";
	                        String[] months = new String[] { "JANUARY", "FEBRUARY", "MARCH",
	                                        "APRIL", "MAY", "JUNE", "JULY", "AUGUST",
	                                        "SEPTEMBER", "OCTOBER", "NOVEMBER",
	                                        "DECEMBER" };
	                        
	                        for (int i = 0; i < month_keys.length; i++) {
	                                monthKeySentence += " OR ST." + months[Integer.parseInt(month_keys[i])-1] + " = 1 ";
	                        }
	                        
	                        sqlTourCondition += " AND (" + monthKeySentence + ") ";
	                    }
	                    // region_key is a comma list of region ids written by the sort screen and
	                    // inserted as an IN list.
	                    if (region_key != null) {
	                        sqlTourCondition += " AND RGT.ID IN(" + region_key + ") ";
	                    }
	                    
	                    if (selectionObjectType != null) {
	                    	sqlTourCondition += " AND ST.TOUR_TYPE = '" + selectionObjectType + "' ";
	                    }
	                    
	                	// Category, subcategory and book id arrays come from the bundle. Each list
	                	// ends with -1 so the last comma is valid. Empty arrays add no condition.
	                	if (filterCategories != null && filterCategories.length > 0) {
	                    	sqlTourCondition += " AND SCS.CATEGORY_ID IN (";
	                        for (int i = 0; i < filterCategories.length; i++) {
	                        	sqlTourCondition += filterCategories[i] + ",";
	                        }
	                        sqlTourCondition += "-1) ";
	                    }
	                	
	                	if (filterSubcategories != null && filterSubcategories.length > 0) {
	                		sqlTourCondition += " AND SCS.SUBCATEGORY_ID IN (";
	                        for (int i = 0; i < filterSubcategories.length; i++) {
	                        	sqlTourCondition += filterSubcategories[i] + ",";
	                        }
	                        sqlTourCondition += "-1) ";
	                    }
	                	
	                	if (filterBooks != null && filterBooks.length > 0) {
	                		// Books limit tours through a subquery, so the extra ") " closes the
	                		// outer IN after the book list.
	                		sqlTourCondition += " AND ST.ID IN(SELECT TOUR_ID FROM DRAVIREX_BOOKS_TOUR WHERE BOOK_ID IN (";
	                        for (int i = 0; i < filterBooks.length; i++) {
	                        	sqlTourCondition += filterBooks[i] + ",";
	                        }
	                        sqlTourCondition += "-1) ";
	                        sqlTourCondition += ") ";
	                    }
	                	
                    	if (onlyWinter == true) {
                            sqlTourCondition += " AND SCS.CATEGORY_ID = " + DravirexEngineCommon.WINTER_CAT_ID + " ";
                        } else if(onlyWinter2 == true){
                            sqlTourCondition += " AND SCS.CATEGORY_ID != " + DravirexEngineCommon.WINTER_CAT_ID + " ";
                        }
	                    
	            		// A fixed region or subregion from the selection narrows further. Blank
	            		// strings are skipped.
	            		if (selectedRegionID != null && !selectedRegionID.trim().equals("")) {
	            			sqlTourCondition += " AND RGT.ID = " + selectedRegionID  + " ";
	            		}
	                    
	            		if (selectedSubRegionID != null && !selectedSubRegionID.trim().equals("")) {
	            			sqlTourCondition += " AND ST.SUBREGION_ID = " + selectedSubRegionID  + " ";
	            		}
	                    
                        sqlTourString += sqlTourCondition;
	                    
	                    // Keeps tours whose R-tree box overlaps the search square. The box's minY
	                    // is at most the north latitude, its maxY at least the south latitude, and
	                    // likewise for longitude against the east and west edges.
	                    if (aroundMeListView) {
	                		sqlTourString += " AND SRTREE.minY <= _aroundme1 AND SRTREE.maxY >= _aroundme2" +
	                				" AND SRTREE.minX <= _aroundme3 AND SRTREE.maxX >= _aroundme4 ";
	                	}
	                    
	                    // Change SQL if we got a search string
	                    ArrayList<String> result_ids = new ArrayList<String>();
	            		if (searchClicked) {
	            			// The full-text match orders ids by hex(matchinfo(...)) descending.
	            			// The single quotes in the term are doubled by escapeSqlLiteral. The
	            			// ids are kept in that order for reordering after the main query.
	            			String sqlSearchString = "SELECT SEARCH.ID FROM DRAVIREX_TOUR_SEARCH SEARCH WHERE DRAVIREX_TOUR_SEARCH MATCH '" + escapeSqlLiteral(searchValue) + "' AND SEARCH.LANG = '" + DravirexEngineCoreUtils.getSupportedLanguages() + "' ORDER BY hex(matchinfo(DRAVIREX_TOUR_SEARCH)) DESC";
	            			Cursor searchCursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlSearchString, new String[0]);
	            			while (searchCursor.moveToNext()) {
	            				result_ids.add(searchCursor.getString(0));
	            			}
	            			searchCursor.close();
	            			sqlTourString += " AND ST.ID IN( ";
	            			sqlTourString += DravirexEngineCoreUtils.createCommaSeparatedListOfIds(result_ids);
	                        sqlTourString += ")";
	                    }
	            		
	            		// The region, photo and category joins can yield several rows per tour.
	            		// Grouping by tour id leaves one row each.
	            		sqlTourString += " GROUP BY ST.ID ";
	            		String tourOrderBy = "";
	            		// With ABC sorting disabled, time ascending is the default and the two
	            		// name keys are ignored. Any other recognised key below still overrides
	            		// the default.
	            		if (DravirexEngineCommon.disableABCSorting) {
	            			tourOrderBy = " ORDER BY ST.TIME_REQUIRED ASC ";
	            		}
	                    if (sortkey.equals("NAME_ASC") && !DravirexEngineCommon.disableABCSorting) {
	                    	tourOrderBy = " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("STS.TITLE") + " ASC";
	                    } else if (sortkey.equals("NAME_DESC") && !DravirexEngineCommon.disableABCSorting) {
	                    	tourOrderBy = " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("STS.TITLE") + " DESC";
	                    } else if (sortkey.equals("TIME_REQUIRED_ASC")) {
	                    	tourOrderBy = " ORDER BY ST.TIME_REQUIRED ASC";
	                    } else if (sortkey.equals("TIME_REQUIRED_DESC")) {
	                    	tourOrderBy = " ORDER BY ST.TIME_REQUIRED DESC";
	                    } else if (sortkey.equals("DISTANCE_ASC")) {
	                    	tourOrderBy = " ORDER BY ST.DISTANCE ASC";
	                    } else if (sortkey.equals("DISTANCE_DESC")) {
	                    	tourOrderBy = " ORDER BY ST.DISTANCE DESC";
	                    } else if (sortkey.equals("HEIGHT_ASC")) {
	                    	tourOrderBy = " ORDER BY ST.ALTITUDE ASC";
	                    } else if (sortkey.equals("HEIGHT_DESC")) {
	                    	tourOrderBy = " ORDER BY ST.ALTITUDE DESC";
	                    } else if (sortkey.equals("ELEV_ASC")) {
	                    	tourOrderBy = " ORDER BY ST.ELEVATION_MAX ASC";
	                    } else if (sortkey.equals("ELEV_DESC")) {
	                    	tourOrderBy = " ORDER BY ST.ELEVATION_MAX DESC";
	                    } else if (sortkey.equals("DIFFICULTY_ASC")) {
	                    	tourOrderBy = " ORDER BY ST.DIFFICULTY_LEVEL ASC";
	                    } else if (sortkey.equals("DIFFICULTY_DESC")) {
	                    	tourOrderBy = " ORDER BY ST.DIFFICULTY_LEVEL DESC";
	                    } 
	                    sqlTourString += " " + tourOrderBy;
	                    
	                    // One language value for each of the four "?" in sqlTourCondition. The
	                    // count must stay in step with the placeholders.
	                    sqlparams.add(0, DravirexEngineCoreUtils.getSupportedLanguages());
	                    sqlparams.add(1, DravirexEngineCoreUtils.getSupportedLanguages());
	                    sqlparams.add(2, DravirexEngineCoreUtils.getSupportedLanguages());
	                    sqlparams.add(3, DravirexEngineCoreUtils.getSupportedLanguages());
	                    
	                    if (aroundMeListView)  {
	                		Location loc = DravirexEngineGPSModule.getInstance(getSherlockActivity()).getLastKnownLocation();
	                		if (loc != null) {
	                    		double lat, lon;
	                    		double nwLat, nwLon, seLat ,seLon;
	                    		lat = loc.getLatitude();
	                    		lon = loc.getLongitude();
	                    		double distance = DravirexEngineCommon.getAroundMeRadius(getSherlockActivity());
	                            // Half the diagonal of a square whose side equals the around-me
	                            // radius. For radius 10 the diagonal is about 14.14 and half of it
	                            // about 7.07. The corners at 315° (north-west) and 135°
	                            // (south-east) at that distance therefore span a square 10 wide,
	                            // centred on the device.
	                            double diagonalDistance = Math.sqrt(Math.pow(distance, 2) + Math.pow(distance, 2));
	                    		
	                    		diagonalDistance = diagonalDistance / 2;
	                    		double newBearing = 315;
	                    		double[] destination1 = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(lat, lon, newBearing, diagonalDistance);
	
	                    		nwLat = destination1[0];
	                    		nwLon = destination1[1];
	                    		newBearing = 135;
	                    		double[] destination2 = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(lat, lon, newBearing, diagonalDistance);
	                    		
	                    		seLat = destination2[0];
	                    		seLon = destination2[1];
	                    		// Placeholder mapping: 1 is the north-west latitude (north edge),
	                    		// 2 the south-east latitude (south edge), 3 the south-east
	                    		// longitude (east edge) and 4 the north-west longitude (west
	                    		// edge).
	                    		sqlTourString = sqlTourString.replace("_aroundme1", nwLat + "").replace("_aroundme2", seLat + "").replace("_aroundme3", seLon + "").replace("_aroundme4", nwLon + "");
	                    	} else {
	                    		Log.v("gpsTest","loc is null ");
	                    		// With no known location all four edges become 0, so the box
	                    		// condition compares every tour with a zero-size box at 0,0.
	                    		sqlTourString = sqlTourString.replace("_aroundme1", "0").replace("_aroundme2", "0").replace("_aroundme3", "0").replace("_aroundme4", "0");
	                    	}
	                	}
	                    Log.v("InfoActivity","-------------------- sql for tours " + sqlTourString + sqlparams.toString());
	                    ArrayList<String> tourIDs = new ArrayList<String>();
	                    Cursor cursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlTourString, sqlparams.toArray());
	                    while (cursor.moveToNext()) {
	                    	if (isCancelled()) {
	                    		return;
	                    	}
	                    	// Rows are grouped by subcategory title (column 6), or into the single
	                    	// "default" group when category separation is off.
	                    	String index_id = cursor.getString(6);
	                    	
	                    	// Decide which grouping we gonna use for toursection
	                    	if (!DravirexEngineCommon.enableCategorySeparationForTour)
	                    	{
	                    		index_id = "default";
	                    	}
	                    	
	                        // The first row of a group creates its list. With separation on, the
	                        // list starts with a header bean titled by the subcategory and tagged
	                        // with the category id.
	                        if (!resultHashMap.get("Touren").containsKey(index_id)) {
	                    		ArrayList<DravirexEngineBean> listObjects = new ArrayList<DravirexEngineBean>();
	
	                    		if (DravirexEngineCommon.enableCategorySeparationForTour)
	                    		{
	                    			DravirexEngineTour tour = new DravirexEngineTour(cursor.getString(6),true);
	                    			tour.setCategory(cursor.getString(11));
	                    			listObjects.add(tour);
	                    		}
	                    		
	                            TreeMap<String, ArrayList<DravirexEngineBean>> dic = resultHashMap.get("Touren");
	                            dic.put(index_id, listObjects);
	                            resultHashMap.put("Touren", dic);
	                        }
	                        DravirexEngineTour tour = new DravirexEngineTour();
	                        tour.setTitle(cursor.getString(0));
	                        tour.setId(cursor.getString(1));
	                        tourIDs.add(cursor.getString(1));
	                        
	                        // TIME_REQUIRED is split by 60 into "a:bb". Example: 135 gives "2:15",
	                        // 120 gives "2:00", 125 gives "2:05".
	                        if (cursor.getInt(2) != 0) {
	                        	int minutes = cursor.getInt(2) / 60;
	                        	int seconds = cursor.getInt(2) % 60;
	                        	tour.setTimeRequired("" + minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
	                        } else {
	                        	// A stored time of 0 is shown as "0:00" rather than going through
	                        	// the division.
	                        	tour.setTimeRequired("0:00");
	                        }
	                        
	                        tour.setDistance(cursor.getString(3));
	                        tour.setAltitude(cursor.getString(4));
	                        tour.setMaxElevation(cursor.getString(5));
	                        tour.setImageURL(cursor.getString(7));
	                        tour.setSubCategory(cursor.getString(10));
	                        tour.setCategory(cursor.getString(11));
	                        tour.setImageURLLarge(cursor.getString(12));
	                        tour.setDifficultyLevel(cursor.getInt(13));
	                        
	                        // Records each subcategory once with type "tour", so the sort screen
	                        // can offer only tour subcategories for a tour list.
	                        DravirexEngineSubcategory subcat = new DravirexEngineSubcategory(tour.getSubCategory(), cursor.getString(6));
	                        subcat.type = "tour";
	                        if (!subcatCache.contains(subcat)) {
	                        	subcatCache.add(subcat);
	                        }
	                        
	                        String regionTitle = cursor.getString(15);
	                        String regionID = cursor.getString(14);
	                        DravirexEngineRegion region = new DravirexEngineRegion(regionID, regionTitle);
	                        if (!regionCache.contains(region)) {
	                        	regionCache.add(region);
	                        }
	                        
	                        resultHashMap.get("Touren").get(index_id).add(tour);
	                    }
	                    cursor.close();
	
	                    // Order the search results by their search relevance
	                    if (searchClicked && resultHashMap.get("Touren").containsKey("default")) {
		                    TreeMap<String, ArrayList<DravirexEngineBean>> tourResultHM = resultHashMap.get("Touren");
		                    ArrayList<DravirexEngineBean> values = tourResultHM.get("default");
		                    ArrayList<DravirexEngineBean> orderedResults = new ArrayList<DravirexEngineBean>();
		                    for (int i = 0; i < result_ids.size(); i++) {
		                    	String currentID = result_ids.get(i);
		                    	for (int j = 0; j < values.size(); j++) {
		                    		DravirexEngineBean currentValue = values.get(j);
		                    		if (currentValue.getId().equals(currentID)) {
		                    			orderedResults.add(currentValue);
		                    			break;
		                    		}
		                    	}
		                    }
		                    tourResultHM.put("default", orderedResults);
	                    }
	                    
	                    // The ids of every loaded tour. They go to the field for the map action,
	                    // or otherwise into the "tab_change" preferences under "list_tour_ids".
	                    String tourIDString = DravirexEngineCoreUtils.createCommaSeparatedListOfIds(tourIDs);
	                    
	                    if (shouldShowMapButton()) {
	                    	DravirexEngineInfoFragment.this.tourIDs = tourIDString;
	                    } else {
	                    	getSherlockActivity().getSharedPreferences("tab_change", Context.MODE_PRIVATE).edit().putString("list_tour_ids", tourIDString).commit();
	                    }
    				}
            		
                    // DO POIS
                    sqlparams.clear();
                    // and here the selection for the POIs ....

                    if (fragmentTag.equals("info") || fragmentTag.equals("aroundme") || fragmentTag.equals("pois")) {

                        // Both POI flags are forced off when the app does not offer that filter,
                        // even if an old preference is still true.
                        boolean winterOP = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getBoolean(getFilterSettingsPrefix() + "WINTER_OPERATION", false);
                        if (!DravirexEngineCommon.SHOW_WINTER_OPERATION){
                        	winterOP = false;
                        }
                        boolean overnightAccomodation = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getBoolean(getFilterSettingsPrefix() + "OVERNIGHT_ACCOMMODATION", false);
                        if (!DravirexEngineCommon.SHOW_OVERNIGHT_ACCOMMODATION){
                        	overnightAccomodation = false;
                        }
                        
                        // Columns: 0 title, 1 id, 2 teaser, 3 subregion title, 4 altitude, 5
                        // empty, 6 subcategory title, 7 thumbnail, 8 type literal, 9 POI_COM, 10
                        // subcategory id, 11 category id, 12 winter flag, 13 large image, 14
                        // overnight flag, 15 region id, 16 region title.
                        sqlPOIString = "SELECT STS.TITLE AS TITLE, ST.ID, STS.TEASER_STRING, SRT.TITLE, ST.ALTITUDE, '', SCT.TITLE AS CAT, SP.THUMB_URL, 'POI' AS TYPE, ST.POI_COM, SCS.SUBCATEGORY_ID, SCS.CATEGORY_ID, ST.WINTER_OPERATION, SP.THUMB_LARGE_URL, ST.OVERNIGHT_ACCOMMODATION, RGT.ID, RGT.TITLE " + 
    							"FROM DRAVIREX_POIS ST " + 
    							"JOIN DRAVIREX_POIS_TRANSLATION STS ON STS.ID = ST.ID  " + 
    							"LEFT JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID AND SP.ITEM_TYPE LIKE 'POI' " + 
    							"LEFT JOIN DRAVIREX_REGION_SUBREGION SRS ON SRS.SUBREGION_ID = ST.SUBREGION_ID " + 
    							"LEFT JOIN DRAVIREX_SUBREGION_TRANSLATION SRT ON SRT.ID = ST.SUBREGION_ID " +
    							"JOIN DRAVIREX_POI_REGION ON DRAVIREX_POI_REGION.POI_ID = ST.ID " +
        						"LEFT JOIN DRAVIREX_REGION_TRANSLATION RGT ON RGT.ID = DRAVIREX_POI_REGION.REGION_ID " +
    							"JOIN DRAVIREX_POI_SUBCATEGORY SPS ON ST.ID = SPS.POI_ID " +
    							"JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SPS.SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
    							"JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SCS.SUBCATEGORY_ID ";
                        if (aroundMeListView) {
                        	sqlPOIString = "SELECT STS.TITLE AS TITLE, ST.ID, STS.TEASER_STRING, SRT.TITLE, ST.ALTITUDE, '', SCT.TITLE AS CAT, SP.THUMB_URL, 'POI' AS TYPE, ST.POI_COM, SCS.SUBCATEGORY_ID, SCS.CATEGORY_ID, ST.WINTER_OPERATION, SP.THUMB_LARGE_URL, ST.OVERNIGHT_ACCOMMODATION, RGT.ID, RGT.TITLE " + 
									"FROM DRAVIREX_POIS ST " + 
									"JOIN DRAVIREX_POIS_TRANSLATION STS ON STS.ID = ST.ID  " + 
									"LEFT JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID AND SP.ITEM_TYPE LIKE 'POI' " + 
									"LEFT JOIN DRAVIREX_REGION_SUBREGION SRS ON SRS.SUBREGION_ID = ST.SUBREGION_ID " + 
									"LEFT JOIN DRAVIREX_SUBREGION_TRANSLATION SRT ON SRT.ID = ST.SUBREGION_ID " +
									"JOIN DRAVIREX_POI_REGION ON DRAVIREX_POI_REGION.POI_ID = ST.ID " +
		    						"LEFT JOIN DRAVIREX_REGION_TRANSLATION RGT ON RGT.ID = DRAVIREX_POI_REGION.REGION_ID " +
									"JOIN DRAVIREX_POI_SUBCATEGORY SPS ON ST.ID = SPS.POI_ID " +
									"JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SPS.SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
									"JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SCS.SUBCATEGORY_ID " +
									" JOIN DRAVIREX_RTREE_POIS SRTREE ON SRTREE.ID = ST.ID ";
                        }
                        String sqlPOICondition = "";
                    	// The four "?" are again all language values. PRIMARY_SUB_CATEGORY=1 keeps
                    	// one subcategory per POI, which is the one it is grouped under. Province
                    	// limits apply as for tours.
                    	sqlPOICondition = "WHERE " + 
    							"(SP.position IS NULL OR (SP.position=1)) AND (SRT.LANG = ? OR SRT.LANG IS NULL) AND SCT.LANG = ? AND STS.LANG = ? AND (RGT.LANG = ? OR RGT.LANG IS NULL) " +
    									" AND SPS.PRIMARY_SUB_CATEGORY=1 " +  
    							// Make sure we select only POIs with the current selected province
    							"  AND ST.ID IN(SELECT POI_ID FROM DRAVIREX_POI_REGION WHERE REGION_ID IN( SELECT REGION_ID FROM DRAVIREX_PROVINCE_REGION WHERE PROVINCE_ID = " + DravirexEngineCoreUtils.getProvinceId(getSherlockActivity()) + "))";
                        // Only poi_ entries of category_key apply. They are matched against any
                        // subcategory of the POI through a subquery, not just the primary one.
                        if (category_key != null) {
                            String[] category_keys = category_key.split(",");
                            String categoryKeyPOIPart = " AND ST.ID IN(SELECT POI_ID FROM DRAVIREX_POI_SUBCATEGORY WHERE SUBCATEGORY_ID IN( ";
    						boolean enableFilter = false;
    		                for (int i = 0; i < category_keys.length; i++) {
    		                	String cat = category_keys[i];
    		                	if (cat.startsWith("poi_")) {
    		                		enableFilter = true;
    		                		categoryKeyPOIPart += cat.replace("poi_", "") + ",";                        		
    		                	}
    		                }
    		                categoryKeyPOIPart += "-1)) ";
    						
                            if (enableFilter) {
                            	sqlPOICondition += categoryKeyPOIPart;
                            }
                        }

                        if (selectedRegionID != null && !selectedRegionID.trim().equals("")) {
            				sqlPOICondition += " AND RGT.ID = " + selectedRegionID  + " ";
            			}
                        
                        if (selectedSubRegionID != null && !selectedSubRegionID.trim().equals("")) {
            				sqlPOICondition += " AND SRS.SUBREGION_ID = " + selectedSubRegionID  + " ";
            			}
                        
                    	// Categories are resolved to their subcategories before POIs are matched,
                    	// because POIs link only to subcategories.
                    	if (filterCategories != null && filterCategories.length > 0) {
                        	sqlPOICondition += " AND ST.ID IN(SELECT POI_ID FROM DRAVIREX_POI_SUBCATEGORY WHERE SUBCATEGORY_ID IN(SELECT SUBCATEGORY_ID FROM DRAVIREX_CATEGORY_SUBCATEGORY WHERE CATEGORY_ID IN(";
                            for (int i = 0; i < filterCategories.length; i++) {
                            	sqlPOICondition += filterCategories[i] + ",";
                            }
                            sqlPOICondition += "-1))) ";
                        }
                    	
                    	if (filterSubcategories != null && filterSubcategories.length > 0) {
                    		sqlPOICondition += " AND ST.ID IN(SELECT POI_ID FROM DRAVIREX_POI_SUBCATEGORY WHERE SUBCATEGORY_ID IN( ";
                            for (int i = 0; i < filterSubcategories.length; i++) {
                            	sqlPOICondition += filterSubcategories[i] + ",";
                            }
                            sqlPOICondition += "-1)) ";
                        }
                    
	                    if (region_key != null) {
	                    	sqlPOICondition += " AND RGT.ID IN(" + region_key + ") ";
	                    }
	                    
                    	sqlPOIString += sqlPOICondition;    
	                    
	                    // Added after the shared condition. Each flag requires the matching POI
	                    // column to be 1.
	                    if (winterOP) {
		                            sqlPOIString += " AND ST.WINTER_OPERATION = 1 ";
		                }
	                            
		                if (overnightAccomodation) {
		                            sqlPOIString += " AND ST.OVERNIGHT_ACCOMMODATION = 1 ";
		                }                    
	
	                    if (selectionObjectType != null) {
	                    	sqlPOIString += " AND ST.MOBILE_TYPE = '" + selectionObjectType + "' ";
	                    }
	                    
	                    if (aroundMeListView) {
	                		sqlPOIString += " AND SRTREE.minY <= _aroundme1 AND SRTREE.maxY >= _aroundme2" +
	                				" AND SRTREE.minX <= _aroundme3 AND SRTREE.maxX >= _aroundme4 ";
	                	}
	                    
	                    ArrayList<String> result_ids = new ArrayList<String>();
	                    if (searchClicked) {
	                    	// Same rank-ordered full-text lookup as for tours, but on the POI
	                    	// search table.
	                    	String sqlSearchString = "SELECT SEARCH.ID FROM DRAVIREX_POI_SEARCH SEARCH WHERE DRAVIREX_POI_SEARCH MATCH '" + escapeSqlLiteral(searchValue) + "' AND SEARCH.LANG = '" + DravirexEngineCoreUtils.getSupportedLanguages() + "' ORDER BY hex(matchinfo(DRAVIREX_POI_SEARCH)) DESC";
	                    	Cursor searchCursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlSearchString, new String[0]);
	                    	while (searchCursor.moveToNext()) {
	                    		result_ids.add(searchCursor.getString(0));
	                    	}
	                    	searchCursor.close();
	            			sqlPOIString += " AND ST.ID IN( ";
	            			sqlPOIString += DravirexEngineCoreUtils.createCommaSeparatedListOfIds(result_ids);
	            			sqlPOIString += ")";
	            		}
	                    
	                    sqlPOIString += " GROUP BY ST.ID ";
	                    if (sortkey.equals("NAME_ASC")) {
	                        	sqlPOIString += " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("STS.TITLE") + " ASC";
	                    } else if (sortkey.equals("NAME_DESC")) {
	                        	sqlPOIString += " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("STS.TITLE") + " DESC";
	                    }
	
	                    Log.v("breakdev", "poiSQL: " + sqlPOIString);
	                    
	                    // Rebound from scratch with four language values, matching the four "?" in
	                    // sqlPOICondition.
	                    sqlparams.clear();
	                    sqlparams.add(0, DravirexEngineCoreUtils.getSupportedLanguages());
	                    sqlparams.add(1, DravirexEngineCoreUtils.getSupportedLanguages());
	                    sqlparams.add(2, DravirexEngineCoreUtils.getSupportedLanguages());
	                    sqlparams.add(3, DravirexEngineCoreUtils.getSupportedLanguages());
	                    
	                    if (aroundMeListView)  {
	                		Location loc = DravirexEngineGPSModule.getInstance(getSherlockActivity()).getLastKnownLocation();
	                		if (loc != null) {
	                    		double lat, lon;
	                    		double nwLat, nwLon, seLat ,seLon;
	                    		lat = loc.getLatitude();
	                    		lon = loc.getLongitude();
	                    		double distance = DravirexEngineCommon.getAroundMeRadius(getSherlockActivity());
	                            double diagonalDistance = Math.sqrt(Math.pow(distance, 2) + Math.pow(distance, 2));
	                    		
	                    		diagonalDistance = diagonalDistance / 2;
	                    		double newBearing = 315;
	                    		double[] destination1 = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(lat, lon, newBearing, diagonalDistance);
	
	                    		nwLat = destination1[0];
	                    		nwLon = destination1[1];
	                    		newBearing = 135;
	                    		double[] destination2 = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(lat, lon, newBearing, diagonalDistance);
	                    		
	                    		seLat = destination2[0];
	                    		seLon = destination2[1];
	                    		sqlPOIString = sqlPOIString.replace("_aroundme1", nwLat + "").replace("_aroundme2", seLat + "").replace("_aroundme3", seLon + "").replace("_aroundme4", nwLon + "");
	                    	} else {
	                    		sqlPOIString = sqlPOIString.replace("_aroundme1", "0").replace("_aroundme2", "0").replace("_aroundme3", "0").replace("_aroundme4", "0");
	                    	}
	                	}
	                    
	                    ArrayList<String> poiIDs = new ArrayList<String>();
	                    Cursor cursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlPOIString, sqlparams.toArray());               
	                    while (cursor.moveToNext()) {
	                    	if (isCancelled()) {
	                    		return;
	                    	}
	                    	// In the hotel app the current POI is left out of the list rows. Its
	                    	// id is still added to poiIDs, so the map can show it.
	                    	if (DravirexEngineCommon.appType.equals("hotel") && cursor.getString(1).equals("" + DravirexEngineCommon.currentPOI)) {
	                    		poiIDs.add("" + DravirexEngineCommon.currentPOI);
	                    	} else {
		                    	// Groups by subcategory title, or into the single "0" group when
		                    	// POI category separation is off.
		                    	String index_id = cursor.getString(6);
		                    	if (!DravirexEngineCommon.enableCategorySeparationForPOI) {
		                    		index_id = "0";
		                    	}
		                        if (!resultHashMap.get("POI").containsKey(index_id)) {
		                            ArrayList<DravirexEngineBean> listObjects = new ArrayList<DravirexEngineBean>();
	
		                            if (DravirexEngineCommon.enableCategorySeparationForPOI)
		                            {
			                            DravirexEnginePOI poi = new DravirexEnginePOI(cursor.getString(6),true);
			                            listObjects.add(poi);
		                            }
		                            TreeMap<String, ArrayList<DravirexEngineBean>> dic = resultHashMap.get("POI");
		                            dic.put(index_id, listObjects);
		                            resultHashMap.put("POI", dic); 
		                        }
		
		                        DravirexEnginePOI poi = new DravirexEnginePOI();
		                        poi.setId(cursor.getString(1));
		                        poiIDs.add(cursor.getString(1));
		                        poi.setTitle(cursor.getString(0));
		                        poi.setImageURL(cursor.getString(7));
		                        poi.setDescription(cursor.getString(2));
		                        poi.setPosition(cursor.getString(3));
		                        // An altitude is appended to the subregion title, for example
		                        // "Valley" and "1200" become "Valley (1200)". An empty altitude
		                        // leaves just the title.
		                        if (!cursor.getString(4).equals("")) {
		                        	poi.setPosition(poi.getPosition() + " (" + cursor.getString(4) + ")");	
		                        }
		                        poi.setSubCategory(cursor.getString(10));
		                        poi.setCategory(cursor.getString(11));
		                        poi.setWinterOperation(cursor.getInt(12) == 1);
		                        poi.setOvernightAccommodation(cursor.getInt(14) == 1);
		                        poi.setImageURLLarge(cursor.getString(13));
		                        
		                        DravirexEngineSubcategory subcat = new DravirexEngineSubcategory(poi.getSubCategory(), cursor.getString(6));
		                        subcat.type = "poi";
		                        if (!subcatCache.contains(subcat)) {
		                        	subcatCache.add(subcat);
		                        }
		                        
		                        String regionTitle = cursor.getString(16);
		                        poi.setRegion(regionTitle);
		                        String regionID = cursor.getString(15);
		                        DravirexEngineRegion region = new DravirexEngineRegion(regionID, regionTitle);
		                        if (!regionCache.contains(region)) {
		                        	regionCache.add(region);
		                        }
		                        
		                        resultHashMap.get("POI").get(index_id).add(poi);
	                    	}
	                    }
	                    cursor.close();
	
	                    // Rank-order reordering as for tours, applied to the unseparated "0"
	                    // group.
	                    if (searchClicked && resultHashMap.get("POI").containsKey("0")) {
		                    TreeMap<String, ArrayList<DravirexEngineBean>> poiResultHM = resultHashMap.get("POI");
		                    ArrayList<DravirexEngineBean> values = poiResultHM.get("0");
		                    ArrayList<DravirexEngineBean> orderedResults = new ArrayList<DravirexEngineBean>();
		                    for (int i = 0; i < result_ids.size(); i++) {
		                    	String currentID = result_ids.get(i);
		                    	for (int j = 0; j < values.size(); j++) {
		                    		DravirexEngineBean currentValue = values.get(j);
		                    		if (currentValue.getId().equals(currentID)) {
		                    			orderedResults.add(currentValue);
		                    			break;
		                    		}
		                    	}
		                    }
		                    poiResultHM.put("0", orderedResults);
	                    }
	                    
	                    // POI ids go to the field for the map action, or otherwise under
	                    // "list_poi_ids".
	                    String poiIDString = DravirexEngineCoreUtils.createCommaSeparatedListOfIds(poiIDs);
	                    if (shouldShowMapButton()) {
	                    	DravirexEngineInfoFragment.this.poiIDs = poiIDString;
	                    } else {
	                    	getSherlockActivity().getSharedPreferences("tab_change", Context.MODE_PRIVATE).edit().putString("list_poi_ids", poiIDString).commit();
	                    }
                	}
            	
	            	if (isMagazinAvailable()) {
	
	                    // Two "?" placeholders for the article and subcategory translation
	                    // languages. Articles without a subcategory translation or a photo are
	                    // still kept.
	                    String sqlArticleCondition = " WHERE SAT.LANG = ? AND (SCT.LANG=? OR SCT.LANG IS NULL) AND (SP.ID IS NULL OR (SP.position=1)) ";
	                                    
	                    // Only article_ entries of category_key apply, matched against the
	                    // article's subcategory id.
	                    if (category_key != null) {
	                        String[] category_keys = category_key.split(",");
	                        String subCatCond = " AND SA.ARTICLE_SUBCATEGORY_ID IN (";
	                        boolean enableFilter = false;
	                        for (int i = 0; i < category_keys.length; i++) {
	                        	String cat = category_keys[i];
	                        	if (cat.startsWith("article_")) {
	                        		enableFilter = true;
	                        		subCatCond += cat.replace("article_", "") + ",";                        		
	                        	}
	                        }
	                    	subCatCond += "-1) ";
	                    	
	                    	if (enableFilter) {
	                    		sqlArticleCondition += subCatCond;
	                    	}
	                    }
	                    
	                    // An explicit selectionObjectType takes precedence over the app-wide
	                    // magazinArticleType.
	                    if (selectionObjectType != null) {
	                    	sqlArticleCondition += "AND SA.ARTICLE_TYPE = '" + selectionObjectType + "' ";
	                    } else if (DravirexEngineCommon.magazinArticleType != null) {
	                    	sqlArticleCondition += "AND SA.ARTICLE_TYPE = '" + DravirexEngineCommon.magazinArticleType + "' ";
	                    }
	                    
	                    // Both the subcategory and the category arrays are compared with
	                    // ARTICLE_SUBCATEGORY_ID. Each list ends with -1 as elsewhere.
	                    if (filterSubcategories != null && filterSubcategories.length > 0) {
	                    	sqlArticleCondition += " AND SA.ARTICLE_SUBCATEGORY_ID IN (";
	                        for (int i = 0; i < filterSubcategories.length; i++) {
	                        	sqlArticleCondition += filterSubcategories[i] + ",";
	                        }
	                        sqlArticleCondition += "-1) ";
	                    }
	                    
	                    if (filterCategories != null && filterCategories.length > 0) {
	                    	sqlArticleCondition += " AND SA.ARTICLE_SUBCATEGORY_ID IN (";
	                        for (int i = 0; i < filterCategories.length; i++) {
	                        	sqlArticleCondition += filterCategories[i] + ",";
	                        }
	                        sqlArticleCondition += "-1) ";
	                    }
	                    
	                    // The term is wrapped as '*term*'. This adds a third "?" for the search
	                    // language, so the search case binds three parameters below.
	                    if (searchClicked) {
	                    	sqlArticleCondition += " AND SA.ID IN( ";
	            			sqlArticleCondition +=" SELECT SEARCH.ID FROM DRAVIREX_ARTICLE_SEARCH SEARCH WHERE DRAVIREX_ARTICLE_SEARCH MATCH '*" + escapeSqlLiteral(searchValue) + "*' AND SEARCH.LANG = ? ";
	            			sqlArticleCondition += ")";
	            		}
	                    sqlArticleCondition += " GROUP BY SA.ID ";
	                    String orderBy = "";
	                    if (sortkey.equals("NAME_ASC")) {
	                		orderBy = " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("SAT.TITLE") + " ASC";
	                    } else if (sortkey.equals("NAME_DESC")) {
	                		orderBy = " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("SAT.TITLE") + " DESC";
	                    }
	                    
	                    // Columns: 0 title, 1 id, 2 teaser, 6 subcategory title, 7 thumbnail, 10
	                    // subcategory id, 16 large image. The blanks and zeros fill the positions
	                    // that tours and POIs use.
	                    sqlMagazinString = "SELECT SAT.TITLE AS TITLE, SA.ID, SAT.TEASER_STRING, " +
	                    		"'', '', '', SCT.TITLE AS CAT , SP.THUMB_URL, 'ARTICLE' AS TYPE, 0," +
	                    		"SCT.ID,0, 0," +
	                    		"0, 0,'', SP.THUMB_LARGE_URL " +
						"FROM DRAVIREX_ARTICLES SA " +
						" JOIN DRAVIREX_ARTICLE_TRANSLATIONS SAT " +
						"ON SAT.ID = SA.ID " +
						" LEFT JOIN DRAVIREX_ARTICLE_SUBCATEGORY_TRANSLATIONS SCT " +
						"ON SCT.ID = SA.ARTICLE_SUBCATEGORY_ID " +
						" LEFT JOIN DRAVIREX_PHOTOS SP " +
						"ON SA.ID = SP.ITEM_ID AND SP.ITEM_TYPE LIKE 'Article' "
						+ sqlArticleCondition + orderBy;
	                    
	                    Log.v("top21", "sqlMagazin=" + sqlMagazinString);
	                    
	                    // The parameter count must match the placeholders: three with a search,
	                    // two without.
	                    Cursor cursor;
	                    if (searchClicked) {
	                    	cursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlMagazinString,new String[] { DravirexEngineCoreUtils.getSupportedLanguages(), DravirexEngineCoreUtils.getSupportedLanguages(),DravirexEngineCoreUtils.getSupportedLanguages() });
	                    } else {
	                    	cursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlMagazinString,new String[] { DravirexEngineCoreUtils.getSupportedLanguages(), DravirexEngineCoreUtils.getSupportedLanguages() });
	                    }
	                    
	                    while (cursor.moveToNext()) {
	                    	if (isCancelled()) {
	                    		return;
	                    	}
	            			String cat_name = cursor.getString(6);
	            			
	                        String index_id = cat_name;
	                        if (!DravirexEngineCommon.enableCategorySeparationForMagazin) {
	                        	index_id = "0"; // forcing default header
	                        }
	                        
	                        if (!resultHashMap.get("Magazin").containsKey(index_id)) {
	                            ArrayList<DravirexEngineBean> listObjects = new ArrayList<DravirexEngineBean>();
	                            
	                        	if (DravirexEngineCommon.enableCategorySeparationForMagazin) {
	                        		// we have to use only the header if the category switch is set to true
	                        		DravirexEnginePOI poi = new DravirexEnginePOI(cat_name,true);
	                        		listObjects.add(poi);
	                        	}
	                        	
	                            TreeMap<String, ArrayList<DravirexEngineBean>> dic = resultHashMap.get("Magazin");
	                            dic.put(index_id, listObjects);
	                            resultHashMap.put("Magazin", dic);
	                        }
	
	                        DravirexEngineArticle article = new DravirexEngineArticle();
	                        article.setId(cursor.getString(1));
	                        article.setTitle(cursor.getString(0));
	                        article.setImageURL(cursor.getString(7));
	                        article.setDescription(cursor.getString(2));
	                        article.setSubCategory(cursor.getString(10));
	                        // A missing subcategory (no joined row) is stored as "0", so every
	                        // article has a subcategory key for the filter cache.
	                        if (article.getSubCategory() == null) {
	                        	article.setSubCategory("0");
	                        }
	                        article.setImageURLLarge(cursor.getString(16));
	                        
	                        DravirexEngineSubcategory subcat = new DravirexEngineSubcategory(article.getSubCategory(), cat_name);
	                        subcat.type = "article";
	                        if (!subcatCache.contains(subcat)) {
	                        	subcatCache.add(subcat);
	                        }
	                        
	                        resultHashMap.get("Magazin").get(index_id).add(article);
	                    }
	            		cursor.close();
	            	}
            	
            	Log.v("top21","testxxx");
            
            	} else if (!(getSherlockActivity() instanceof DravirexEngineFragmentActivity) && ((selectedPOIID.trim().length() != 0) || (selectedSubPOIID.trim().length() != 0))) {
                    getPOISFromDatabase();
                } else {
                    // Path for activities driven by the DravirexEngineFragmentManager preferences.
                    // Its category_key is used as a raw id list, without the prefix stripping of
                    // the fetch-all path.
                    String sqlTourCondition = " WHERE SCT.LANG = ? AND STS.LANG = ? AND SP.position=1 ";
                    if (category_key != null) {
                        sqlTourCondition = " WHERE SCT.LANG = ? AND STS.LANG = ? AND SP.position=1  AND SCS.SUBCATEGORY_ID IN(" + category_key + ") ";
                    }
                    
                    // Built up front but appended only when no category id is set and a
                    // subcategory id is.
                    String subCategoryCondition = " AND ST.TOUR_SUBCATEGORY_ID IN (" + selectedSubCategoryID + ") ";
                    String searchCondition = " AND ST.ID IN( " +
                    		" SELECT SEARCH.ID FROM DRAVIREX_TOUR_SEARCH SEARCH WHERE DRAVIREX_TOUR_SEARCH MATCH '*" + escapeSqlLiteral(searchValue) + "*' AND SEARCH.LANG = ? " +
                    		")";
                    
                    // The search variant starts from the search table. Its SQL carries exactly
                    // three "?" (two languages and the search language) and no region, category or
                    // around-me conditions.
                    if (searchValue != null && searchValue.trim().length() != 0) {
                    	sqlTourString = "SELECT STS.TITLE AS TITLE, ST.ID, ST.TIME_REQUIRED, ST.DISTANCE, ST.ALTITUDE,ST.ELEVATION_MAX, SCT.TITLE AS CAT_TITLE, SP.THUMB_URL, SCS.SUBCATEGORY_ID, SCS.CATEGORY_ID, ST.DIFFICULTY_LEVEL, SP.THUMB_LARGE_URL " +
                    					"FROM DRAVIREX_TOUR_SEARCH stsearch " +
                    					"JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SCS.SUBCATEGORY_ID = ST.TOUR_SUBCATEGORY_ID " +
                    					"JOIN DRAVIREX_TOURS ST ON ST.ID=stsearch.ID " +
                    					"JOIN DRAVIREX_TOURS_TRANSLATION STS ON ST.ID = STS.ID " +
                    					"JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  ST.TOUR_SUBCATEGORY_ID " +
                    					"JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID " +
                    					"JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID " +
                    					sqlTourCondition + searchCondition;
                    } else {
	                    // Here photos are INNER JOINed and the condition requires position 1, so
	                    // tours without a photo are left out. Columns: 8 subcategory id, 9
	                    // category id, 10 difficulty, 11 large image.
	                    sqlTourString = "SELECT STS.TITLE AS TITLE, ST.ID, ST.TIME_REQUIRED, ST.DISTANCE, ST.ALTITUDE,ST.ELEVATION_MAX, SCT.TITLE AS CAT_TITLE, SP.THUMB_URL, SCS.SUBCATEGORY_ID, SCS.CATEGORY_ID, ST.DIFFICULTY_LEVEL, SP.THUMB_LARGE_URL " + 
	                    					"FROM DRAVIREX_TOURS ST " + 
	                    					"JOIN DRAVIREX_TOURS_TRANSLATION STS ON ST.ID = STS.ID " + 
	    									"JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  ST.TOUR_SUBCATEGORY_ID " + 
	    									"JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID " + 
	    									"JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID AND SP.ITEM_TYPE LIKE 'Tour' " + 
	    									" JOIN DRAVIREX_REGION_SUBREGION SRS ON SRS.SUBREGION_ID = ST.SUBREGION_ID " + 
	    									" JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SCS.SUBCATEGORY_ID = ST.TOUR_SUBCATEGORY_ID ";
	                    
	                    if (aroundMe) {
	                    	sqlTourString = sqlTourString + " JOIN DRAVIREX_RTREE_TOURS SRTREE ON SRTREE.ID = ST.ID";
	                    }
	
	                    sqlTourString += sqlTourCondition;
	
	                    // Region takes precedence over subregion and category over subcategory.
	                    // The "?" added here are bound further down in the same order.
	                    if (selectedRegionID.trim().length() != 0) {
	                        sqlTourString += " AND SRS.REGION_ID = ? ";
	                    } else if (selectedSubRegionID.trim().length() != 0) {
	                        sqlTourString += " AND SRS.SUBREGION_ID IN (?) ";
	                    }
	
	                    if (selectedCategoryID.trim().length() != 0) {
	                        sqlTourString += " AND SCS.CATEGORY_ID IN (?) ";
	                    } else if (selectedSubCategoryID.trim().length() != 0) {
	                        sqlTourString += subCategoryCondition;
	                    }
	                    
	                    if (region_key != null) {
	                    	sqlTourString += " AND SRS.REGION_ID IN (" + region_key + ") ";
	                    }
	                    
	                    // These lists are joined with commas only between items, with no -1
	                    // sentinel. CAST compares the ids as numbers.
	                    if( filterCategories != null && filterCategories.length > 0){
	                    	sqlTourString += " AND CAST(SCS.CATEGORY_ID as decimal) IN (";
	                        for (int i = 0; i < filterCategories.length; i++) {
	                        	sqlTourString += filterCategories[i];
	                        	if(i!= filterCategories.length-1){
	                        		sqlTourString += ",";
	                        	}
	                        }
	                        sqlTourString += ") ";
	                    }
	
	                    if( filterSubcategories != null && filterSubcategories.length > 0){
	                    	sqlTourString += " AND CAST(SCS.SUBCATEGORY_ID as decimal) IN (";
	                        for (int i = 0; i < filterSubcategories.length; i++) {
	                        	sqlTourString += filterSubcategories[i];
	                        	if(i!= filterSubcategories.length-1){
	                        		sqlTourString += ",";
	                        	}
	                        }
	                        sqlTourString += ") ";
	                    }
	
	                    if (aroundMe) {
	                		sqlTourString += " AND SRTREE.minY <= _aroundme1 AND SRTREE.maxY >= _aroundme2" +
	                				" AND SRTREE.minX <= _aroundme3 AND SRTREE.maxX >= _aroundme4 ";
	                	}
                    }
                    Log.v("InfoActivity","-------- dravirexC sortkey " + sortkey);
                    sqlTourString += " GROUP BY ST.ID ";

                    String tourOrderBy = "";
                    // Default order when ABC sorting is disabled. A recognised sort key below
                    // replaces it.
                    if (DravirexEngineCommon.disableABCSorting) {
                    	tourOrderBy = "ORDER BY ST.TIME_REQUIRED ASC";
                    }
                    
                    if (sortkey.equals("NAME_ASC") && !DravirexEngineCommon.disableABCSorting) {
                    	tourOrderBy = " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("STS.TITLE") + " ASC";
                    } else if (sortkey.equals("NAME_DESC") && !DravirexEngineCommon.disableABCSorting) {
                    	tourOrderBy = " ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("STS.TITLE") + " DESC";
                    } else if (sortkey.equals("TIME_REQUIRED_ASC")) {
                    	tourOrderBy = " ORDER BY ST.TIME_REQUIRED ASC";
                    } else if (sortkey.equals("TIME_REQUIRED_DESC")) {
                    	tourOrderBy = " ORDER BY ST.TIME_REQUIRED DESC";
                    } else if (sortkey.equals("DISTANCE_ASC")) {
                    	tourOrderBy = " ORDER BY ST.DISTANCE ASC";
                    } else if (sortkey.equals("DISTANCE_DESC")) {
                    	tourOrderBy = " ORDER BY ST.DISTANCE DESC";
                    } else if (sortkey.equals("HEIGHT_ASC")) {
                    	tourOrderBy = " ORDER BY ST.ALTITUDE ASC";
                    } else if (sortkey.equals("HEIGHT_DESC")) {
                    	tourOrderBy = " ORDER BY ST.ALTITUDE DESC";
                    } else if (sortkey.equals("ELEV_ASC")) {
                    	tourOrderBy = " ORDER BY ST.ELEVATION_MAX ASC";
                    } else if (sortkey.equals("ELEV_DESC")) {
                    	tourOrderBy = " ORDER BY ST.ELEVATION_MAX DESC";
                    } else if (sortkey.equals("DIFFICULTY_ASC")) {
                    	tourOrderBy = " ORDER BY ST.DIFFICULTY_LEVEL ASC";
                    } else if (sortkey.equals("DIFFICULTY_DESC")) {
                    	tourOrderBy = " ORDER BY ST.DIFFICULTY_LEVEL DESC";
                    } 
                    sqlTourString += " " + tourOrderBy;

                    sqlparams.add(0, DravirexEngineCoreUtils.getSupportedLanguages());
                    sqlparams.add(1, DravirexEngineCoreUtils.getSupportedLanguages());
                    // Without a search, the parameters are two languages, then a region or
                    // subregion id, then a category id if set. For example, region "4" and
                    // category "2" give [lang, lang, "4", "2"].
                    if (searchValue.trim().length() == 0){
                    	int paramIndex;
	                    if (selectedRegionID.trim().length() != 0) {
	                        sqlparams.add(2, selectedRegionID);
	                        paramIndex = 3;
	                    } else if (selectedSubRegionID.trim().length() == 0) {
	                    	paramIndex = 2;
	                    } else {
	                        sqlparams.add(2, selectedSubRegionID);
	                        paramIndex = 3;
	                    }
	                    if (selectedCategoryID.trim().length() != 0) {
	                    	sqlparams.add(paramIndex, selectedCategoryID);
	                    }
	                   	if (aroundMe)  {
	                		Location loc = DravirexEngineGPSModule.getInstance(getSherlockActivity()).getLastKnownLocation();
	                		if (loc != null) {
	                    		double lat, lon;
	                    		double nwLat, nwLon, seLat ,seLon;
	                    		lat = loc.getLatitude();
	                    		lon = loc.getLongitude();
	                    		double distance = DravirexEngineCommon.getAroundMeRadius(getSherlockActivity());
	                            double diagonalDistance = Math.sqrt(Math.pow(distance, 2) + Math.pow(distance, 2));
	                    		
	                    		diagonalDistance = diagonalDistance / 2;
	                    		double newBearing = 315;
	                    		double[] destination1 = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(lat, lon, newBearing, diagonalDistance);
	
	                    		nwLat = destination1[0];
	                    		nwLon = destination1[1];
	                    		newBearing = 135;
	                    		double[] destination2 = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(lat, lon, newBearing, diagonalDistance);
	                    		
	                    		seLat = destination2[0];
	                    		seLon = destination2[1];
	                    		sqlTourString = sqlTourString.replace("_aroundme1", nwLat + "").replace("_aroundme2", seLat + "").replace("_aroundme3", seLon + "").replace("_aroundme4", nwLon + "");
	                    	}
	                	}
                    } else {
                    	// Search case: the third parameter is the search language for the MATCH
                    	// subquery.
                    	sqlparams.add(2 ,DravirexEngineCoreUtils.getSupportedLanguages());
                    }
                    
                    
                    Log.v("top21","tourSQL: " + sqlTourString);
                    ArrayList<String> tourIDs = new ArrayList<String>();
                    Cursor cursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlTourString, sqlparams.toArray());
                                        
                    while (cursor.moveToNext()) {
                    	if (isCancelled()) {
                    		return;
                    	}
                    	// Same grouping as the fetch-all tour branch: by subcategory title, or
                    	// "default" when separation is off.
                    	String index_id = cursor.getString(6);

                    	if (!DravirexEngineCommon.enableCategorySeparationForTour)
                    	{
                    		index_id = "default";
                    	}
                    	
                        if (!resultHashMap.get("Touren").containsKey(index_id)) {
                            ArrayList<DravirexEngineBean> listObjects = new ArrayList<DravirexEngineBean>();
                            
                            if (DravirexEngineCommon.enableCategorySeparationForTour)
                            {
                            	listObjects.add(new DravirexEngineTour(cursor.getString(6),true));
                            }

                            TreeMap<String, ArrayList<DravirexEngineBean>> dic = resultHashMap.get("Touren");
                            dic.put(index_id, listObjects);
                            resultHashMap.put("Touren", dic);
                            
                        }
                        DravirexEngineTour tour = new DravirexEngineTour();
                        tour.setTitle(cursor.getString(0));
                        tour.setId(cursor.getString(1));
                        tourIDs.add(cursor.getString(1));
                        // Same "minutes:two-digit seconds" formatting as the fetch-all tour
                        // branch, with the column indexes of this query.
                        if (cursor.getInt(2) != 0) {
                        	int minutes = cursor.getInt(2) / 60;
                        	int seconds = cursor.getInt(2) % 60;
                        	tour.setTimeRequired("" + minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
                        } else {
                        	tour.setTimeRequired("0:00");
                        }
                        tour.setDistance(cursor.getString(3));
                        tour.setAltitude(cursor.getString(4));
                        tour.setMaxElevation(cursor.getString(5));
                        tour.setImageURL(cursor.getString(7));
                        tour.setSubCategory(cursor.getString(8));
                        tour.setCategory(cursor.getString(9));
                        tour.setDifficultyLevel(cursor.getInt(10));
                        tour.setImageURLLarge(cursor.getString(11));
                        
                        DravirexEngineSubcategory subcat = new DravirexEngineSubcategory(tour.getSubCategory(), cursor.getString(6));
                        if (!subcatCache.contains(subcat)) {
                        	subcatCache.add(subcat);
                        }
                        
                        resultHashMap.get("Touren").get(index_id).add(tour);
                    }
                    
                    String tourIDString = DravirexEngineCoreUtils.createCommaSeparatedListOfIds(tourIDs);
                    if (shouldShowMapButton()) {
                    	DravirexEngineInfoFragment.this.tourIDs = tourIDString;
                    } else {
                   		getSherlockActivity().getSharedPreferences("tab_change", Context.MODE_PRIVATE).edit().putString("list_tour_ids", tourIDString).commit();
                    }

                    // POIs are queried as well when hosted by DravirexEngineFragmentActivity or
                    // when all categories and POIs were selected.
                    if ( getSherlockActivity() instanceof DravirexEngineFragmentActivity || selectAllCategoriesAndPOIS) {
                        getPOISFromDatabase();
                    }
                }
            }
        	// Closed once at the end of the query path, after every cursor has been closed.
        	DravirexEngineDatabaseConnector.getInstance().closeDB();
        }
        
        private void getPOISFromDatabase() throws Exception {
        }
    }
    
    /**
     * Set from the "tag" argument in onCreate and onCreateView. It selects the tab behaviour and the prefix for
     * stored filter keys.
     */
    private String fragmentTag = "info";
  
    /**
     * Android recreates fragments through a public no-argument constructor. All configuration
     * arrives in the arguments bundle instead.
     */
    public DravirexEngineInfoFragment() {}

	/**
	 * Image options: transparent image for empty URLs, an RGB_565 bitmap config, disc and memory
	 * caching, and a 300 ms fade-in.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
    .showImageForEmptyUri(android.R.color.transparent)
	.resetViewBeforeLoading(true)
    .bitmapConfig(Bitmap.Config.RGB_565)
    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.showStubImage(DravirexEngineCommon.preLoadDrawableSmall)
	.cacheOnDisc(true)
	.cacheInMemory(true)
	.displayer(new FadeInBitmapDisplayer(300))
	.build();

    protected ImageLoader imageLoader = ImageLoader.getInstance();
	private LinearLayout linearLayout;
	/**
	 * From the "selectionType" argument, for example "regions", "subregions", "magazin", "pois",
	 * "search", "wholeArea", "aroundMe" or "region". It selects the query path and several menu
	 * rules.
	 */
	private String selectionType;
	private String selectionObjectType = null;
	/**
	 * App category id from the arguments, with -1 meaning none. When positive,
	 * checkGlobalDravirexAppValues turns it into a preset subcategory list.
	 */
	private int appCategory = -1;
	private int selectionRegion = -1;
	/**
	 * Comma lists of loaded ids passed to the map screen. They stay null until a load stores them
	 * here, which happens only when shouldShowMapButton() holds.
	 */
	private String tourIDs = null;
    private String poiIDs = null;
    /**
     * Empty by default so that the length checks in the query builder add no condition.
     */
    private int[] filterCategories = new int[0];
    private int[] filterSubcategories = new int[0];
	private int[] filterBooks = new int[0];
	/**
	 * When true, the next onResume runs a full reload. It is set on creation, after an
	 * empty-result dialog and when the reload flag is found.
	 */
	boolean firstRun = true;
	/**
	 * The row whose context menu was last opened, read later by onContextItemSelected.
	 */
	private DravirexEngineBean selectedItem;
	/**
	 * Current sort key such as "NAME_ASC" or "DISTANCE_DESC". It is refreshed from preferences by
	 * checkGlobalDravirexAppValues and updateActiveFilterTV.
	 */
	private String sortkey;
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("breakdev", "onCreate DravirexEngineInfoFragment");
		
		Bundle bundle = getArguments();
		if (bundle != null) {
    		// The tag selects the tab's behaviour and the preference prefix, so it must be read
    		// before the prefix is used below.
    		fragmentTag = bundle.getString("tag", "info");
    		String title = bundle.getString("title");
    		if (title != null) getSherlockActivity().setTitle(title);
    		
    		selectionType = bundle.getString("selectionType");
    		if (selectionType != null && selectionType.equals("search")) {
    			searchValue = bundle.getString("searchText");
    		}
    		Log.v("breakdevInfo", "selectionTypeInfoFrgment=" + selectionType);
    		if (bundle.getIntArray("categories") != null) {
    			filterCategories = bundle.getIntArray("categories");
    		}
    		if (bundle.getIntArray("subcategories") != null) {
    			filterSubcategories = bundle.getIntArray("subcategories");
    		}
    		if (bundle.getIntArray("bookIDs") != null) {
    			filterBooks = bundle.getIntArray("bookIDs");
    		}
    		selectionObjectType = bundle.getString("selectionObjectType");
    		appCategory = bundle.getInt("appCategory", -1);
    		String selectionRegionStr = bundle.getString("regionID");
    		if (selectionRegionStr != null) {
    			// regionID arrives as a string and must be numeric, or this throws.
    			selectionRegion = Integer.parseInt(selectionRegionStr);
    		}
		}
		
    	// A fresh creation clears this tab's category, region and month filters, so a newly opened
    	// list starts unfiltered. A restored one keeps them.
    	if (savedInstanceState == null) {
    		getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).edit().remove(getFilterSettingsPrefix() + "category_key").commit();
    		getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).edit().remove(getFilterSettingsPrefix() + "region_key").commit();
    		getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).edit().remove(getFilterSettingsPrefix() + "month_key").commit();
    	}
    	
    	firstRun = true;
    	setHasOptionsMenu(true);
    	super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// we have to check if we have empty list
		if (isListEmpty()) {
			if (!shouldFetchAllTours()) {
				showEmptyDialog();
				return true;
			}
		}
		
		
		// Menu ids used here: 0 download all, 1 sort or filter, 2 map, 3 search (its action view
		// handles the query).
		if (item.getItemId() == 0) {

    		if (DravirexEngineCoreUtils.checkNetworkState(getSherlockActivity()))  {
    			AlertDialog.Builder builder = new AlertDialog.Builder(
					getSherlockActivity());
		    		builder.setTitle(getString(R.string.HINT));
					builder.setMessage(getString(R.string.ALL_POI_DOWNLOAD_WARNING));
					builder.setPositiveButton(getString(R.string.okay),
						new DialogInterface.OnClickListener() {
				
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The fragment's progress dialog must exist before the chain
								// starts, because dismissDialogWhenAsyncTaskFinished writes
								// progress into it.
								showDialog(4);
			            		downloadAllItems();
							}
				        }).setNegativeButton(getString(R.string.ABBRECHEN),
						new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
		     	AlertDialog alert = builder.create();
		     	alert.show();
    		} else {
    			AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setMessage(getString(R.string.noInternet));
				builder.setNegativeButton(getString(R.string.okay),
						new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
		     	AlertDialog alert = builder.create();
		     	alert.show();
    		}
    		return true;
    		
		} else if (item.getItemId() == 1) {
	
			Intent intent = new Intent(getSherlockActivity(), DravirexEngineSortResultActivity.class);
			// Starts with "pois". "tours" is chosen when POIs and articles are empty, "article"
			// when tours and POIs are empty, and the last check returns to "pois". For example, a
			// tours-only list ends as "tours", and a fully empty one ends as "pois".
			String sortFor = "pois";
            if (isPOIempty && isMagazinempty) {
            	sortFor = "tours";
            }
            if (isTOURempty && isPOIempty) {
            	sortFor = "article";
            }
            if (isMagazinempty && isTOURempty) {
            	sortFor = "pois";
            }
            
            intent.putExtra("sortFor", sortFor);

            // Only subcategories whose type matches the list being sorted are offered, and only if
            // the app enables subcategory filtering for that type.
            if ((DravirexEngineCommon.enableSubcatFilterMagazin && sortFor.equals("article")) ||
            		(DravirexEngineCommon.enableSubcatFilterPOI && sortFor.equals("pois")) ||
            		(DravirexEngineCommon.enableSubcatFilterTour && sortFor.equals("tours"))) {
            	ArrayList<DravirexEngineSubcategory> tempSubcategories = new ArrayList<DravirexEngineSubcategory>();
            	for (int i = 0; i < subcatCache.size(); i++) {
            		DravirexEngineSubcategory subCategory = subcatCache.get(i);
            		if (subCategory.type.equals("tour") && sortFor.equals("tours")) {
            			tempSubcategories.add(subCategory);
            		} else if (subCategory.type.equals("poi") && sortFor.equals("pois")) {
            			tempSubcategories.add(subCategory);
            		} else if (subCategory.type.equals("article") && sortFor.equals("article")) {
            			tempSubcategories.add(subCategory);
            		}
            	}
            	intent.putExtra("categoryFilter", tempSubcategories);
            }
            
            if (DravirexEngineCommon.enableRegionFilter && !sortFor.equals("article")) {
            	intent.putExtra("regionFilter", regionCache);
            }
            
            intent.putExtra("settingsPrefix", getFilterSettingsPrefix());
            if (selectionType != null) {
            	intent.putExtra("selectionType", selectionType);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
			// Request code 1 is matched in onActivityResult to trigger a reload after a confirmed
			// sort.
			startActivityForResult(intent, 1);
			return true;
		} else if (item.getItemId() == 2) {
			
			Log.v("top21","start tour & poi list with poi=" + poiIDs +"; tour=" + tourIDs);
			
    		// Cleared before the map opens for a plain list of ids. Null id lists are sent as
    		// empty strings.
    		DravirexEngineMapFragment.showTrip = null;
			
    		Intent intent = new Intent(getSherlockActivity(), DravirexEngineFragmentActivity.class);
    		intent.putExtra("fragmentClass", DravirexEngineMapFragment.class.getName());
    		intent.putExtra("title", getSherlockActivity().getTitle());
    		intent.putExtra("poiList", poiIDs == null ? "" : poiIDs);
    		intent.putExtra("tourList", tourIDs == null ? "" : tourIDs);
    		startActivity(intent);
    		return true;
			
		} else if (item.getItemId() == 3) {
			Log.v("top21","klick on search, we've to open now an AlertDialog with an Input search Field");
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * True when the map is null, or when POIs and tours are both empty and there are no magazine
	 * entries. An exception, such as a missing key before onCreateView, counts as not empty.
	 */
	private boolean isListEmpty() {
   	 try {
   		 if (resultHashMap == null) {
   			 return true;
   		 }
			if (resultHashMap.get("POI").size() == 0 && resultHashMap.get("Touren").size() == 0) {
				 if (resultHashMap.get("Magazin") != null && resultHashMap.get("Magazin").size() > 0) {
					 return false;
				 } else {
					 return true;
				 }
			 }
		} catch (Exception e) {
		}
		 return false;
	}
	
	/**
	 * Escapes single quotes so the value can be placed inside an SQL string literal.
	 */
	private static String escapeSqlLiteral(String value) {
		// For example "it's" becomes "it''s", which SQLite reads back as one quote inside a '…'
		// literal. Null is passed through.
		return value == null ? null : value.replace("'", "''");
	}
	
	private String getFilterSettingsPrefix() {
		// The default "info" tab uses unprefixed keys. Other tabs prepend their tag, so "pois"
		// stores its sort under "poissort_key".
		if (fragmentTag.equals("info")) {
			return "";
		}
		return fragmentTag;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!isListEmpty()) {
			// Bulk download is offered only for non-empty, non-fetch-all lists that are not
			// regions or subregions, and only when downloads are enabled.
			if (DravirexEngineCommon.downloadableToursAndPois && !shouldFetchAllTours() && !"regions".equals(selectionType) && !"subregions".equals(selectionType)) {
				com.actionbarsherlock.view.MenuItem item0 = menu.add(0, 0, 0, getString(R.string.download_all_items_in_list)).setIcon(R.drawable.button_download);
				item0.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
    	}
		if (!isListEmpty()) {
			if (shouldShowMapButton()) {
				com.actionbarsherlock.view.MenuItem item0 = menu.add(0, 2, 0, getString(R.string.map)).setIcon(R.drawable.button_map);
				item0.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
    	}
		// Magazine lists of the "adSponsor" object type get neither a filter nor a sort action.
		if ((selectionType == null || !(selectionType.equals("magazin") && selectionObjectType != null && selectionObjectType.equals("adSponsor")))) {
			if (shouldFetchAllTours()) {
				com.actionbarsherlock.view.MenuItem filterItem = menu.add(0, 1, 0, getString(R.string.filter_action)).setIcon(R.drawable.button_filter);
				filterItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else {
				com.actionbarsherlock.view.MenuItem item = menu.add(0, 1, 0, getString(R.string.sort)).setIcon(R.drawable.button_filter);
				item.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
		
		if (DravirexEngineCommon.showSearchInListView) {
			// The search box is added only when this fragment is not already showing a search
			// result.
			if (searchValue == null || searchValue.equals("")) {
				final SearchView searchView = new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
				searchView.setQueryHint("Search");
				final com.actionbarsherlock.view.MenuItem searchMenuItem = menu.add(0, 3, 0, getString(R.string.search));
				searchMenuItem.setIcon(R.drawable.icon_search);
				searchMenuItem.setActionView(searchView);
				searchMenuItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				
				searchView.setOnQueryTextListener(new OnQueryTextListener() {
			        @Override
			        public boolean onQueryTextSubmit(String query) {
			        	if (query != null) {
			        		// A blank or null query returns false, so the SearchView keeps its
			        		// default handling and no search screen opens.
			        		if (query.trim().equals("")){
			        			return false;
			        		}
			        			
			        	} else {
			        		return false;		
			        	}
			        	
				        // Hides the keyboard and collapses the search field before a new activity
				        // opens this fragment class in search mode with the trimmed query.
				        InputMethodManager imm = (InputMethodManager)getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				        searchView.setQuery("", false);
				        searchView.clearFocus();
				        searchMenuItem.collapseActionView();
				        
				        Intent intent = new Intent(getSherlockActivity(), DravirexEngineFragmentActivity.class);
				        intent.putExtra("fragmentClass",DravirexEngineInfoFragment.class.getName());
					    intent.putExtra("title",getString(R.string.search));
					    intent.putExtra("selectionType", "search");
					    intent.putExtra("searchText", query.trim());
					    startActivity(intent);
			        	
			        	DravirexEngineGoogleAnalyticsManager.getInstance().trackView(getActivity(), "/search?query=" + query.trim(), this.getClass().getSimpleName());
			            return true;
			        }
			        @Override
			        public boolean onQueryTextChange(String newText) {
			            return false;
			        }
			    });	
			}
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	private void downloadAllItems() {
    	downloadCounter = 0;
    	downloadQueue  = new ArrayList<DravirexEngineBean>();
    	// The queue takes the rows currently in the adapter, so it covers only the visible group,
    	// without its headers.
    	for (DravirexEngineBean item : tourListAdapter.objects) {
    		if (item.isSectionHeader()) {
    			continue;
    		} else {
    			downloadQueue.add(item);
    		}
    	}
    	// Starts the chain by reporting a successful "finish". The error count stays unchanged,
    	// and the first queued item is launched.
    	dismissDialogWhenAsyncTaskFinished(true);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Bundle bundle = getArguments();
		fragmentTag = "info";
		if (bundle != null) {
			// A bundle without "tag" falls back to "info", as in onCreate.
			fragmentTag = bundle.getString("tag");
			if (fragmentTag == null) {
				fragmentTag = "info";
			}
		}
		
    	if (firstRun) {
    		
            // New maps replace the old ones only on the first run. The adapter created below
            // receives these instances.
            resultHashMap.put("Touren", new TreeMap<String, ArrayList<DravirexEngineBean>>());
            resultHashMap.put("POI", new TreeMap<String, ArrayList<DravirexEngineBean>>());
            if (isMagazinAvailable()) {
            	resultHashMap.put("Magazin", new TreeMap<String, ArrayList<DravirexEngineBean>>());
            }

            // Fresh creation resets this tab's sort to name ascending and clears around-me and
            // winter operation.
            if (savedInstanceState == null) {
            	getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).edit().putString(getFilterSettingsPrefix() + "sort_key", "NAME_ASC").commit();
            	getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).edit().putBoolean(getFilterSettingsPrefix() + "AROUND_ME_LISTVIEW", false).commit();
            	getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).edit().putBoolean(getFilterSettingsPrefix() + "WINTER_OPERATION", false).commit();
            }
    	}
    	
    	checkGlobalDravirexAppValues();
    	// The tag overrides the global default: season tabs start on summer, and the pois, tours
    	// and magazin tabs on their own group.
    	filter_selection = DravirexEngineCommon.filterActive;
    	if (this.fragmentTag.equalsIgnoreCase("tours_season")) {
    		filter_selection = FILTER_SELECTION_SUMMER;
    	} else if (this.fragmentTag.equalsIgnoreCase("pois")) {
    		filter_selection = FILTER_SELECTION_POI;
    	} else if (this.fragmentTag.equalsIgnoreCase("tours")) {
    		filter_selection = FILTER_SELECTION_TOUREN;
    	} else if (this.fragmentTag.equalsIgnoreCase("magazin")) {
    		filter_selection = FILTER_SELECTION_MAGAZIN;
    	}
    	
        View root = inflater.inflate(R.layout.touren_poi_filterbar, null);
        filterBar = (LinearLayout)root;
        
        // The filter bar sits above the list and stays hidden until onPostExecute decides
        // otherwise.
        filterBar.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        filterBar.setVisibility(View.GONE);
        setupFilterBar(filterBar);
        
        linearLayout = new LinearLayout(getSherlockActivity());
        linearLayout.addView(filterBar);
        
        LinearLayout.LayoutParams tourResultListViewParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // Weight 1 lets the list take the space left below the filter bar.
        tourResultListViewParams.weight = 1;
        linearLayout.setLayoutParams(tourResultListViewParams);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        
        tourResultListView = new ListView(getSherlockActivity());
        tourResultListView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        tourResultListView.setCacheColorHint(Color.argb(0, 0, 0, 0));
        if (DravirexEngineCommon.customListInfoDivider) {
        	tourResultListView.setDivider(null);
        }
        
        tourListAdapter = new DravirexEngineTourListAdapter(getSherlockActivity(), resultHashMap);
        tourListAdapter.setInterface(this);
        tourResultListView.setAdapter(tourListAdapter);     
        
        linearLayout.addView(tourResultListView);
        final float scale = getResources().getDisplayMetrics().density;
        // Bottom padding of 26 dp keeps the last row clear of the filter label overlaid at the
        // bottom. At density 2.0 this is (int)(52.5) = 52 px.
        linearLayout.setPadding(0, 0, 0, (int) (26 * scale + 0.5f));
        
        relativeLayout = new RelativeLayout(getSherlockActivity());
        relativeLayout.addView(linearLayout);
        filtersActive = new TextView(getSherlockActivity());
        filtersActive.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        filtersActive.setGravity(Gravity.LEFT);
        filtersActive.setTextColor(Color.WHITE);
        filtersActive.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));
        int padding = (int) ((3 * scale) + 0.5f);
        filtersActive.setPadding((int) ((10 * scale) + 0.5f), padding, 0, padding);
        
        updateActiveFilterTV();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The label is pinned to the bottom of the RelativeLayout over the padded list area.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        
        
        relativeLayout.addView(filtersActive, params);
        filtersActive.setBackgroundColor(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR);
        return relativeLayout;
	}
	
	private void updateActiveFilterTV() {
		
		 // A missing key falls back to "NAME_ASC". This also updates the sortkey field used by the
		 // next query.
		 if (getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).contains(getFilterSettingsPrefix() + "sort_key"))  {
 			sortkey = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString(getFilterSettingsPrefix() + "sort_key", "NAME_ASC");
         } else {
         	sortkey = "NAME_ASC";
         }

        String sortString = "";
        
        if (sortkey.equals("NAME_ASC")) {
        	sortString = getString(R.string.NAME_ASC);
        } else if (sortkey.equals("NAME_DESC")) {
        	sortString = getString(R.string.NAME_DESC);
        } else if (sortkey.equals("TIME_REQUIRED_ASC")) {
        	sortString = getString(R.string.TIME_REQUIRED_ASC);
        } else if (sortkey.equals("TIME_REQUIRED_DESC")) {
        	sortString = getString(R.string.TIME_REQUIRED_DESC);
        } else if (sortkey.equals("DISTANCE_ASC")) {
        	sortString = getString(R.string.DISTANCE_ASC);
        } else if (sortkey.equals("DISTANCE_DESC")) {
        	sortString = getString(R.string.DISTANCE_DESC);
        } else if (sortkey.equals("HEIGHT_ASC")) {
        	sortString = getString(R.string.HEIGHT_ASC);
        } else if (sortkey.equals("HEIGHT_DESC")) {
        	sortString = getString(R.string.HEIGHT_DESC);
        } else if (sortkey.equals("ELEV_ASC")) {
        	sortString = getString(R.string.ELEV_ASC);
        } else if (sortkey.equals("ELEV_DESC")) {
        	sortString = getString(R.string.ELEV_DESC);
        } else if (sortkey.equals("DIFFICULTY_ASC")) {
        	sortString = getString(R.string.DIFFICULTY_ASC);
        } else if (sortkey.equals("DIFFICULTY_DESC")) {
        	sortString = getString(R.string.DIFFICULTY_DESC);
        } 
        
        // Default text when no other filter text is built. The branches further down replace it
        // when they have more to show.
        filtersActive.setText(getString(R.string.filterTitle) + ": " + sortString);
        
        String winter_string = "";
        String categoryfilter_active_string = "";
        
        // The winter and overnight flags only matter for POIs.
        if (FILTER_SELECTION_POI == filter_selection) {
        	boolean winterOP = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getBoolean(getFilterSettingsPrefix() + "WINTER_OPERATION", false);
        	if (winterOP) {
	            winter_string = getString(R.string.WINTER_OPEN); 
	        }
	        boolean overnightAccomodation = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getBoolean(getFilterSettingsPrefix() + "OVERNIGHT_ACCOMMODATION", false);
	        if (overnightAccomodation) {
	        	if (!winter_string.equals("")) {
	            	winter_string += "; ";
	            }
	            winter_string += getString(R.string.SLEEP_HERE);
	        }
        }
        
        String category_key = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString(getFilterSettingsPrefix() + "category_key", "ALL"); 
        
        // A category filter counts as active only if one entry's prefix matches the group shown.
        // For example, "poi_3" on the tour group does not count.
        boolean enableFilter = false;
        if (!category_key.equals("ALL")) {
        	String[] categoryArray = category_key.split(",");
        	for (int i = 0; i < categoryArray.length; i++) {
        		String cat = categoryArray[i];
            	if ((cat.startsWith("poi_") && filter_selection == FILTER_SELECTION_POI) || (cat.startsWith("tour_") && filter_selection == FILTER_SELECTION_TOUREN) || (cat.startsWith("article_") && filter_selection == FILTER_SELECTION_MAGAZIN)) {
            		enableFilter = true;
            		break;              		
            	}
        	}
        }

        if (enableFilter) {
        	categoryfilter_active_string = getString(R.string.categoryfilter_active); 
		}
        
		// The month filter text is shown for the tour group and for NONE only.
		if (FILTER_SELECTION_TOUREN == filter_selection || filter_selection == FILTER_SELECTION_NONE) {
	        String month_key = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString(getFilterSettingsPrefix() + "month_key", "ALL");
	        if (month_key != null && !month_key.equals("") && !month_key.equals("ALL")) {
	        	if (!categoryfilter_active_string.equals("")) {
	        		categoryfilter_active_string += "; ";
	        	}
	        	categoryfilter_active_string += getString(R.string.monthfilter_active);
	        }
		}
		
        
        // Region filter text is shown for every group except the magazine.
        if (FILTER_SELECTION_MAGAZIN != filter_selection) {
        	String region_key = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString(getFilterSettingsPrefix() + "region_key", "ALL");
	        if (!region_key.equals("ALL")) {
	        	if (!categoryfilter_active_string.equals("")) {
	        		categoryfilter_active_string += "; ";
	        	}
		    	categoryfilter_active_string += getString(R.string.regionfilter_active);
		    }
        }

        if (FILTER_SELECTION_TOUREN == filter_selection) {
        	
            boolean onlyWinter = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getBoolean(getFilterSettingsPrefix() + "ONLY_WINTER", false);
            boolean onlyWinter2 = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getBoolean(getFilterSettingsPrefix() + "ONLY_WINTER", false);
            
            // ONLY_WINTER true adds the winter-only text. Otherwise the summer-only text is used.
            if (onlyWinter || onlyWinter2) {
	        	if (!categoryfilter_active_string.equals("")) {
	        		categoryfilter_active_string += "; ";
	        	}
	        	if (onlyWinter) {
		        	categoryfilter_active_string += getString(R.string.ONLY_WINTERTOURS);
		        } else {
		        	categoryfilter_active_string += getString(R.string.ONLY_SUMMERTOURS);
		        }
	        }
		    
        }

        boolean aroundMeListView = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getBoolean(getFilterSettingsPrefix() + "AROUND_ME_LISTVIEW", false);
    	if (aroundMe) {
			aroundMeListView = true;
		}
    	
        // In around-me mode the label shows the radius in km followed by any winter text and the
        // sort.
        if (aroundMeListView) {
        	if (!winter_string.equals("")) {
        		winter_string = "; " + winter_string;
        	}
        	if (!categoryfilter_active_string.equals("")) {
        		categoryfilter_active_string = "; " + categoryfilter_active_string;
        	}
        	filtersActive.setText(getString(R.string.filterTitle) + ": " + getString(R.string.AROUND_ME_RADIUS) + " " + DravirexEngineCommon.getAroundMeRadius(getSherlockActivity()) + "km" + winter_string + " / " + sortString);
        } else {
        	// Joins the winter text and the category text with " / " when both exist. With
        	// neither, the text from earlier stays.
        	if (!winter_string.equals("") && !categoryfilter_active_string.equals("")) {
            	filtersActive.setText(getString(R.string.filterTitle) + ": " + winter_string + " / " + categoryfilter_active_string + " / " + sortString);
        	} else if (!winter_string.equals("")) {
            	filtersActive.setText(getString(R.string.filterTitle) + ": " + winter_string + " / " + sortString);
            } else if (!categoryfilter_active_string.equals("")) {
            	filtersActive.setText(getString(R.string.filterTitle) + ": " + categoryfilter_active_string + "; " + sortString);
            } 
        }
	}
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v("breakdev", "onSaveInstanceState DravirexEngineInfoFragment");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v("breakdev", "onActivityCreated DravirexEngineInfoFragment");
		// Keeps this instance, with its result maps and flags, across configuration changes of the
		// host activity.
		setRetainInstance(true);
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The sort screen confirms with RESULT_OK. Setting the flag makes the following onResume
		// clear the maps and query again. The label is refreshed even when the sort was cancelled.
		if (requestCode == 1) {
		    if (resultCode == Activity.RESULT_OK) {
		    	Log.v("top21","from Sort, we need to reload");
		    	getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).edit().putBoolean("dravirex_search_button_clicked", true).commit();
		    	
		    }
		    updateActiveFilterTV();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		
		Log.v("onResume","onCreateView DravirexEngineInfoFragment");
		// A title argument wins. Otherwise the tab tag chooses one, and the "info" tab uses the
		// stored "current_list" title.
		if (getArguments() != null && getArguments().getString("title") != null) {
			getSherlockActivity().getSupportActionBar().setTitle(getArguments().getString("title"));
		} else {
			String title = getString(R.string.app_name);
			if (fragmentTag.equals("tours_season")) {
				title = getString(R.string.tours);
			} else if (fragmentTag.equals("pois")){
				title = getString(R.string.pois_long);
			} else if (fragmentTag.equals("tours")) {
				title = getString(R.string.tours);
			} else {
				title = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString("current_list", title);
			}
			getSherlockActivity().getSupportActionBar().setTitle(title);
		}
		
		// Hides the action bar title when the list header from onPostExecute already shows the
		// region title.
		if (DravirexEngineCommon.DRAVIREX_USERNAME.equals("dravirex") && !DravirexEngineCommon.enableCategorySeparationForTour && getArguments() != null && getArguments().getString("regionName") != null){
			getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
		
		tourListAdapter.notifyDataSetChanged();
		
		boolean clicked = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getBoolean("dravirex_search_button_clicked", false);
		// The reload flag, set by the sort screen or elsewhere, empties every group and forces a
		// full reload below.
		if (clicked) {
			resultHashMap.get("Touren").clear();
			resultHashMap.get("POI").clear();
			if (isMagazinAvailable()) {
				resultHashMap.get("Magazin").clear();
			}
			tourListAdapter.setObjectsWithCategoryData(resultHashMap);
            tourListAdapter.notifyDataSetChanged();
            firstRun = true;
		}
    	if (firstRun) {
    		// Tells the hosting manager that its map should reload, because the list is being
    		// queried again.
    		if (getSherlockActivity() instanceof DravirexEngineFragmentManager) {
    			((DravirexEngineFragmentManager)getSherlockActivity()).setForceReloadMap();
    		}
    		
	    	refreshTourTable();
	    	
	    	firstRun = false;
	    } else if (!filterViewIsVisible) {
            filterBar.setVisibility(View.GONE);
        } else {
            filterBar.setVisibility(View.VISIBLE);
        }
    	
    	// Rebuilds the rows for the current group. During a reload this runs on the cleared maps
    	// until onPostExecute fills them.
    	if (filter_selection != FILTER_SELECTION_NONE) {
    		applyFilter(filter_selection);
    	}
		
		super.onResume();
	}
	
	@Override
	public void onStart() {
		Log.v("breakdev", "onStart DravirexEngineInfoFragment");
		super.onStart();
	}
	
	@Override
	public void onStop() {
		Log.v("breakdev", "onStop DravirexEngineInfoFragment");
		super.onStop();
	}
	
	@Override
	public void onPause() {
		Log.v("breakdev", "onPause DravirexEngineInfoFragment");
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		Log.v("breakdev", "onDestory DravirexEngineInfoFragment");
        super.onDestroy();
	}
	
	private void showEmptyDialog() {
		// Sets firstRun so that the list queries again when it is next resumed.
		firstRun = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		// Inside a DravirexEngineFragmentActivity, OK closes the screen. Elsewhere the user can
		// dismiss the dialog or jump to the first action bar tab.
		if (getSherlockActivity() instanceof DravirexEngineFragmentActivity) {
			builder.setMessage(R.string.EMPTY_NORESULT_LIST)
	     	.setCancelable(false).setNegativeButton(getString(R.string.okay),
			      new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int id) {
			           dialog.dismiss();
			           getSherlockActivity().finish();
			      } 
			 });
		} else {
			builder.setMessage(R.string.EMPTY_INFO_LIST)
	     	.setCancelable(false).setNegativeButton(getString(R.string.okay),
			      new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int id) {
			           dialog.dismiss();
			      } 
			 }).setPositiveButton(getString(R.string.toWhereWhat), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getSherlockActivity().getSupportActionBar().selectTab(getSherlockActivity().getSupportActionBar().getTabAt(0));
				}
			 
			});
		}
		AlertDialog alert = builder.create();
		alert.show();		
		return;
	}
	
	public void refreshTourTable() {
		// Scrolls back to the top before the new results arrive. A new task is needed for each
		// load, because an AsyncTask runs only once.
		tourResultListView.setSelection(0);
		new DatabaseRetrieverTask().execute( new String[0]);
   	}
	

	private void showTipp() {
		// Shown until the user picks "don't show anymore", which stores false under "show".
		boolean show = getSherlockActivity().getSharedPreferences("info_list_tipp_dialog", Context.MODE_PRIVATE).getBoolean("show", true);
		if (show) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
			builder.setMessage(R.string.INFO_LIST_TIPP)
	     	.setCancelable(false).setPositiveButton(getString(R.string.okay),
			      new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int id) {
			           dialog.dismiss();
			      } 
			 }).setNegativeButton(getString(R.string.DONT_SHOW_ANYMORE), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					getSherlockActivity().getSharedPreferences("info_list_tipp_dialog",Context.MODE_PRIVATE).edit().putBoolean("show", false).commit();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();		
		}
		
		
	}
	
	
	private boolean isMagazinAvailable() {
		// A magazine selection always includes articles. Otherwise the app-wide flag decides.
		if (selectionType != null && selectionType.equals("magazin")) {
			return true;
		}
		
		return DravirexEngineCommon.magazinAvailable;
	}
	
	private boolean shouldFetchAllTours() {
		// Magazine and POI selections always use the fetch-all query path. Otherwise the global
		// list-view flag decides.
		if (selectionType != null && selectionType.equals("magazin")) {
			return true;
		}
		if (selectionType != null && selectionType.equals("pois")) {
			return true;
		}
		
		return DravirexEngineCommon.shouldFetchAllToursInListView;
	}
	
	private boolean shouldShowMapButton() {
		// The map action needs either a showMapButton argument or a DravirexEngineFragmentActivity
		// host. Region, subregion and magazine lists never get it.
		if (getArguments() != null && getArguments().getBoolean("showMapButton")) {
			if (selectionType == null || (!selectionType.equals("regions") && !selectionType.equals("subregions") && !selectionType.equals("magazin"))) {
				return true;
			}
		} else {
			// get activity is fragment activity
			if (getSherlockActivity() instanceof DravirexEngineFragmentActivity) {
    			if (selectionType == null || (!selectionType.equals("regions") && !selectionType.equals("subregions") && !selectionType.equals("magazin"))) {
    				return true;
    			}
    		}	
		}
		return false;
	}

	private void checkGlobalDravirexAppValues() {
		// A manager host reads the selection from shared preferences. Any other host derives it
		// from selectionType and the arguments.
		if (getSherlockActivity() instanceof DravirexEngineFragmentManager) {
			selectedWholeTyrol = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getBoolean("select_whole_tyrol_from_where",true);
   			aroundMe = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getBoolean("around_me", false);
   			selectAllCategoriesAndPOIS = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getBoolean("selecte_all_categories", false);
   			selectedRegionID = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString("select_region_for_subregion_view", "");
   			selectedSubRegionID = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString("selected_sub_region_id_where", "");
   			selectedCategoryID = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString("selected_category_id_where", "");
   			selectedSubCategoryID = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString("selected_subcategory_id_where", "");
   			selectedPOIID = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString("selected_poi_category_for_subcategory_view", "");
   			selectedSubPOIID = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString("selected_sub_poi_id", "");
   			searchValue = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString("search_value", "");
		} else {
			String predefinedSelectedSubCategory = null;
			// A positive app category presets the subcategory selection as a comma list, for
			// example ids 3, 8 and 12 give "3,8,12", used for both tours and POIs.
			if (appCategory > 0) {
				ArrayList<?> preSelectedSubcategories = DravirexEngineCoreUtils.getSubcategoryArrayForAppCategoryWithID(appCategory);
				predefinedSelectedSubCategory = "";
				for(int i = 0; i < preSelectedSubcategories.size(); i++) {
					predefinedSelectedSubCategory += preSelectedSubcategories.get(i);
					if (i < preSelectedSubcategories.size() - 1) {
    						predefinedSelectedSubCategory += ",";
    				}
				}
			}
			
			selectedSubCategoryID = selectedSubPOIID = "";
			if (predefinedSelectedSubCategory != null) {
				selectedSubCategoryID = selectedSubPOIID = predefinedSelectedSubCategory;
			}
			// Each selection type resets the remaining fields. Types not listed here leave them as
			// they were, apart from the subcategory preset above.
			if (selectionType.equals("wholeArea")) {
   				selectedWholeTyrol = true;
	   			aroundMe = false;
	   			selectAllCategoriesAndPOIS = true;
	   			selectedRegionID = selectedSubRegionID = selectedCategoryID = selectedPOIID = "";
		   		searchValue = "";
	   		} else if (selectionType.equals("aroundMe")) {
	   			selectedWholeTyrol = true;
	   			aroundMe = true;
	   			selectAllCategoriesAndPOIS = true;
	   			// Around-me with an app category keeps to that category instead of selecting
	   			// everything.
	   			if (appCategory > 0) {
	   				selectAllCategoriesAndPOIS = false;
	   			}
	   			selectedRegionID = selectedSubRegionID = selectedCategoryID = selectedPOIID = "";
		   		searchValue = "";
	   		} else if (selectionType.equals("region")) {
	   			selectedWholeTyrol = false;
	   			aroundMe = false;
	   			selectAllCategoriesAndPOIS = false;
	   			selectedRegionID = selectedSubRegionID = selectedCategoryID = selectedPOIID = "";
		   		searchValue = "";
		   		// selectionRegion is -1 when no regionID argument was given, and that leaves the
		   		// region unrestricted.
		   		if (selectionRegion >= 0) {
		   			selectedRegionID = selectionRegion + "";
		   		}
	   		} else if (selectionType.equals("search")) {
	   			selectedWholeTyrol = false;
	   			aroundMe = false;
	   			selectAllCategoriesAndPOIS = false;
	   			selectedRegionID = selectedSubRegionID = selectedCategoryID = selectedPOIID = "";
	   		}
		}
		
		// Re-read every time, so each query uses the sort key currently stored for this tab.
		sortkey = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString(getFilterSettingsPrefix() + "sort_key", "NAME_ASC");

		Log.v("InfoActivity","_searchValue " + searchValue +
				" _selectedWholeTyrol '" + selectedWholeTyrol + "'" +
				" _aroundMe '" + aroundMe + "'" +
				" _selectedRegionID '" + selectedRegionID + "' " +
				" _selectedSubRegionID '" + selectedSubRegionID + "'" +
				"_selectedCategoryID '" + selectedCategoryID + "'" +
				" _selectedSubCategoryID '" + selectedSubCategoryID + "'" +
			    " _selectedPOIID '" + selectedPOIID + "'" +
			    " _selectedSubPOIID '" + selectedSubPOIID + "'");

	}
	
	private void applyFilter(int filter) {
		
		// NONE never changes the selection or the rows, so the NONE checks inside the branches
		// below never apply.
		if (filter == FILTER_SELECTION_NONE) return;
		filter_selection = filter;
		Button tourButton = (Button)filterBar.findViewById(R.id.tour_filter_btn);
		Button poiButton = (Button)filterBar.findViewById(R.id.poi_filter_btn);
		Button magazinButton = (Button)filterBar.findViewById(R.id.magazin_filter_btn);

		// All three buttons start selected, and each branch below deselects the ones that are not
		// chosen.
		tourButton.setSelected(true);
		poiButton.setSelected(true);
		magazinButton.setSelected(true);

        // Season tab: the group buttons are hidden, and the summer and winter buttons are styled
        // with the tour colour. The chosen one is filled and given white text.
        if (fragmentTag.equals("tours_season")) {

        	tourButton.setVisibility(View.GONE);
    		poiButton.setVisibility(View.GONE);
    		magazinButton.setVisibility(View.GONE);
    		
    		Button winterButton = (Button)filterBar.findViewById(R.id.winter_filter_btn);
    		Button summerButton = (Button)filterBar.findViewById(R.id.summer_filter_btn);

    		winterButton.setBackgroundColor(Color.rgb(255, 255, 255));
    		winterButton.setTextColor(DravirexEngineCommon.TOUR_COLOR);
    		
    		summerButton.setBackgroundColor(Color.rgb(255, 255, 255));
    		summerButton.setTextColor(DravirexEngineCommon.TOUR_COLOR);

    		filterBar.setBackgroundColor(DravirexEngineCommon.TOUR_COLOR);
    		filtersActive.setBackgroundColor(DravirexEngineCommon.TOUR_COLOR);
	        
    		winterButton.setVisibility(View.VISIBLE);
    		summerButton.setVisibility(View.VISIBLE);
	        
	        winterButton.setSelected(false);
        	summerButton.setSelected(false);

    		if (filter == FILTER_SELECTION_SUMMER) {
            	summerButton.setSelected(true);
            	summerButton.setBackgroundColor(DravirexEngineCommon.TOUR_COLOR);
        		summerButton.setTextColor(Color.rgb(255, 255, 255));
            } else if (filter == FILTER_SELECTION_WINTER) {
            	winterButton.setSelected(true);
            	winterButton.setBackgroundColor(DravirexEngineCommon.TOUR_COLOR);
        		winterButton.setTextColor(Color.rgb(255, 255, 255));
            }
            
        } else {

    		// The chosen group's button is filled with the group colour and given white text. The
    		// others turn white with coloured text, and the bar and label take the same colour.
    		if (filter == FILTER_SELECTION_NONE || FILTER_SELECTION_POI == filter) {
    			
	            tourButton.setSelected(false);
	            magazinButton.setSelected(false);
	            filterBar.setBackgroundColor(DravirexEngineCommon.POIS_COLOR);
	            
	            tourButton.setBackgroundColor(Color.rgb(255, 255, 255));
	            tourButton.setTextColor(DravirexEngineCommon.POIS_COLOR);
	            
	            poiButton.setBackgroundColor(DravirexEngineCommon.POIS_COLOR);
	            poiButton.setTextColor(Color.rgb(255, 255, 255));
	            
	            magazinButton.setBackgroundColor(Color.rgb(255, 255, 255));
	            magazinButton.setTextColor(DravirexEngineCommon.POIS_COLOR);
	            
	            filtersActive.setBackgroundColor(DravirexEngineCommon.POIS_COLOR);

			}
        	
            if (filter == FILTER_SELECTION_TOUREN || filter == FILTER_SELECTION_NONE) {
            	
            	poiButton.setSelected(false);
    			magazinButton.setSelected(false);
    			filterBar.setBackgroundColor(DravirexEngineCommon.TOUR_COLOR);
    			
    			tourButton.setBackgroundColor(DravirexEngineCommon.TOUR_COLOR);
    			tourButton.setTextColor(Color.rgb(255, 255, 255));
    			
    			poiButton.setBackgroundColor(Color.rgb(255, 255, 255));
    			poiButton.setTextColor(DravirexEngineCommon.TOUR_COLOR);
    			
    			magazinButton.setBackgroundColor(Color.rgb(255, 255, 255));
    			magazinButton.setTextColor(DravirexEngineCommon.TOUR_COLOR);
    			
    			filtersActive.setBackgroundColor(DravirexEngineCommon.TOUR_COLOR);
    			
            }
                            
    		if (filter == FILTER_SELECTION_MAGAZIN || filter == FILTER_SELECTION_NONE) {
	           
    			poiButton.setSelected(false);
    			tourButton.setSelected(false);
	            filterBar.setBackgroundColor(DravirexEngineCommon.MAGAZIN_COLOR);
	            
	            tourButton.setBackgroundColor(Color.rgb(255, 255, 255));
	            tourButton.setTextColor(DravirexEngineCommon.MAGAZIN_COLOR);
	            
	            poiButton.setBackgroundColor(Color.rgb(255, 255, 255));
	            poiButton.setTextColor(DravirexEngineCommon.MAGAZIN_COLOR);
	            
	            magazinButton.setBackgroundColor(DravirexEngineCommon.MAGAZIN_COLOR);
	            magazinButton.setTextColor(Color.rgb(255, 255, 255));
	            
	            filtersActive.setBackgroundColor(DravirexEngineCommon.MAGAZIN_COLOR);
	            
			}
    		
    		if (!isMagazinAvailable()) {
    			magazinButton.setVisibility(View.GONE);
    		}
        }
        
       
        // Empties the adapter and its backing list before refilling, so rows from the previous
        // group do not remain.
        tourListAdapter.clear();
        tourListAdapter.objects.clear();
        tourListAdapter.notifyDataSetChanged();
        if (shouldRefreshLv) {
        	tourResultListView.setAdapter(tourListAdapter);
        }
        shouldRefreshLv = true;

        // Season filters list only tours. Each row's numeric category is compared with
        // CATEGORY_WINTER, so category "7" equal to that id counts as winter and any other number
        // as summer.
        if ((filter == FILTER_SELECTION_WINTER || filter == FILTER_SELECTION_SUMMER)) {

            isTOURempty = true;
            isPOIempty = true;
            isMagazinempty = true;

            for (ArrayList<DravirexEngineBean> items : resultHashMap.get("Touren").values()) {
	            for (DravirexEngineBean item : items) { 
	               if (item instanceof DravirexEngineTour) {
	
	                    DravirexEngineTour temptour = (DravirexEngineTour) item;
	                    
	                    String catString = temptour.getCategory();
	                    
	                    // Only a numeric category is a season; the title header from onPostExecute
	                    // carries its title and is left out like a row without a category.
	                    if (catString != null && catString.matches("\\d+")) {
		                    int intCatString = Integer.parseInt(catString);
		                    boolean winterTour = false;
		                    if (intCatString == DravirexEngineCommon.CATEGORY_WINTER) {
		                        winterTour = true;
		                    } else {
		                    	winterTour = false;
		                    }
		                    
		                    if ((filter == FILTER_SELECTION_WINTER && winterTour) || (filter == FILTER_SELECTION_SUMMER && !winterTour)) {
		                        tourListAdapter.objects.add(temptour);
		                        isTOURempty = false;
		                    }
	                    } else {
	                    	Log.v("breakdev", "noCatString for item:" + temptour.getTitle());
	                    }
	                } 
	            }
            }
        } else {
        	
            isTOURempty = true;
            if (filter == FILTER_SELECTION_NONE || filter == FILTER_SELECTION_TOUREN) {
                // Copies every group, headers included, in TreeMap key order, so section headers
                // land directly before their rows.
                for (ArrayList<DravirexEngineBean> items : resultHashMap.get("Touren").values()) {
                    for (DravirexEngineBean item : items) {
                        tourListAdapter.objects.add(item);
                        isTOURempty = false;
                    }
                }
                
                // With ABC sorting disabled, the tour group turns a name sort into time ascending.
                // The POI and magazine groups below instead turn any non-name sort into NAME_ASC.
                if (DravirexEngineCommon.disableABCSorting) {
	            	sortkey = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString(getFilterSettingsPrefix() + "sort_key", "TIME_REQUIRED_ASC");
	            	
	        		if (sortkey.equals("NAME_ASC") || sortkey.equals("NAME_DESC") ) {
	        			getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).edit().putString(getFilterSettingsPrefix() + "sort_key", "TIME_REQUIRED_ASC").commit();
	            		updateActiveFilterTV();
	        		}
            	}
                
            }
            
            isPOIempty = true;
            if (filter == FILTER_SELECTION_NONE || filter == FILTER_SELECTION_POI) {
                
            	for (ArrayList<DravirexEngineBean> items : resultHashMap.get("POI").values()) {
                    for (DravirexEngineBean item : items) {
                        tourListAdapter.objects.add(item);
                        isPOIempty = false;
                    }
                }
            	
            	sortkey = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString(getFilterSettingsPrefix() + "sort_key", "NAME_ASC");
            	
        		if (!sortkey.equals("NAME_ASC") && !sortkey.equals("NAME_DESC") ) {
        			getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).edit().putString(getFilterSettingsPrefix() + "sort_key", "NAME_ASC").commit();
        			updateActiveFilterTV();
        		}
                
            }
            
            isMagazinempty = true;
            if ((filter == FILTER_SELECTION_NONE || filter == FILTER_SELECTION_MAGAZIN)) {
            	TreeMap<String, ArrayList<DravirexEngineBean>> magazins = resultHashMap.get("Magazin");
            	if (magazins != null) {
            		for (ArrayList<DravirexEngineBean> items : magazins.values()) {
            			for (DravirexEngineBean item : items) {
            				tourListAdapter.objects.add(item);
            				isMagazinempty = false;
            			}
            		}
            	}
            	
            	sortkey = getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).getString(getFilterSettingsPrefix() + "sort_key", "NAME_ASC");
            	
        		if (!sortkey.equals("NAME_ASC") && !sortkey.equals("NAME_DESC") ) {
        			getSherlockActivity().getSharedPreferences("dravirex",Context.MODE_PRIVATE).edit().putString(getFilterSettingsPrefix() + "sort_key", "NAME_ASC").commit();
        			updateActiveFilterTV();
        		}
                
            }
        }
        
        // Updates the label after the possible sort-key change and redraws the rebuilt rows.
        updateActiveFilterTV();
        tourListAdapter.notifyDataSetChanged();
	}
	
	private void setupFilterBar(LinearLayout filterBar) {
		
		this.filterBar = filterBar;
        // The buttons are wired here, but visibility is decided later in onPostExecute once
        // results are known.
        filterBar.setVisibility(View.GONE);
        Button tourButton = (Button)filterBar.findViewById(R.id.tour_filter_btn);
		Button poiButton = (Button)filterBar.findViewById(R.id.poi_filter_btn);
		Button magazinButton = (Button)filterBar.findViewById(R.id.magazin_filter_btn);
		Button winterButton = (Button)filterBar.findViewById(R.id.winter_filter_btn);
		Button summerButton = (Button)filterBar.findViewById(R.id.summer_filter_btn);
		
		DravirexEngineCoreUtils.createDravirexButtonNoRoundCorner(getSherlockActivity(), tourButton);
		DravirexEngineCoreUtils.createDravirexButtonNoRoundCorner(getSherlockActivity(), poiButton);
		if (isMagazinAvailable()) {
			DravirexEngineCoreUtils.createDravirexButtonNoRoundCorner(getSherlockActivity(), magazinButton);
		} else {
			magazinButton.setVisibility(View.GONE);
		}
		
		tourButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the active group again asks for NONE, unless only one filter may be
				// used. In that case the same group is applied again.
				if (filter_selection == FILTER_SELECTION_TOUREN && !DravirexEngineCommon.onlyOneFilter) {
					applyFilter(FILTER_SELECTION_NONE);
				} else {
					applyFilter(FILTER_SELECTION_TOUREN);
				}
			}
		});

		poiButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				if (filter_selection == FILTER_SELECTION_POI && !DravirexEngineCommon.onlyOneFilter) {
					applyFilter(FILTER_SELECTION_NONE);
				} else {
					applyFilter(FILTER_SELECTION_POI);
				}
			}
		});

		if (isMagazinAvailable()) {
			magazinButton.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View v) {
					if (filter_selection == FILTER_SELECTION_MAGAZIN && !DravirexEngineCommon.onlyOneFilter) {
						applyFilter(FILTER_SELECTION_NONE);
					} else {
						applyFilter(FILTER_SELECTION_MAGAZIN);
					}
				}
			});
		}
		
		// Season buttons get listeners only on the season tab, where applyFilter makes them
		// visible.
		if (fragmentTag.equals("tours_season")) {

			winterButton.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View v) {
					if (filter_selection == FILTER_SELECTION_WINTER && !DravirexEngineCommon.onlyOneFilter) {
						applyFilter(FILTER_SELECTION_NONE);
					} else {
						applyFilter(FILTER_SELECTION_WINTER);
					}
				}
			});

			summerButton.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View v) {
					if (filter_selection == FILTER_SELECTION_SUMMER && !DravirexEngineCommon.onlyOneFilter) {
						applyFilter(FILTER_SELECTION_NONE);
					} else {
						applyFilter(FILTER_SELECTION_SUMMER);
					}
				}
			});
			
		}
	}
	
	/**
	 * Counts failed downloads in the current batch. It is reset after the result dialog.
	 */
	int errCounter = 0;
	
	@Override
	public void dismissDialogWhenAsyncTaskFinished(boolean isSuccess) {
		 // Called by DravirexEngineDownloadTourAndPOITask after each download. A failure is
		 // counted before the next step is chosen.
		 if (!isSuccess) errCounter += 1;
		 
		// While queue items remain, the next one is started. A single download begins with no
		// queue and goes straight to the finishing branch.
		if (downloadQueue != null && downloadCounter < downloadQueue.size()) {
			try {
				// The progress reads "<text>  n|total", for example "  2|10". Errors while
				// updating the dialog are ignored.
				progressDialog.setMessage(getString(R.string.DOWNLOADING_ALL) + "  " + downloadCounter + "|" + downloadQueue.size());
				progressDialog.setCanceledOnTouchOutside(false);
			} catch (Exception e) { }
			
			DravirexEngineBean object = downloadQueue.get(downloadCounter);
			if (!object.isSectionHeader()) {
				downloadCounter++;
				// Since Honeycomb, execute runs tasks one after another on a shared serial
				// executor. The thread pool is used so that this download does not wait behind
				// other tasks.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					new DravirexEngineDownloadTourAndPOITask(this).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, object);					
	            } else {
	            	new DravirexEngineDownloadTourAndPOITask(this).execute(object); 
	            }
			} else {
				dismissDialogWhenAsyncTaskFinished(true);
			}
		} else {
			// Dismiss only if possible
			if (progressDialog != null) {
				progressDialog.dismiss();
				downloadCounter = 0;
			}
			// A single result dialog for the whole batch: success only if no step failed.
			if (errCounter == 0) {
				showSuccessfulDownloadDialog();
			} else {
				showErrorDownloadDialog();
			}
			errCounter = 0;
			downloadQueue = null;
		}
        // Redraws the rows so that download icons reflect the new state.
        tourListAdapter.notifyDataSetChanged();
	}
	
	private void showSuccessfulDownloadDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
			builder.setMessage(R.string.DOWNLOAD_SUCCESS)
		     	.setCancelable(false).setPositiveButton(getString(R.string.okay),
				      new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int id) {
				           dialog.dismiss();
				      } 
				 });
	     	AlertDialog alert = builder.create();
	     	alert.show();
		} catch (Exception e) { }
    }
    
    private void showDialog(int type) {
    	// Types 1 to 3 show the same data-download message and 4 the bulk message. Each call
    	// replaces the fragment's progressDialog with a new dialog.
    	if (type == 1) {
    			progressDialog = new ProgressDialog(getSherlockActivity());
    			progressDialog.setTitle(getString(R.string.DRAVIREX_SOUTH));
    			progressDialog.setMessage(getString(R.string.DOWNLOADING_DATA));
    			progressDialog.show();
    	} else if (type == 2) {
    			progressDialog = new ProgressDialog(getSherlockActivity());
    			progressDialog.setTitle(getString(R.string.DRAVIREX_SOUTH));
    			progressDialog.setMessage(getString(R.string.DOWNLOADING_DATA));
    			progressDialog.show();
    	} else if (type == 3) {
			progressDialog = new ProgressDialog(getSherlockActivity());
			progressDialog.setTitle(getString(R.string.DRAVIREX_SOUTH));
			progressDialog.setMessage(getString(R.string.DOWNLOADING_DATA));
			progressDialog.show();
		} else if (type == 4) {
			progressDialog = new ProgressDialog(getSherlockActivity());
			progressDialog.setTitle(getString(R.string.DRAVIREX_SOUTH));
			progressDialog.setMessage(getString(R.string.ALL_DOWNLOADING));
			progressDialog.show();
		}
    }
    
    private void showErrorDownloadDialog() {
    	try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
			builder.setMessage(R.string.DOWNLOAD_ERROR)
		     	.setCancelable(false).setPositiveButton(getString(R.string.okay),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				    dialog.dismiss();
				} 
				});
		    AlertDialog alert = builder.create();
		    alert.show();
    	} catch (Exception e) { }
    }

    @Override
	public void tourList_setOnClickOnAccessoryView(final DravirexEngineBean object, final ImageView cellAccessoryView) {
        // Download icons are handled here only for the older row layout. With either new layout
        // flag set, the accessory view is left untouched.
        if (!DravirexEngineCommon.useNewExtraLargeLayoutForListView && !DravirexEngineCommon.useNewLayoutForListView) {
        cellAccessoryView.setOnClickListener(null);
        // A final buffer so that the click listener below can read the item type.
        final StringBuffer type = new StringBuffer();
        if (object.getClass().equals(DravirexEngineTour.class)){
    		type.append("Tour");
    		// check if tour is already downloaded
        	String downloadFolderName = DravirexEngineCoreUtils.getDownloadTourFolderPath() + "/" + object.getId();
          	File file = new File(downloadFolderName);
          	// Downloaded means the item's folder exists and the user database records it. Type
          	// codes are 1 for tour, 2 for POI and 3 for article. The tag string records the state
          	// for the click handler.
          	if (file.exists() && DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(1, object.getId())) {
          		cellAccessoryView.setImageResource(R.drawable.download_icon_done);
          		cellAccessoryView.setTag("downloaded");
          	} else {
          		cellAccessoryView.setImageResource(R.drawable.download_icon);
          		cellAccessoryView.setTag("to_downloaded");
          	}
    	} else if (object.getClass().equals(DravirexEnginePOI.class)){
    		type.append("POI");
        	String downloadFolderName = DravirexEngineCoreUtils.getDownloadPOIFolderPath() + "/" + object.getId();
          	File file = new File(downloadFolderName);
          	if (file.exists() && DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(2, object.getId())) {
          		cellAccessoryView.setImageResource(R.drawable.download_icon_done);
          		cellAccessoryView.setTag("downloaded");
          	} else {
          		cellAccessoryView.setImageResource(R.drawable.download_icon);
          		cellAccessoryView.setTag("to_downloaded");

          	}
    	} else if (object.getClass().equals(DravirexEngineArticle.class)){
    		type.append("Article");
        	String downloadFolderName = DravirexEngineCoreUtils.getDownloadPOIFolderPath() + "/" + object.getId();
          	File file = new File(downloadFolderName);
          	if (file.exists() && DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(3, object.getId())) {
          		cellAccessoryView.setImageResource(R.drawable.download_icon_done);
          		cellAccessoryView.setTag("downloaded");
          	} else {
          		cellAccessoryView.setImageResource(R.drawable.download_icon);
          		cellAccessoryView.setTag("to_downloaded");

          	}
    	} 
        
        // Closed after the state checks, because the click listener reopens the connection when
        // needed.
        DravirexEngineUserDatabaseConnector.getInstance().closeDB();

			cellAccessoryView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag is read when the click happens, so a delete or download since binding is
				// respected.
				final String tag = (String)cellAccessoryView.getTag();
				String tempType = type.toString();
				if (tag.equals("downloaded")) {
					
					// Fills %TYPE in the confirmation text. POIs and articles use their translated
					// name plus "-", and tours keep the raw "Tour".
					if (tempType.equals("POI")) {
						tempType = getString(R.string.POINT_OF_INTEREST) + "-" ;
					} else if (tempType.equals("Article")){
						tempType = getString(R.string.article) + "-";
					}
		     		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		     		builder.setMessage(getString(R.string.DELETE_ENTRY_DIALOG).replaceAll("%TYPE", tempType))
		     			.setCancelable(false).setPositiveButton(getString(R.string.YES),
				     		new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                	
								if (object.getClass().equals(DravirexEngineTour.class)) {
				                    	String downloadFolderName = DravirexEngineCoreUtils.getDownloadTourFolderPath() + "/" + object.getId();
								       	File file = new File(downloadFolderName);
								       	if(file.exists() && DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(1, object.getId())) {
								    		// delete dir
								    		for (File deleteFile : file.listFiles()) {
								    			deleteFile.delete();
								    		}
								    		file.delete();
								    		DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedTourPOI(object.getId(), 1);
								    		cellAccessoryView.setImageResource(R.drawable.download_icon);
								    		cellAccessoryView.setTag("to_downloaded");
								    	}
								} else if (object.getClass().equals(DravirexEnginePOI.class)) {
				                	String downloadFolderName = DravirexEngineCoreUtils.getDownloadPOIFolderPath() + "/" + object.getId();
							       	File file = new File(downloadFolderName);
							       	if(file.exists() && DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(2, object.getId())) {
							    		// delete dir
							    		for (File deleteFile : file.listFiles()) {
							    			deleteFile.delete();
							    		}
							    		file.delete();
							    		DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedTourPOI(object.getId(), 2);
							    		cellAccessoryView.setImageResource(R.drawable.download_icon);
							    		cellAccessoryView.setTag("to_downloaded");
							    	}
			
								} else if (object.getClass().equals(DravirexEngineArticle.class)) {
									String downloadFolderName = DravirexEngineCoreUtils.getDownloadPOIFolderPath() + "/" + object.getId();
							       	File file = new File(downloadFolderName);
							       	if(file.exists() && DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(3, object.getId())) {
							    		// delete dir
							    		for (File deleteFile : file.listFiles()) {
							    			deleteFile.delete();
							    		}
							    		file.delete();
							    		DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedTourPOI(object.getId(), 3);
							    		cellAccessoryView.setImageResource(R.drawable.download_icon);
							    		cellAccessoryView.setTag("to_downloaded");
							    	}
								}
								
								DravirexEngineUserDatabaseConnector.getInstance().closeDB();
				                	}   
				               }).setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
				                   public void onClick(DialogInterface dialog, int id) {
				                        dialog.cancel();
				                   }
				               });
				        AlertDialog alert = builder.create();
					    alert.show();
					} else if (tag.equals("to_downloaded")){
						if (tempType.equals("Tour")) {
							showTourDownloadDialog();
						} else if (tempType.equals("POI")){
							showPOIDownloadDialog();
						} else if (tempType.equals("Article")){
							showArticleDownloadDialog();
						}
					}
			}
		    		private void showTourDownloadDialog() {
		    			AlertDialog.Builder builder = new AlertDialog.Builder(
								getSherlockActivity());
							builder.setMessage(getString(R.string.ASK_FOR_DOWNLOAD))
							.setCancelable(false).setPositiveButton(getString(R.string.okay),
								new DialogInterface.OnClickListener() {
						      
									@Override
									public void onClick(DialogInterface dialog,
										int which) {
										// Confirming shows the progress dialog and starts the
										// download for this row.
										startDownload();
									}
						        }).setNegativeButton(getString(R.string.ABBRECHEN),
								new DialogInterface.OnClickListener() { 
									public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
						AlertDialog alert = builder.create();
						alert.show();
		                tourListAdapter.notifyDataSetChanged();
					}
			        private void showPOIDownloadDialog(){
			        		AlertDialog.Builder builder = new AlertDialog.Builder(
									getSherlockActivity());
								builder.setMessage(getString(R.string.DOWNLOAD_POI_DIALOG))
								.setCancelable(false).setPositiveButton(getString(R.string.okay),
									new DialogInterface.OnClickListener() {
							      
										@Override
										public void onClick(DialogInterface dialog,
											int which) {
											startDownload();
										}
							        }).setNegativeButton(getString(R.string.ABBRECHEN),
									new DialogInterface.OnClickListener() { 
										public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
							AlertDialog alert = builder.create();
							alert.show();
			                tourListAdapter.notifyDataSetChanged();
			        	}
			        private void showArticleDownloadDialog(){
			        		AlertDialog.Builder builder = new AlertDialog.Builder(
									getSherlockActivity());
								builder.setMessage(getString(R.string.DOWNLOAD_ARTICLE_DIALOG))
								.setCancelable(false).setPositiveButton(getString(R.string.okay),
									new DialogInterface.OnClickListener() {
							      
										@Override
										public void onClick(DialogInterface dialog,
											int which) {
											startDownload();
										}
							        }).setNegativeButton(getString(R.string.ABBRECHEN),
									new DialogInterface.OnClickListener() { 
										public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
							AlertDialog alert = builder.create();
							alert.show();
			                tourListAdapter.notifyDataSetChanged();
			        	}
			        private void startDownload() {
			        	
			        	if (object.getClass().equals(DravirexEngineTour.class)) {
			        		Log.v("top21", "showDialog 1");
			                DravirexEngineInfoFragment.this.showDialog(1);
			        			     		
			     		} else if (object.getClass().equals(DravirexEnginePOI.class)) {
			     			Log.v("top21", "showDialog 2");
			     			DravirexEngineInfoFragment.this.showDialog(2);
		
			     		} else if (object.getClass().equals(DravirexEngineArticle.class)){
			     			Log.v("top21", "showDialog 3");
			     			DravirexEngineInfoFragment.this.showDialog(3);
			     		}
	        		

		            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				            		// Passing the accessory view lets the download task update
				            		// this row's icon when it finishes.
				            		new DravirexEngineDownloadTourAndPOITask(DravirexEngineInfoFragment.this,cellAccessoryView).executeOnExecutor(
							            	AsyncTask.THREAD_POOL_EXECUTOR, object);	    
							               
			            	} else {
			               	new DravirexEngineDownloadTourAndPOITask(DravirexEngineInfoFragment.this,cellAccessoryView).execute(object); 
			            	}
			            }
				});
            }
	}
	
	/**
	 * Set by checkGlobalDravirexAppValues. When true, the selection-driven query path also loads
	 * POIs.
	 */
	private boolean selectAllCategoriesAndPOIS;
	
	private void deleteFromBackpack(DravirexEngineBean obj) {
		DravirexEngineUserDatabaseConnector.getInstance().deleteFromBackpackSync(obj);
	}

	private void addToBackpack(DravirexEngineBean obj) {
		DravirexEngineUserDatabaseConnector.getInstance().addToBackpackSync(obj);
	}
	
	@Override
	public void tourList_createContextMenuAndClickListener(final DravirexEngineBean object, DravirexEngineListViewTourPOIItem item) {

			// Clears any listener left from an earlier bind of this item, so region, subregion and
			// article rows get no context menu.
			item.setOnCreateContextMenuListener(null);
			if ((selectionType == null || (!selectionType.equals("regions") && !selectionType.equals("subregions"))) && !(object instanceof DravirexEngineArticle)) {
				item.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenuInfo menuInfo) {
						if (!object.isSectionHeader()) {
							
							// Remembered for onContextItemSelected, which receives only the menu
							// item.
							selectedItem = object;
							
							menu.setHeaderTitle(object.getTitle());
							if (DravirexEngineCommon.backpackActive) { 
								if (checkIfItemIsInBackPack(selectedItem)) {
									// Menu ids 0 and 1 switch backpack membership, and 14 and 15
									// delete or download the item's offline data.
									menu.add(0, 0, 0, getString(R.string.DELETE_FROM_BACKPACK));
								} else {
									menu.add(0, 1, 0, getString(R.string.ADD_TO_BACKPACK));
								}
							}
							
							if (DravirexEngineCommon.downloadableToursAndPois) {
								int type = 1;
								if (object instanceof DravirexEnginePOI) {
									type = 2;
								} else if (object instanceof DravirexEngineArticle) {
									type = 3;
								}
								if (DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(type, object.getId())) {
									menu.add(0, 14, 0, getString(R.string.DELETE_ITEM));
								} else {
									menu.add(0, 15, 0, getString(R.string.DOWNLOAD_ITEM));
								}
							}
							
						}
					}
					
					
				});
			}
			item.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!object.isSectionHeader())  {
						// Stops the next applyFilter, for example from onResume on return, from
						// re-setting the adapter.
						DravirexEngineInfoFragment.this.shouldRefreshLv = false;
		        		
		        		Intent intent = new Intent(getSherlockActivity(), DravirexEngineDetailFragmentManager.class);
		        		intent.putExtra("id", object.getId());
		        		// The detail screen gets the item id plus a type code that matches the
		        		// bean's exact class.
		        		if (object.getClass().equals(DravirexEngineTour.class)) {
		        			intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.TOUR.getCode());
		        		} else if (object.getClass().equals(DravirexEnginePOI.class)){
		        			intent.putExtra("detail_type",DravirexEngineCommon.DetailViewTypeEnum.POI.getCode());
		        		}else if (object.getClass().equals(DravirexEngineArticle.class)) {
		        			intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.MAGAZIN.getCode());
		        		} else if (object.getClass().equals(DravirexEngineRegion.class)) {
		        			intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.REGION.getCode());
		        		} else if (object.getClass().equals(DravirexEngineSubRegion.class)) {
		        			intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.SUBREGION.getCode());
		        		}
		        		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        		startActivity(intent);
		        	}
				}
			});
		}
	
	private boolean checkIfItemIsInBackPack(DravirexEngineBean item) {
		boolean isInBP = false;
		// A database error is printed and reported as "not in backpack".
		try {
			isInBP = DravirexEngineUserDatabaseConnector.getInstance().isItemInBackPack(item);
			DravirexEngineUserDatabaseConnector.getInstance().closeDB();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isInBP;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.v("top21","ContextItem Selected: " + item.getTitle());
		
		if (item.getItemId() == 0) {
    		deleteFromBackpack(selectedItem);
    	} else if (item.getItemId() == 1) {
    		addToBackpack(selectedItem);
    	} else if (item.getItemId() == 14) {
			try {
				String downloadFolderName;
				// Deletes the item's download folder and then its record. Articles use the article
				// folder path here.
				if (selectedItem.getClass().equals(DravirexEngineTour.class)){
					downloadFolderName = DravirexEngineCoreUtils.getDownloadTourFolderPath() + "/" + selectedItem.getId();
			        File file = new File(downloadFolderName);
			        if (file.exists()) {
			          File[] files = file.listFiles();
			          for (File deleteFile : files) {
			    		deleteFile.delete();
			          }
			          file.delete();
			          DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedTourPOI(selectedItem.getId(), 1);
			        } 
				} else if (selectedItem.getClass().equals(DravirexEnginePOI.class)){
					downloadFolderName = DravirexEngineCoreUtils.getDownloadPOIFolderPath() + "/" + selectedItem.getId();
			        File file = new File(downloadFolderName);
			        if (file.exists()) {
			          File[] files = file.listFiles();
			          for (File deleteFile : files) {
			    		deleteFile.delete();
			          }
			          file.delete();
			          DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedTourPOI(selectedItem.getId(), 2);
			        } 
				} else if (selectedItem.getClass().equals(DravirexEngineArticle.class)){
					downloadFolderName = DravirexEngineCoreUtils.getDownloadArticleFolderPath() + "/" + selectedItem.getId();
			        File file = new File(downloadFolderName);
			        if (file.exists()) {
			          File[] files = file.listFiles();
			          for (File deleteFile : files) {
			    		deleteFile.delete();
			          }
			          file.delete();
			          DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedTourPOI(selectedItem.getId(), 3);
			        } 
				} 
				DravirexEngineUserDatabaseConnector.getInstance().closeDB();
				// Rebuilds the action bar after the offline data changes.
				getSherlockActivity().supportInvalidateOptionsMenu();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }	
			
    	} else if (item.getItemId() == 15) {
    		try {
    			if (selectedItem.getClass().equals(DravirexEngineTour.class)) {
    				showDialog(1);
    			} else if (selectedItem.getClass().equals(DravirexEnginePOI.class)){
    				showDialog(2);
    			} else {
	         		showDialog(3);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		// Passes no accessory view, so no row icon is updated. The task reports back through
    		// dismissDialogWhenAsyncTaskFinished with no queue, which shows the single result
    		// dialog.
    		new DravirexEngineDownloadTourAndPOITask(this, null).execute(selectedItem);
    	}
		return super.onContextItemSelected(item);
	}

}
