/*
 * Lists tour and POI categories for the area chosen on an earlier screen and lets the user pick
 * one. The starting intent's extras pick an area mode (whole area, region, subregion or around
 * me). That mode shapes two SQL queries, and their rows fill the shared list `objects` as section
 * headers and category rows. An inner ArrayAdapter draws that list with two view types, building
 * every row in code. Tapping a category opens the subcategory screen for a result. A
 * "selectSubCategory" result from it, or a tap on the "All" entry, returns RESULT_OK to this
 * screen's caller and closes it. checkGlobalDravirexAppValues must run before the queries are
 * built, because they read the fields it sets.
 */
package com.dravirex.engine.categoryactivity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.subcategoryactivity.DravirexEngineSubCategoryActivity;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.util.ArrayList;
import java.util.List;

/*
 * 
 * Category Activity
 * 
 * Lists the tour and POI categories for the selected area.
 * 
 */

public class DravirexEngineCategoryActivity extends SherlockActivity {
	
	// Global DravirexApp Values
	private boolean selectedWholeTyrol;
	private boolean aroundMe;
	/**
	 * selectedRegionID and selectedSubRegionID come straight from the extras. They must be
	 * non-null whenever selectedWholeTyrol is false, because the query builder calls trim() on
	 * them in that case.
	 */
	private String selectedRegionID;
	private String selectedSubRegionID;
	
	// The ListView to display objects in 
	private ListView categoryListView;

	// Our custom array adapter
	private CategoryListAdapter categoryListAdapter;
	/**
	 * The click listener and the adapter share this list, so a ListView position is an index into
	 * it. getCategoriesFromDatabase fills it once during onCreate, in display order: optional
	 * "All" entry, Tours header and tour rows, then POIs header and POI rows.
	 */
	private ArrayList<DravirexEngineCategory> objects = new ArrayList<DravirexEngineCategory>();		
	
	/**
	 * Request code 1 matches the startActivityForResult call in the click listener. When the
	 * subcategory screen reports "selectSubCategory", the same intent is passed on unchanged, so
	 * one pick closes both screens. Any other result leaves this screen open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1){
			if (resultCode==RESULT_OK){
				String s= data.getStringExtra("click");
				if (s.equals("selectSubCategory")){
					Log.v("top21", "DravirexEngineCategoryActivity: I'll return to WhereWhat");
					// pass the result back to the caller
					setResult(RESULT_OK, data);
					finish();
				}
			}
		}
	}
	
	/**
	 * The action bar's home/up arrow only closes the screen and sets no result, like the back key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	this.finish();
	            return true;

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Runs on every resume, so returning from the subcategory screen is counted as another view.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Track the view
		DravirexEngineGoogleAnalyticsManager.getInstance().trackView(this, "/where_what/category", null);
	}
	
	/**
	 * The steps run in a fixed order: read the extras, inflate the layout, attach the listener,
	 * load the data, then bind the adapter. If the database load throws, the exception is only
	 * printed, and the list shows whatever entries were added before the failure.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// ActionBar customization
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(DravirexEngineCommon.displayLogoActionbar);
		// Check Global DravirexApp Values
		checkGlobalDravirexAppValues();
				
		// Inflate the layout from XML format
		LinearLayout mainlayout = (LinearLayout) View.inflate(this, R.layout.category_layout, null);
		
		// Get list view
		categoryListView = (ListView) mainlayout.findViewById(R.id.categoryList); 
		categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// If it's not a section header, start a new activity for individual display mode.
				if (objects.get(position).isSectionHeader() == false) {
					// Each non-header row opens the subcategory screen. The area values are
					// forwarded so that screen can apply the same location filter.
					Intent intent = new Intent(DravirexEngineCategoryActivity.this, DravirexEngineSubCategoryActivity.class);
					// put category or poi id
					if(objects.get(position).getSection()==1){
						intent.putExtra("categoryID", objects.get(position).getId());
					}
					else{
						intent.putExtra("poiID", objects.get(position).getId());
					}
					// Put Global DravirexApp Values
					intent.putExtra("selectedWholeTyrol", selectedWholeTyrol);
					intent.putExtra("aroundMe", aroundMe);
					intent.putExtra("selectedRegionID", selectedRegionID);
					intent.putExtra("selectedSubRegionID", selectedSubRegionID);
					intent.putExtra("categoryName", objects.get(position).getTitle());
					
					// Request code 1 is what onActivityResult checks for before forwarding a
					// result.
					DravirexEngineCategoryActivity.this.startActivityForResult(intent, 1);
				}
				else { // section header: only the "all" entry is selectable
					// Among header-flagged rows, only the "All" entry (select-all flag and section
					// 0) reacts. It returns "click"="all_cats" to the caller. The plain "Tours"
					// and "POIs" headers ignore taps.
					if (objects.get(position).isSelectAll() && objects.get(position).getSection()==0){
						Bundle b = new Bundle();
						b.putString("click", "all_cats");
						Intent i = new Intent();
						i.putExtras(b); 
						setResult(RESULT_OK, i);

						DravirexEngineCategoryActivity.this.finish();
					}
				}
        } 
		});
		
		// Get categories from Database
		try {
			getCategoriesFromDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		categoryListAdapter = new CategoryListAdapter(getApplicationContext(),
				android.R.layout.simple_list_item_1, objects);
		
		categoryListView.setAdapter(categoryListAdapter);
		
		// Set the Contentview 
		setContentView(mainlayout);
	}
	
	/*
	 * Get all categories from database
	 */
	private void getCategoriesFromDatabase() throws Exception {
		// Define Query String
		String categorySQLPartTours = "";
		String categorySQLPartPois = "";
		
		// SQL Part for Tours ********************************************
		String categorySQLPartTours_select = "SELECT DISTINCT SC.ID,SCL.TITLE,SC.ICON_TEXT ";
		String categorySQLPartTours_from = "FROM DRAVIREX_TOURS ST ";
		String categorySQLPartTours_joins = "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON ST.TOUR_SUBCATEGORY_ID = SCS.SUBCATEGORY_ID JOIN DRAVIREX_CATEGORY SC ON SC.ID=SCS.CATEGORY_ID " +
		"JOIN DRAVIREX_CATEGORY_TRANSLATION SCL ON SC.ID=SCL.ID ";
		
		String categorySQLPartTours_where_selectLocations, categorySQLPartTours_where_selectLang;
		String categorySQLPartTours_where_orderBy = "ORDER BY SC.SORT ";
		
		// The modes are tested in a fixed order: whole area, then region, then subregion, then
		// around me; the first one that holds wins. The number of "?" placeholders must equal the
		// bind values added later: 1 for whole area, 2 for region or subregion, 5 for around me.
		if(selectedWholeTyrol){
			categorySQLPartTours_where_selectLang = "WHERE SCL.LANG =? ";
			categorySQLPartTours_where_selectLocations = "";
		}		
		else if(selectedRegionID.trim().length()!=0){
			// The region mode adds a join that maps each tour's subregion to its parent region, so
			// tours can be filtered by REGION_ID.
			categorySQLPartTours_joins = categorySQLPartTours_joins + "JOIN DRAVIREX_REGION_SUBREGION SRS ON SRS.SUBREGION_ID = ST.SUBREGION_ID ";
			categorySQLPartTours_where_selectLang = "WHERE SCL.LANG =? ";
			categorySQLPartTours_where_selectLocations = "AND SRS.REGION_ID = ? ";
		}
		else if(selectedSubRegionID.trim().length()!=0){
			categorySQLPartTours_where_selectLang = "WHERE SCL.LANG =? ";
			categorySQLPartTours_where_selectLocations = "AND ST.SUBREGION_ID = ? ";		
		}
		else if(aroundMe){
			// Around me switches the FROM to the R-tree table. It prepends a join back to
			// DRAVIREX_TOURS as ST, so the existing joins that refer to ST keep working.
			categorySQLPartTours_from = "FROM DRAVIREX_RTREE_TOURS SRTREE ";
			categorySQLPartTours_joins = "JOIN DRAVIREX_TOURS ST ON SRTREE.ID = ST.ID " + categorySQLPartTours_joins;
			categorySQLPartTours_where_selectLang = "WHERE SCL.LANG =? ";
			// The four comparisons keep entries whose R-tree box overlaps the search box: min
			// below the box's upper edge and max above its lower edge, on both axes.
			categorySQLPartTours_where_selectLocations = "AND SRTREE.minY <= ? AND SRTREE.maxY >= ? AND SRTREE.minX <= ? AND SRTREE.maxX >= ? ";
		}
		else{
			// nothing selected: the query stays empty
			categorySQLPartTours_where_selectLang = null;
			categorySQLPartTours_where_selectLocations = "";				
		}
		if(categorySQLPartTours_where_selectLang != null)
			categorySQLPartTours = categorySQLPartTours_select+categorySQLPartTours_from+categorySQLPartTours_joins+categorySQLPartTours_where_selectLang+categorySQLPartTours_where_selectLocations+categorySQLPartTours_where_orderBy;
		Log.v("CategoryActivity", "categorySQLString for tours "+categorySQLPartTours);
		
		// SQL Part for POIs
		String categorySQLPartPois_select = "SELECT DISTINCT SC.ID,SCL.TITLE,SC.ICON_TEXT ";
		String categorySQLPartPois_from = "FROM DRAVIREX_POIS SP ";
		String categorySQLPartPois_joins = "JOIN  DRAVIREX_POI_SUBCATEGORY SPS ON SPS.POI_ID = SP.ID JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SPS. SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
				"JOIN DRAVIREX_CATEGORY SC ON SC.ID=SCS.CATEGORY_ID " +
				"JOIN DRAVIREX_CATEGORY_TRANSLATION SCL ON SC.ID=SCL.ID ";
		
		String categorySQLPartPois_where_selectLocations, categorySQLPartPois_where_selectLang, categorySQLPartPois_where_only_primary;
		String categorySQLPartPois_where_orderBy = "ORDER BY SC.SORT ";
		
		// only primary sub categories
		categorySQLPartPois_where_only_primary = "AND SPS.PRIMARY_SUB_CATEGORY = 1 ";
		
		
		if(selectedWholeTyrol){
			categorySQLPartPois_where_selectLang = "WHERE SCL.LANG =? ";
			categorySQLPartPois_where_selectLocations = "";
		}
		else if(selectedRegionID.trim().length()!=0){
			categorySQLPartPois_where_selectLocations = "AND SRS.REGION_ID = ? ";
			categorySQLPartPois_joins = categorySQLPartPois_joins + "JOIN DRAVIREX_REGION_SUBREGION SRS ON SRS.SUBREGION_ID = SP.SUBREGION_ID ";
			categorySQLPartPois_where_selectLang = "WHERE SCL.LANG =? ";
		}
		else if(selectedSubRegionID.trim().length()!=0){
			categorySQLPartPois_where_selectLang = "WHERE SCL.LANG =? ";
			categorySQLPartPois_where_selectLocations = "AND SP.SUBREGION_ID = ? ";
		}
		else if(aroundMe){
			categorySQLPartPois_from = "FROM DRAVIREX_RTREE_POIS SRTREE ";
			categorySQLPartPois_joins = "JOIN DRAVIREX_POIS SP ON SRTREE.ID = SP.ID " + categorySQLPartPois_joins;
			categorySQLPartPois_where_selectLang = "WHERE SCL.LANG =? ";
			categorySQLPartPois_where_selectLocations = "AND SRTREE.minY <= ? AND SRTREE.maxY >= ? AND SRTREE.minX <= ? AND SRTREE.maxX >= ? ";
		}
		else{
			// nothing selected: the query stays empty
			categorySQLPartPois_where_selectLang = null;
			categorySQLPartPois_where_selectLocations = "";
		}
		if(categorySQLPartPois_where_selectLang != null)
			categorySQLPartPois = categorySQLPartPois_select+categorySQLPartPois_from+categorySQLPartPois_joins+categorySQLPartPois_where_selectLang+categorySQLPartPois_where_only_primary+categorySQLPartPois_where_selectLocations+categorySQLPartPois_where_orderBy;
		Log.v("CategoryActivity", "categorySQLString for POIS "+categorySQLPartPois);
		
		// add "all" category entry if it's not wholeTyrol
		if(selectedWholeTyrol == false){
			// The "All" entry is flagged as both a header and select-all, and is placed in section
			// 0. The click listener uses that combination to tell it apart from the real headers.
			// It is not added in whole-area mode.
			DravirexEngineCategory e = new DravirexEngineCategory(getString(R.string.all), true, true);
			e.setSection(0);
			objects.add(e);
		}
		
		// add section header "Tours"
		DravirexEngineCategory c = new DravirexEngineCategory(getString(R.string.tours),true);
		// The header is added before its query runs, so the "no rows" case below can drop it by
		// removing the last element.
		objects.add(c);
		
		// add categories for tours
		// Define values
		List<Object> localPartBindValues = new ArrayList<Object>();
		// The first bind value always fills the SCL.LANG placeholder. The location values follow
		// it in the same order as their placeholders.
		localPartBindValues.add(DravirexEngineCoreUtils.getSupportedLanguages());
		
		/*
		 * Here we are using the RTree Index for Pois and Tours 
		 */
		if(aroundMe){
			
			Location location = DravirexEngineGPSModule.getInstance(this).getLastKnownLocation();
			if(location!=null){
				double lat = location.getLatitude();
				double lon = location.getLongitude(); 
				
				Log.v("CategoryActivity", "lat "+location.getLatitude()+" long "+location.getLongitude());
				double around_me_radius = DravirexEngineCommon.getAroundMeRadius(this);
				Log.v("CategoryActivity", "around_me_radius "+around_me_radius);
				// halfDiagLen is the centre-to-corner distance of a square with side
				// around_me_radius: sqrt(r² + r²) / 2 = r·√2/2. For r = 10 this is sqrt(200)/2 ≈
				// 7.07. Moving that far on bearings 315 and 135 gives the north-west and
				// south-east corners of a box about r wide.
				double halfDiagLen = Math.sqrt((Math.pow(around_me_radius, 2) + Math.pow(around_me_radius, 2)))/2 ;
				
				double[] topleft = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(lat, lon, 315.0, halfDiagLen);
				double[] bottomright = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(lat, lon, 135.0, halfDiagLen);
				// The bind order topleft[0], bottomright[0], bottomright[1], topleft[1] fills
				// minY, maxY, minX and maxX in that order. Y is therefore taken from index 0 of
				// each corner and X from index 1.
				localPartBindValues.add(topleft[0]);
				localPartBindValues.add(bottomright[0]);
				localPartBindValues.add(bottomright[1]);
				localPartBindValues.add(topleft[1]);
			}			
		}
		else if(!selectedWholeTyrol && selectedRegionID.trim().length()!=0)
			 localPartBindValues.add(selectedRegionID);
		else if(!selectedWholeTyrol && selectedSubRegionID.trim().length()!=0)
			 localPartBindValues.add(selectedSubRegionID);
	
	
		//query the db for the entries
		Cursor cursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(categorySQLPartTours, localPartBindValues.toArray(new Object[localPartBindValues.size()]));
		
		
		boolean toursFound = false;
		// Each row holds id, title and icon text. Section 1 tags these as tour categories, which
		// the click listener turns into a "categoryID" extra.
		while (cursor.moveToNext()) {
			// Set categorie values
			DravirexEngineCategory category = new DravirexEngineCategory(false);
			category.setId(cursor.getString(0));
			category.setTitle(cursor.getString(1));
			category.setIconText(cursor.getString(2));
			category.setSection(1);
			
			Log.v("CategoryActivity","adding category: "+category.getTitle());
			
			objects.add(category);
			toursFound = true;
		}
		// The cursor is closed before the variable is reused for the POI query.
		cursor.close();
		
		// remove tour header if no tour category is found (cause there are no matching tours for current position)
		if(toursFound == false)
		{
			// The Tours header is the last element only when no tour row was added, so this
			// removes exactly that header.
			objects.remove(objects.size()-1);
		}
		
		// add section header "pois"
		DravirexEngineCategory p = new DravirexEngineCategory(getString(R.string.pois),true);
		objects.add(p);
		
		// clear default list entried etc.
		localPartBindValues.clear();
		// add categories for pois
		localPartBindValues.add(0,DravirexEngineCoreUtils.getSupportedLanguages());
		// Define values
		if(aroundMe){
			// The bind list was cleared and rebuilt for POIs with explicit indexes 0 to 4. It
			// follows the same layout as the tour query: language first, then the location values.
			Location location = DravirexEngineGPSModule.getInstance(this).getLastKnownLocation();
			if(location!=null){
				double lat = location.getLatitude();
				double lon = location.getLongitude(); 
				
				Log.v("CategoryActivity", "lat "+location.getLatitude()+" long "+location.getLongitude());
				double around_me_radius = DravirexEngineCommon.getAroundMeRadius(this);
				Log.v("CategoryActivity", "around_me_radius "+around_me_radius);
				double halfDiagLen = Math.sqrt((Math.pow(around_me_radius, 2) + Math.pow(around_me_radius, 2)))/2 ;
				
				double[] topleft = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(lat, lon, 315.0, halfDiagLen);
				double[] bottomright = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(lat, lon, 135.0, halfDiagLen);
		
				Log.v("CategoryActivity", "topleft "+topleft[0]+"  "+topleft[1]+" bottomright "+bottomright[0]+"  "+bottomright[1]);
				localPartBindValues.add(1,topleft[0]);
				localPartBindValues.add(2,bottomright[0]);
				localPartBindValues.add(3,bottomright[1]);
				localPartBindValues.add(4,topleft[1]);
			}
		}
		else if(!selectedWholeTyrol && selectedRegionID.trim().length()!=0){
			localPartBindValues.add(1, selectedRegionID);
		}
		else if(!selectedWholeTyrol && selectedSubRegionID.trim().length()!=0){
			localPartBindValues.add(1, selectedSubRegionID);
		}
	
			
		// If no mode matched, categorySQLPartPois is the empty string at this point.
		cursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(categorySQLPartPois, localPartBindValues.toArray(new Object[localPartBindValues.size()]));
		
		boolean poisFound = false;
		while (cursor.moveToNext()) {
			// Set categorie values
			DravirexEngineCategory category = new DravirexEngineCategory(true);
			category.setId(cursor.getString(0));
			category.setTitle(cursor.getString(1));
			category.setIconText(cursor.getString(2));
			// Section 2 tags POI categories, which the click listener sends as "poiID".
			category.setSection(2);
			
			Log.v("CategoryActivity","poi"+category);
			objects.add(category);
			poisFound = true;
		}
		cursor.close();
		// The database is closed only after both cursors are done; this is the last database
		// access in the method.
		DravirexEngineDatabaseConnector.getInstance().closeDB();
		
		// remove poi header if no poi category is found (cause there are no matching pois for current position etc)
		if(poisFound == false)
		{
			// The same trick as for tours: the POIs header is last only when no POI row followed
			// it.
			objects.remove(objects.size()-1);
		}
	}
	
	/**
	 * Check the Global DravirexApp Values and save it in memory
	 */
	private void checkGlobalDravirexAppValues(){
		// Get global Bundle Value
		Bundle b = this.getIntent().getExtras();
		// getExtras() returns null when the activity was started without extras, so this screen
		// must be launched with them. A missing boolean key reads as false, and a missing string
		// key reads as null.
		selectedWholeTyrol = b.getBoolean("selectedWholeTyrol");
		aroundMe = b.getBoolean("aroundMe");
		selectedRegionID = b.getString("selectedRegionID");
		selectedSubRegionID = b.getString("selectedSubRegionID");
		Log.v("CategoryActivity", "_selectedWholeTyrol '"+selectedWholeTyrol+"' _aroundMe '"+aroundMe+"' _selectedRegionID '"+selectedRegionID+"'  _selectedSubRegionID '"+selectedSubRegionID+"'");
	}
	
	/*
	 * Custom Array Adapter for category view in list mode.
	 */
	private class CategoryListAdapter extends ArrayAdapter<DravirexEngineCategory> {
		
		/**
		 * This holds the same list instance the activity fills, so getCount and the row lookups
		 * always match the click listener's positions.
		 */
		private ArrayList<DravirexEngineCategory> objects;

		@Override
		public int getCount() {
			return objects.size();
		}

		public CategoryListAdapter(Context context, int textViewResourceId,
				ArrayList<DravirexEngineCategory> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;
		}

		/**
		 * Type 0 is any header, including "All", and type 1 is a category row. With
		 * getViewTypeCount returning 2, the ListView hands getView a recycled row only of the same
		 * type.
		 */
		@Override
		public int getItemViewType( int position ) {
			if ( objects.get( position ).isSectionHeader() )
				return 0;
			else
				return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row starts as a white LinearLayout with 7dp vertical padding. Headers then
			// override the padding to 5dp before their content is built.
			View view = null;
			
			// Check the type of row to display
			if (convertView == null) {
				Log.v("CategoryActivity", "Create View");
				
				LinearLayout result = new LinearLayout(getApplicationContext());
				result.setTag("cell_tag_" + position);
				int paddingLeft = DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10);
				int paddingTop = DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 7);
				int paddingRight = DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5);
				int paddingBottom = DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 7);
				result.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				result.setBackgroundColor(Color.WHITE);
				
				// If Category Element
				if (objects.get(position).isSectionHeader() == false) {
					createListItem(position, result);				
				} else {// Section Header
					paddingLeft = DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10);
					paddingTop = DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5);
					paddingRight = DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5);
					paddingBottom = DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5);
					result.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					
					createHeader(position, result, objects.get(position).isSelectAll());
				}
				view = result;
			} else {
				// A recycled row is updated in place when it still holds the expected child views.
				// Otherwise it is rebuilt by createListItem or createHeader, both of which clear
				// it first.
				LinearLayout result = (LinearLayout) convertView;
				// If Category Element
				if (objects.get(position).isSectionHeader() == false) {
					TextView title = (TextView) result.findViewById(1);
					TextView icontext = (TextView) result.findViewById(0);
					if (title != null) {
						title.setText(objects.get(position).getTitle());
						icontext.setText(objects.get(position).getIconText());				
					} else // Change the view List
						createListItem(position, result);
				} else {// Section Header
					// 999 is the id createHeader gives the header's title, so this lookup finds it
					// in a recycled header row.
					TextView header = (TextView) result.findViewById(999);
					if (header != null)
						header.setText(objects.get(position).getTitle());
					else // Change the view List
						createHeader(position, result, objects.get(position).isSelectAll());
				}
				view = result;
			}
			return view;
		}
		
		/**
		 * Create the Category View Item for the ListView
		 * 
		 * @param position
		 *          Index of the Array Object
		 * @param result
		 *          Result View
		 */
		private void createListItem(int position, LinearLayout result) {
			// Clearing first lets a recycled layout be rebuilt without stacking old children under
			// the new ones.
			result.removeAllViews();
			
			// set colors
	        StateListDrawable stateListDrawable = new StateListDrawable();
	        // The color is the standard color while selected or pressed, and white when idle.
	        // StateListDrawable uses the first state set that matches, so the idle entry must come
	        // last.
	        stateListDrawable.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR));
	        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR));
	        stateListDrawable.addState(new int[]{ -android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed }, new ColorDrawable(Color.WHITE));
	        
	        result.setBackgroundDrawable(stateListDrawable);
			
	        //Create Icon Container
	        RelativeLayout icon_container = new RelativeLayout(getApplicationContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			icon_container.setLayoutParams(lp);
			
			//Create Icon
			TextView icon = new TextView(getApplicationContext());
			int paddingLeft = DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5);
			int paddingTop = DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5);
			int paddingRight = DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5);
			int paddingBottom = DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5);
			icon.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			icon.setId(0);
			// The icon is a 50dp square whose text is the row's icon text, drawn in the symbol
			// font at 30dp. So the glyph itself serves as the picture.
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams((int)DravirexEngineCoreUtils.dpToPixelConverter(getContext(), 50), (int)DravirexEngineCoreUtils.dpToPixelConverter(getContext(), 50));
			icon.setLayoutParams(lparams);
			icon.setTypeface(DravirexEngineTypefaces.get(getApplicationContext(), DravirexEngineCommon.POI_SYMBOL_FONT));
			icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
			icon.setTextColor(Color.WHITE);
			icon.setBackgroundColor(Color.BLACK);
			icon.setText(objects.get(position).getIconText());
			icon.setLines(1);
			icon.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			icon.setIncludeFontPadding(false);
			
			// This drawable resource replaces the black background color set a few lines above.
			icon.setBackgroundResource(R.drawable.filled_shape);
			
			// Add Icon to container
			icon_container.addView(icon);
			// Add Icon Container to Result Container
			result.addView(icon_container);
			
			//Create Title
			TextView title = new TextView(getApplicationContext());
			title.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10), 0, 0, 0);
			title.setId(2);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			title.setLayoutParams(lp2);
			title.setTypeface(DravirexEngineTypefaces.get(getApplicationContext(), DravirexEngineCommon.SANS_OT_BOLD));
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			title.setTextColor(Color.BLACK);
			title.setGravity(Gravity.CENTER_VERTICAL);
			title.setText(objects.get(position).getTitle());
			// Long titles wrap to at most two lines and end with an ellipsis.
			title.setMaxLines(2);
			title.setEllipsize(TextUtils.TruncateAt.END);
			
			// Add Title to Result Container
			result.addView(title);
		}

		/**
		 * Function to set a category header
		 * 
		 * @param position
		 *          Index of the section header in Array
		 * @param result
		 *          Result View
		 */
		private void createHeader(int position, LinearLayout result, boolean selectAll) {
			result.removeAllViews();
			
			// Plain headers get the solid header color with white, shadowed text. The "All" entry
			// instead gets the same pressable background as category rows, with black text and no
			// shadow.
			if(selectAll == false){
				result.setBackgroundColor(DravirexEngineCommon.DRAVIREX_HEADER_COLOR);
			}
			else{
				// set colors
		        StateListDrawable stateListDrawable = new StateListDrawable();
		        stateListDrawable.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR));
		        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR));
		        stateListDrawable.addState(new int[]{ -android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed }, new ColorDrawable(Color.WHITE));
		        
		        result.setBackgroundDrawable(stateListDrawable);
			}
			
			TextView title = new TextView(getApplicationContext());
			title.setId(999);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			title.setLayoutParams(lp);
			title.setTypeface(DravirexEngineTypefaces.get(getApplicationContext(), DravirexEngineCommon.SANS_OT_BOLD));
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			title.setShadowLayer(3, 0, 1, Color.BLACK);
			title.setLines(1);
			if(selectAll == false){
				title.setTextColor(Color.WHITE);
			}
			else{
				title.setTextColor(Color.BLACK);
				title.setShadowLayer(0, 0, 0, Color.BLACK);
				title.setTypeface(DravirexEngineTypefaces.get(getApplicationContext(), DravirexEngineCommon.SANS_OT_BOLD));
			}
			title.setGravity(Gravity.CENTER_VERTICAL);
			title.setText(objects.get(position).getTitle());
			title.setEllipsize(TextUtils.TruncateAt.END);
			
			result.addView(title);
		}
	} 
	
	/**
	 * Closes the screen without setting a result, so the caller receives RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed(){
		
		this.finish();
		
	}
	
	@Override
	public String toString(){
		return "Activity ["+DravirexEngineCategoryActivity.class.getSimpleName()+"]"; 
	}
}
