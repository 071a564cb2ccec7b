/*
 * Shows one region and its subregions as a sectioned list and returns the user's pick to the
 * calling activity. onCreate reads the region id and name from the launching intent and fills the
 * shared objects list through getSubRegionsFromDatabase. It then hands that same list to
 * SubRegionListAdapter, which builds a header row or an item row for each entry according to its
 * section-header flag. Tapping a non-header row puts the chosen ids into a result intent with
 * RESULT_OK and finishes the activity. The up button and the back button finish the activity
 * without setting a result.
 */
package com.dravirex.engine.subregionactivity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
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
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;

import de.torderen.tourguide.R;

import java.util.ArrayList;

/**
 * Class DravirexEngineSubRegionActivity
 * 
 * <p>
 * This class displays the selected region and its subregions on screen in a ListView <br>
 * 
 * {@link SubRegionListAdapter} <br>
 *  
 * </p>
 * 
 * 
 */
public class DravirexEngineSubRegionActivity extends SherlockActivity {

	/**
	 * The list with the displayed subregions
	 */
	private ListView subRegionListView;
	private SubRegionListAdapter subRegionListAdapter;
	/**
	 * Shared by the activity and the adapter, in this order: the "whole region" header at index 0,
	 * at most one region row, the "single area" header, then the subregion rows.
	 */
	private ArrayList<DravirexEngineSubRegion> objects = new ArrayList<DravirexEngineSubRegion>();
	
	/**
	 * Taken from the intent and replaced by "" when missing, so every bind argument passed to the
	 * queries is non-null.
	 */
	private String selectedRegionID;

	/**
	 * The action bar's up button only finishes; because no result is set, the caller receives the
	 * default RESULT_CANCELED.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(DravirexEngineCommon.displayLogoActionbar);
		
		// Both intent extras must be set by the caller; only the id has a fallback.
		selectedRegionID = getIntent().getStringExtra("regionID");
			
		if (selectedRegionID == null) {
			selectedRegionID = "";
		}
		
		String selectedRegionName = getIntent().getStringExtra("regionName");
		
		this.getSupportActionBar().setTitle(selectedRegionName);
		
		// Load the layout structure
		LinearLayout layoutStructure = (LinearLayout) View.inflate(this, R.layout.subregion_layout, null);
		
		// The list that displays the region and its subregions
		subRegionListView = (ListView) layoutStructure.findViewById(R.id.subregionList);
		
			// A failed query is only printed. The list keeps whatever was added before the failure
			// (for example just the first header), and the screen is still built from it.
			try {
				getSubRegionsFromDatabase();
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		// The adapter receives this same ArrayList object, so list positions and click positions
		// refer to identical entries.
		subRegionListAdapter = new SubRegionListAdapter(getApplicationContext(),
				android.R.layout.simple_list_item_1, objects);
		subRegionListView.setAdapter(subRegionListAdapter);

		subRegionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,	int position, long rowId) {
				
				// Header rows ignore taps and keep the activity open.
				if(!objects.get(position).isSectionHeader())
				{
					Intent intent = new Intent();
					
					// For sectionID == 0 == regions
					if(objects.get(position).getSection() == 0)
					{
						// For the region row (section 0), only the region id is returned, which
						// means the whole region was chosen.
						intent.putExtra("regionID", objects.get(position).getId());
					}
					// For sectionID == 1 == subregions
					else
					{
						// For a subregion row, the parent region id is returned as well. For
						// example, tapping position 3 sends regionID = selectedRegionID plus that
						// row's subRegionID.
						intent.putExtra("regionID", selectedRegionID);
						intent.putExtra("subRegionID", objects.get(position).getId());
					}
					
					// Tells the caller which kind of selection produced this result.
					intent.putExtra("click", "selectSubregion");
					setResult(RESULT_OK, intent);
					finish();
				}

			}
		});

		// Hand the root View to Sherlock
		setContentView(layoutStructure);

	}

	// Handles the behaviour of the back button
	@Override
	public void onBackPressed()
	{
		// Back finishes without a result, just like the up button.
		finish();
	}
	
	@Override
	public String toString() {

		return "Activity [" + DravirexEngineSubRegionActivity.class.getSimpleName() + "]";
	}
	
	/**
	 * Appends entries to objects in a fixed order: a header, the region row, a second header, then
	 * the subregion rows. The section value written on each row drives the click handler.
	 */
	private void getSubRegionsFromDatabase()throws Exception
	{
		DravirexEngineSubRegion regionWhole = new DravirexEngineSubRegion(getString(R.string.select_whole_region), true);
		// Flagged as a header, so it is drawn with header styling and cannot be clicked.
		objects.add(regionWhole);
		// Get Regions from SQLite
		String regionSQLString = "SELECT DISTINCT SR.ID,SRT.TITLE FROM DRAVIREX_TOURS ST "
				+ "JOIN DRAVIREX_REGION_SUBREGION SRR ON ST.SUBREGION_ID = SRR.SUBREGION_ID "
				+ "JOIN DRAVIREX_REGION SR ON SR.ID = SRR.REGION_ID "
				+ "JOIN DRAVIREX_REGION_TRANSLATION SRT ON SR.ID= SRT.ID "
				+ "WHERE SRT.LANG=? AND SR.ID=? "
				+ "UNION "
				+ "SELECT DISTINCT SR.ID,SRT.TITLE FROM DRAVIREX_POIS SPOIS "
				+ "JOIN DRAVIREX_REGION_SUBREGION SRR ON SPOIS.SUBREGION_ID = SRR.SUBREGION_ID "
				+ "JOIN DRAVIREX_REGION SR ON SR.ID = SRR.REGION_ID "
				+ "JOIN DRAVIREX_REGION_TRANSLATION SRT ON SR.ID= SRT.ID "
				+ "WHERE SRT.LANG=? AND SR.ID=? "
				+ "ORDER BY SRT.TITLE LIMIT 1";
		
		// The logged text holds only the SQL with its placeholders, not the bound values.
		Log.v("EngineSubRegionActivity", "regionSQLString " + regionSQLString);
		
		// One language code is used for every title lookup in both queries.
		String lang = DravirexEngineCoreUtils.getSupportedLanguages();
		
			// The four arguments fill the placeholders in order: language and region id for the
			// tours half, then language and region id for the points-of-interest half. The region
			// is found only if at least one tour or point of interest lies in one of its
			// subregions. UNION merges the two halves, and ORDER BY ... LIMIT 1 applies to the
			// merged result, so at most one region row is returned.
			Cursor cursor= DravirexEngineDatabaseConnector
					.getInstance().executeRawQuery(regionSQLString,
							new String[] {lang, selectedRegionID, lang, selectedRegionID });
		
		
		DravirexEngineSubRegion region = null;
		while (cursor.moveToNext())
		{
			region = new DravirexEngineSubRegion();
			region.setId(cursor.getString(0));
			region.setTitle(cursor.getString(1));
			// Section 0 marks this row as the region itself for the click handler.
			region.setSection(0);
			objects.add(region);
		}
		// Closed before the variable is reused for the second query.
		cursor.close();
		
		DravirexEngineSubRegion singleAreaTitle = new DravirexEngineSubRegion(getString(R.string.selecte_single_area), true);
		objects.add(singleAreaTitle);
		// Get Subregions from SQLite
		String subRegionSQLString = "SELECT DISTINCT SS.ID,SST.TITLE FROM DRAVIREX_TOURS ST "
				+ "JOIN DRAVIREX_REGION_SUBREGION SRR ON ST.SUBREGION_ID = SRR.SUBREGION_ID "
				+ "JOIN DRAVIREX_REGION SR ON SR.ID = SRR.REGION_ID "
				+ "JOIN DRAVIREX_SUBREGION SS ON SS.ID= SRR.SUBREGION_ID "
				+ "JOIN DRAVIREX_SUBREGION_TRANSLATION SST ON SS.ID= SST.ID "
				+ "WHERE SST.LANG=? AND SR.ID=? "
				+ "UNION "
				+ "SELECT DISTINCT SS.ID,SST.TITLE FROM DRAVIREX_POIS SPOIS "
				+ "JOIN DRAVIREX_REGION_SUBREGION SRR ON SPOIS.SUBREGION_ID = SRR.SUBREGION_ID "
				+ "JOIN DRAVIREX_REGION SR ON SR.ID = SRR.REGION_ID "
				+ "JOIN DRAVIREX_SUBREGION SS ON SS.ID= SRR.SUBREGION_ID "
				+ "JOIN DRAVIREX_SUBREGION_TRANSLATION SST ON SS.ID= SST.ID "
				+ "WHERE SST.LANG=? AND SR.ID=? "
				+ "ORDER BY SST.TITLE";
		
		Log.v("EngineSubRegionActivity", "subRegionSQLString " + subRegionSQLString);
		
		// Returns each subregion of the selected region that has a tour or a point of interest, in
		// the requested language. UNION drops a subregion that appears in both halves, and the
		// rows are sorted by translated title.
		cursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(subRegionSQLString, new String[] {lang, selectedRegionID, lang, selectedRegionID});

				
		DravirexEngineSubRegion subRegion = null;
		while (cursor.moveToNext())
		{
			subRegion = new DravirexEngineSubRegion();
			subRegion.setId(cursor.getString(0));
			subRegion.setTitle(cursor.getString(1));
			// Section 1 makes a click send both the region id and the subregion id.
			subRegion.setSection(1);
			objects.add(subRegion);
		}
		cursor.close();
		
		// Called only after both cursors are read and closed.
		DravirexEngineDatabaseConnector.getInstance().closeDB();
		
		// Index 1 holds the region row when the region query returned one. Otherwise it holds the
		// "single area" header, and that header's text goes into the tracked path.
		String regionName = objects.get(1).getTitle();
		
		// Records a screen view whose path carries the region title as a query parameter.
		DravirexEngineGoogleAnalyticsManager.getInstance().trackView(this, "/where_what/subregion?region="+regionName, null);
		
	}
	
	/**
	 * The Class SubRegionListAdapter
	 * 
	 * <p>
	 * Used to configure the ListView of the activity
	 * </p>
	 * 
	 */
	private class SubRegionListAdapter extends ArrayAdapter<DravirexEngineSubRegion> {

			/**
			 * The same list as the activity's. The superclass is constructed without items, so its
			 * own item storage stays empty and count and content come from this reference.
			 */
			private ArrayList<DravirexEngineSubRegion> objects;

			public SubRegionListAdapter(Context context, int textViewResourceId,
					ArrayList<DravirexEngineSubRegion> objects) {
				super(context, textViewResourceId);
				this.objects = objects;
			}
			
			/**
			 * Overridden because the superclass holds no items and would otherwise report zero
			 * rows.
			 */
			@Override
			public int getCount()
			{
				return objects.size();
			}

			// TODO: implement viewHolder (ViewHolder vh = (ViewHolder) convertView.getTag();) procedure
			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {

				// The container for the other Views
				LinearLayout cell = null;

				// If the cell is newly created
				if (convertView == null)
				{
					
					// Reached only when the ListView has no recycled row to offer.
					Log.v("EngineSubRegionActivity", "Create view");

					cell = new LinearLayout(
							DravirexEngineSubRegionActivity.this
									.getApplicationContext());
					
					cell.setTag("cell_tag_" + position);
					// Item rows get 10dp padding on the left, top and bottom and 5dp on the right.
					// Headers replace this below with a smaller top and bottom.
					cell.setPadding(
							DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10),
							DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10),
							DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
							DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10));
					cell.setBackgroundColor(Color.WHITE);
					
					// Configure the next cell depending on the type
					if ( !objects.get(position).isSectionHeader() )
						createListItem(position, cell);
					else
					{
						cell.setPadding(
								DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10),
								DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
								DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
								DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5));
								
						createHeader(position, cell);
					}
				}
				// If the cell is being reused
				else
				{
					// A recycled row can come from either kind. The text view id (1 for items, 999
					// for headers) tells which kind it is: a matching row only gets new text, and
					// any other row is rebuilt.
					cell = (LinearLayout) convertView;

					// Find the Views inside the cell and replace the content
					if ( !objects.get(position).isSectionHeader() )
					{
						TextView pt;
						
						if ((pt = (TextView) cell.findViewById(1)) != null )
							pt.setText(objects.get(position).getTitle());
						else
							createListItem(position, cell);
					}
					else
					{
						TextView ct;
						
						if ((ct = (TextView) cell.findViewById(999)) != null)
							ct.setText(objects.get(position).getTitle());
						else
							createHeader(position, cell);
					}
				}

				return cell;
			}

			// Creates a layout that contains a simple TextView
			private void createListItem(final int position, LinearLayout cell)
			{
				// Counts the insertion index; only one child is ever added, at index 0.
				int i = 0;
				
				// Clears the row first, so a recycled header never keeps its text next to the item
				// text.
				cell.removeAllViews();
				
				// Setting up the ListSelector (can be used for newly created cells)
				final StateListDrawable selector = new StateListDrawable();

				// Selected or pressed rows show the standard color; a row that is neither
				// selected, focused nor pressed shows white.
				selector.addState(new int[] { android.R.attr.state_selected },
						new ColorDrawable(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR));
				selector.addState(new int[] { android.R.attr.state_pressed },
						new ColorDrawable(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR));
				selector.addState(new int[] {
						-android.R.attr.state_selected,
						-android.R.attr.state_focused,
						-android.R.attr.state_pressed }, new ColorDrawable(
						Color.WHITE));

				cell.setBackgroundDrawable(selector);
				
				TextView poiTitle = new TextView(
						DravirexEngineSubRegionActivity.this
								.getApplicationContext());
				// The id that getView looks for to recognise a recycled item row.
				poiTitle.setId(1);
				poiTitle.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
				poiTitle.setTypeface(DravirexEngineTypefaces.get(
						DravirexEngineSubRegionActivity.this
								.getApplicationContext(),
								DravirexEngineCommon.SANS_OT_BOLD));
				poiTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
				poiTitle.setTextColor(Color.BLACK);
				poiTitle.setGravity(Gravity.CENTER_VERTICAL);
				poiTitle.setText(objects.get(position).getTitle());
				// Long titles stay on a single line and end in an ellipsis.
				poiTitle.setLines(1);
				poiTitle.setEllipsize(TextUtils.TruncateAt.END);

				cell.addView(poiTitle, i++);
			}
			
			// Creates a layout that contains a simple TextView
			private void createHeader(final int position, final LinearLayout cell)
			{
				int i = 0;

				cell.removeAllViews();
				
				// Gives header rows at least 20dp of height even when their text is short.
				cell.setMinimumHeight(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 20));
				cell.setBackgroundColor(DravirexEngineCommon.DRAVIREX_HEADER_COLOR);

				TextView poiTitle = new TextView(
						DravirexEngineSubRegionActivity.this
								.getApplicationContext());
				// The id that getView looks for to recognise a recycled header row.
				poiTitle.setId(999);
				poiTitle.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
				poiTitle.setTypeface(DravirexEngineTypefaces.get(
						DravirexEngineSubRegionActivity.this
								.getApplicationContext(),
								DravirexEngineCommon.SANS_OT_BOLD));
				poiTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f);
				poiTitle.setTextColor(Color.WHITE);
				poiTitle.setGravity(Gravity.CENTER_VERTICAL);
				poiTitle.setText(objects.get(position).getTitle());
				poiTitle.setLines(1);
				// A black shadow with radius 3, no horizontal offset and 1 pixel of downward
				// offset.
				poiTitle.setShadowLayer(3, 0, 1, Color.BLACK);
				poiTitle.setEllipsize(TextUtils.TruncateAt.END);

				cell.addView(poiTitle, i++);
			}

		}

}
