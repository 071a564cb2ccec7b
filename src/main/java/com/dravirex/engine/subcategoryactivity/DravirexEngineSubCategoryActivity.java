/*
 * Lists the subcategories available for the current province and language, optionally narrowed to
 * the category and subcategory ids passed in the Intent, and opens the region screen for the
 * tapped entry. onCreate reads the extras, wires the click handler and fills the shared objects
 * list from the database, and only then attaches the adapter. The list starts with an "all" entry
 * (section 0) and a header row, followed by one section-1 row per query result. With zero results
 * the activity shows a toast and finishes. With exactly one result it forwards straight to the
 * region screen as if "all" were tapped.
 */
package com.dravirex.engine.subcategoryactivity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.regionactivity.DravirexEngineRegionActivity;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;

import de.torderen.tourguide.R;

import java.util.ArrayList;

/**
 * Activity to show subcategories for categories.
 * 
 * 
 */
public class DravirexEngineSubCategoryActivity extends SherlockActivity {
	private ListView subCategoryListView;
	/**
	 * The adapter holds this same list. Position 0 is the "all" entry, position 1 is the header,
	 * and database rows start at position 2.
	 */
	private ArrayList<DravirexEngineSubCategory> objects = new ArrayList<DravirexEngineSubCategory>();
	private SubCategoryListAdapter subCategoryListAdapter;
	/**
	 * Filled from the Intent extras. A null array adds no filter on that id list to the query.
	 */
	int[] itemCategory = null;
	int[] itemSubcategory = null;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The action bar's up button closes this screen, as Back does.
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without extras both id arrays stay null and this code does not change the action bar
		// title.
		if (getIntent().getExtras() != null) {
			itemCategory = getIntent().getExtras().getIntArray("itemCategory");
			itemSubcategory = getIntent().getExtras().getIntArray(
					"itemSubcategory");
			String title = getIntent().getExtras().getString("title");
			if (title != null) {
				getSupportActionBar().setTitle(title);
			}
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(
				DravirexEngineCommon.displayLogoActionbar);
		// Inflated without a parent and set as content only at the end, after the list is filled.
		LinearLayout layout = (LinearLayout) View.inflate(this,
				R.layout.subcategory_layout, null);

		subCategoryListView = (ListView) layout.findViewById(R.id.subcategoryList);
		subCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Header rows ignore taps, and other rows branch on their section.
				if (!objects.get(position).isSectionHeader()) {
					// A database row. The region screen gets an empty category list and only this
					// row's id, which came from SC.ID as a string and is parsed back to int.
					if (objects.get(position).getSection() == 1) {
						Intent intent = new Intent(
								DravirexEngineSubCategoryActivity.this,
								DravirexEngineRegionActivity.class);
						intent.putExtra(
								"itemCategory",
								new int[] {});
						intent.putExtra(
								"itemSubcategory",
								new int[] { Integer.parseInt(objects.get(position)
										.getId()) });
						intent.putExtra("title", objects.get(position).getTitle());
						intent.putExtra("prevTitle",
								getSupportActionBar().getTitle());
						// The path is built from the two extras just stored, so a row Bakeries
						// under a screen titled Food gives /home/Food/Bakeries.
						String tracking = "/home/"
								+ intent.getStringExtra("prevTitle") + "/"
								+ intent.getStringExtra("title");
						DravirexEngineGoogleAnalyticsManager
								.getInstance()
								.trackView(
										DravirexEngineSubCategoryActivity.this,
										tracking,
										"DravirexEngineSubCategoryActivitySubcategoryClick");
						// Stored after tracking, so the region screen receives the same path that
						// was just reported.
						intent.putExtra("prevTracking", tracking);
						startActivity(intent);

					} else if (objects.get(position).getSection() == 0) {
						Intent intent = new Intent(
								DravirexEngineSubCategoryActivity.this,
								DravirexEngineRegionActivity.class);
						intent.putExtra("itemCategory", itemCategory);
						intent.putExtra("itemSubcategory", itemSubcategory);
						intent.putExtra("title",
								getSupportActionBar().getTitle());
						intent.putExtra("prevTitle", getSupportActionBar()
								.getTitle());
						String tracking = "/home/"
								+ intent.getStringExtra("prevTitle") + "/"
								+ "all";
						DravirexEngineGoogleAnalyticsManager
								.getInstance()
								.trackView(
										DravirexEngineSubCategoryActivity.this,
										tracking,
										"DravirexEngineSubCategoryActivitySubcategoryClick");
						intent.putExtra("prevTracking", tracking);
						startActivity(intent);
					}
				}
			}
		});

		// get categories from database
		try {
			// A failure is only printed. The adapter is still built over whatever entries were
			// added before it, which may be just the "all" and header rows.
			getCategoriesFromDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// ArrayAdapter wraps the same list object rather than a copy, and the list is already
		// complete at this point.
		subCategoryListAdapter = new SubCategoryListAdapter(
				getApplicationContext(), android.R.layout.simple_list_item_1,
				objects);

		subCategoryListView.setAdapter(subCategoryListAdapter);
		setContentView(layout);
	}

	/**
	 * Builds the query, adds the two fixed rows, then appends one row per result. It must run
	 * after itemCategory and itemSubcategory are read, because they shape the WHERE clause.
	 */
	private void getCategoriesFromDatabase() throws Exception {
		// Column order is ID, TITLE, ICON_TEXT, 1, ICON_COLOR, and the cursor loop reads indexes
		// 0, 1, 2 and 4. The first ? binds the language.
		String sql = "SELECT SC.ID, SCT.TITLE,SC.ICON_TEXT, 1, CAT.ICON_COLOR  FROM DRAVIREX_SUBCATEGORY_TRANSLATION SCT "
				+ "JOIN DRAVIREX_SUBCATEGORY SC ON SC.ID = SCT.ID "
				+ "JOIN DRAVIREX_CATEGORY_SUBCATEGORY CAT_SUBCAT ON CAT_SUBCAT.SUBCATEGORY_ID = SC.ID JOIN DRAVIREX_CATEGORY CAT "
				+ "ON CAT_SUBCAT.CATEGORY_ID = CAT.ID WHERE SCT.LANG = ? ";

		// Appends the ids as a comma list, so {3, 7} gives " AND CAT.ID IN (3,7) ". A null or
		// empty array adds nothing.
		if (itemCategory != null && itemCategory.length > 0) {
			sql += " AND CAT.ID IN (";
			for (int i = 0; i < itemCategory.length; i++) {

				sql += itemCategory[i];
				if (i != itemCategory.length - 1) {
					sql += ",";
				}
			}
			sql += ") ";
		}

		// The same pattern for subcategory ids, matched on SC.ID.
		if (itemSubcategory != null && itemSubcategory.length > 0) {
			sql += " AND SC.ID IN (";
			for (int i = 0; i < itemSubcategory.length; i++) {

				sql += itemSubcategory[i];
				if (i != itemSubcategory.length - 1) {
					sql += ",";
				}
			}
			sql += ") ";
		}

		// Keeps only subcategories that have a tour, or a POI marked as primary subcategory, in
		// some region of the current province. The two PROVINCE_ID placeholders are the second and
		// third bind arguments. This part has no leading space and relies on the trailing space of
		// the part before it.
		sql += "AND SC.ID IN( "
				+ " SELECT TOUR_SUBCATEGORY_ID FROM DRAVIREX_TOURS WHERE ID IN(SELECT TOUR_ID FROM DRAVIREX_TOUR_REGION WHERE REGION_ID IN (SELECT REGION_ID FROM DRAVIREX_PROVINCE_REGION WHERE PROVINCE_ID = ? AND REGION_ID IN (SELECT ID FROM DRAVIREX_REGION))) GROUP BY TOUR_SUBCATEGORY_ID UNION "
				+ " SELECT SUBCATEGORY_ID FROM DRAVIREX_POI_SUBCATEGORY WHERE PRIMARY_SUB_CATEGORY=1 AND POI_ID IN(SELECT POI_ID FROM DRAVIREX_POI_REGION WHERE REGION_ID IN (SELECT REGION_ID FROM DRAVIREX_PROVINCE_REGION WHERE PROVINCE_ID = ? AND REGION_ID IN (SELECT ID FROM DRAVIREX_REGION))) GROUP BY SUBCATEGORY_ID "
				+ " ) ";

		// Sorted by the translated title.
		sql += " ORDER BY TITLE ";

		Log.v("EngineSubCategoryActivity", "sql query for subcats: " + sql);

		// Bound to SCT.LANG, the first placeholder.
		String lang = DravirexEngineCoreUtils.getSupportedLanguages();

		// Added first with id "0" and section 0, so a tap on it takes the branch that does not
		// parse the id. Its icon text is drawn with the symbol font that getView picks for section
		// 0.
		DravirexEngineSubCategory allPseudo = new DravirexEngineSubCategory(false);
		allPseudo.setId("0");
		allPseudo.setTitle(getString(R.string.all));
		allPseudo.setIconText("\uf00c");
		allPseudo.setIconColor("#fed105");
		allPseudo.setSection(0);
		objects.add(allPseudo);

		// Built with the (title, true) constructor, so getItemViewType gives it type 0 and taps on
		// it are ignored.
		DravirexEngineSubCategory headerCategory = new DravirexEngineSubCategory(
				getString(R.string.select_subcategory), true);
		objects.add(headerCategory);

		// Arguments bind in order: the language, then the province id for the tour subquery, then
		// the same id for the POI subquery.
		Cursor cursor = DravirexEngineDatabaseConnector.getInstance()
				.executeRawQuery(
						sql,
						lang,
						DravirexEngineCoreUtils
								.getProvinceId(DravirexEngineSubCategoryActivity.this),
						DravirexEngineCoreUtils
								.getProvinceId(DravirexEngineSubCategoryActivity.this));

		// Counts only database rows, not the two fixed entries.
		int count = 0;
		while (cursor.moveToNext()) {

			DravirexEngineSubCategory data = new DravirexEngineSubCategory(false);
			data.setId(cursor.getString(0));
			data.setTitle(cursor.getString(1));
			data.setIconText(cursor.getString(2));
			data.setIconColor(cursor.getString(4));
			// Section 1 sends taps down the single-subcategory branch and selects the POI symbol
			// font at 45 dip.
			data.setSection(1);
			objects.add(data);
			count++;
		}

		// The cursor is closed before the database connection.
		cursor.close();
		DravirexEngineDatabaseConnector.getInstance().closeDB();

		// No subcategories: String.format fills this screen's title into the message template, and
		// then the activity finishes.
		if (count == 0) {
			String text = String.format(
					getString(R.string.launchtile_theme_empty),
					getSupportActionBar().getTitle());
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
			finish();
		}

		// With a single subcategory the list is skipped. This acts like tapping "all" and passes
		// on the received filters, then finishes so that Back does not return to a one-item list.
		if (count == 1) {
			Intent intent = new Intent(DravirexEngineSubCategoryActivity.this,
					DravirexEngineRegionActivity.class);
			intent.putExtra("itemCategory", itemCategory);
			intent.putExtra("itemSubcategory", itemSubcategory);
			intent.putExtra("title", getSupportActionBar().getTitle());
			intent.putExtra("prevTitle", getSupportActionBar().getTitle());
			String tracking = "/home/" + intent.getStringExtra("prevTitle")
					+ "/" + "all";
			DravirexEngineGoogleAnalyticsManager.getInstance().trackView(
					DravirexEngineSubCategoryActivity.this, tracking, null);
			intent.putExtra("prevTracking", tracking);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Finishes directly, as the up button does.
		finish();
	}

	/**
	 * Renders two view types over the shared list. Header rows hold a single title TextView with
	 * id 999. Item rows are built by createCategoryListItem and looked up by ids 1 (title) and
	 * 1234 (icon).
	 */
	private class SubCategoryListAdapter extends
			ArrayAdapter<DravirexEngineSubCategory> {
		private ArrayList<DravirexEngineSubCategory> objects;

		@Override
		public int getCount() {
			return objects.size();
		}

		public SubCategoryListAdapter(Context context, int textViewResourceId,
				ArrayList<DravirexEngineSubCategory> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 for headers and 1 for items. With getViewTypeCount returning 2, ListView only
			// hands back a recycled row of the same type, so convertView matches the row kind.
			if (!objects.get(position).isSectionHeader()) {
				return 1;
			} else {
				return 0;
			}

		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A new row gets a white background and 10/7/5/7 dp padding. A header then gets
			// 10/5/5/5 dp and the grey background set in createHeader.
			LinearLayout row = null;
			if (convertView == null) {

				Log.v("EngineSubCategoryActivity", "Create view");
				row = new LinearLayout(getApplicationContext());
				row.setTag("cell_tag_" + position);
				row.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(
						getContext(), 10), DravirexEngineCoreUtils
						.getPixelsFromDP(getContext(), 7),
						DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
						DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 7));
				row.setBackgroundColor(Color.WHITE);

				if (!objects.get(position).isSectionHeader()) {
					DravirexEngineCoreUtils.createCategoryListItem(position,
							row, getApplicationContext());
				} else {

					row.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(
							getContext(), 10), DravirexEngineCoreUtils
							.getPixelsFromDP(getContext(), 5),
							DravirexEngineCoreUtils.getPixelsFromDP(
									getContext(), 5), DravirexEngineCoreUtils
									.getPixelsFromDP(getContext(), 5));
					createHeader(position, row);
				}

			} else {
				row = (LinearLayout) convertView;
			}

			// Text, fonts and colours are bound on every call, whether the row is new or recycled.
			if (!objects.get(position).isSectionHeader()) {

				TextView titleView = (TextView) row.findViewById(1);
				TextView logo = (TextView) row.findViewById(1234);
				if (titleView == null) {
					DravirexEngineCoreUtils.createCategoryListItem(position,
							row, getApplicationContext());
				}

				titleView.setText(objects.get(position).getTitle());
				logo.setText(objects.get(position).getIconText());

				// Section 0 (the "all" entry) uses the symbol font at 25 dip. Database rows use
				// the POI symbol font at 45 dip.
				if (objects.get(position).getSection() == 0) {
					logo.setTypeface(DravirexEngineTypefaces.get(
							getApplicationContext(),
							DravirexEngineCommon.FONTAWESOME_SYMBOL_FONT));
					logo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
				} else {
					logo.setTypeface(DravirexEngineTypefaces.get(
							getApplicationContext(),
							DravirexEngineCommon.POI_SYMBOL_FONT));
					logo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45);
				}

				// A new rounded-rectangle background is made on each bind and filled with the
				// row's icon colour. All four corners use 30 dp, which takes eight radii because
				// each corner has an x and a y value.
				GradientDrawable bgShape = new GradientDrawable();
				bgShape.setShape(GradientDrawable.RECTANGLE);
				int radius = DravirexEngineCoreUtils.getPixelsFromDP(
						getContext(), 30);

				bgShape.setCornerRadii(new float[] { radius, radius, radius,
						radius, radius, radius, radius, radius });
				bgShape.setColor(Color.parseColor(objects.get(position)
						.getIconColor()));

				logo.setBackgroundDrawable(bgShape);

			} else {
				// If a recycled row has no id-999 view, it is rebuilt as a header and then looked
				// up again.
				TextView title = (TextView) row.findViewById(999);
				if (title == null) {
					createHeader(position, row);
				}

				title = (TextView) row.findViewById(999);
				title.setText(objects.get(position).getTitle());

			}

			return row;
		}

		/**
		 * Create a section header view
		 */
		private void createHeader(int position, LinearLayout row) {
			// Clears the row first so any item views are removed. It then adds one single-line,
			// ellipsized bold title with id 999, which getView uses to find it.
			row.removeAllViews();
			row.setBackgroundColor(Color.rgb(247, 247, 247));
			TextView title = new TextView(getApplicationContext());
			title.setId(999);
			title.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			title.setTypeface(DravirexEngineTypefaces.get(
					getApplicationContext(),
					DravirexEngineCommon.SANS_OT_BOLD));
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			title.setTextColor(Color.BLACK);
			title.setGravity(Gravity.CENTER_VERTICAL);
			title.setLines(1);
			title.setEllipsize(TextUtils.TruncateAt.END);
			row.addView(title);
		}

	}

	public String toString() {
		// Reports only the class name: "Activity [DravirexEngineSubCategoryActivity]".
		return "Activity [" + DravirexEngineSubCategoryActivity.class.getSimpleName() + "]";
	}
}
