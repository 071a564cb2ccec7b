package com.dravirex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.regionactivity.DravirexEngineRegionActivity;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import de.torderen.tourguide.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Test content for the slip tests: the shipped content and user databases unpacked where Splash
 * puts them, with tours added through the app's SQLite class.
 */
public final class SlipTestContent {

	private SlipTestContent() {
	}

	/** Unpacks the shipped (empty) databases into DRAVIREX_BASIC_DIR and opens the content one. */
	public static SQLiteDatabase unpack() throws Exception {
		for (String zip : new String[] {"dravirex_db/dravirex.zip", "dravirex_db/dravirex_user.zip"}) {
			DravirexEngineCoreUtils.decompressZipArchive(RuntimeEnvironment.getApplication().getAssets().open(zip),
					DravirexEngineCommon.DRAVIREX_BASIC_DIR);
		}
		return SQLiteDatabase.openDatabase(DravirexEngineCommon.DRAVIREX_DB, null, SQLiteDatabase.OPEN_READWRITE);
	}

	/** Unpacks the databases and adds region 5 of the default province 7 with sub-category 10 of category 2. */
	public static SQLiteDatabase unpackWithRegion() throws Exception {
		SQLiteDatabase db = unpack();
		String lang = DravirexEngineCoreUtils.getSupportedLanguages();
		insert(db, "DRAVIREX_REGION", "ID", 5, "PROVINCE_ID", 7);
		insert(db, "DRAVIREX_REGION_TRANSLATION", "ID", 5, "LANG", lang, "TITLE", "Region", "TEASER_STRING", "");
		insert(db, "DRAVIREX_PROVINCE_REGION", "PROVINCE_ID", 7, "REGION_ID", 5);
		insert(db, "DRAVIREX_CATEGORY", "ID", 2, "ICON_TEXT", "a", "ICON_COLOR", "#000000", "SORT", 1);
		insert(db, "DRAVIREX_CATEGORY_TRANSLATION", "ID", 2, "LANG", lang, "TITLE", "Summer");
		insert(db, "DRAVIREX_SUBCATEGORY", "ID", 10, "ICON_TEXT", "b");
		insert(db, "DRAVIREX_SUBCATEGORY_TRANSLATION", "ID", 10, "LANG", lang, "TITLE", "Hiking");
		insert(db, "DRAVIREX_CATEGORY_SUBCATEGORY", "CATEGORY_ID", 2, "SUBCATEGORY_ID", 10);
		return db;
	}

	/** A tour of sub-category 10 in region 5. */
	public static void tour(SQLiteDatabase db, int id, String title, double lat, double lng, int minutes) {
		insert(db, "DRAVIREX_TOURS", "ID", id, "TOUR_SUBCATEGORY_ID", 10, "SUBREGION_ID", 0, "TOUR_TYPE", "tour",
				"LAT", lat, "LNG", lng, "TIME_REQUIRED", minutes, "DISTANCE", 4.5, "ALTITUDE", 300, "ELEVATION_MAX", 1500,
				"DIFFICULTY_LEVEL", 1, "GPX_DATA", "");
		insert(db, "DRAVIREX_TOURS_TRANSLATION", "ID", id, "LANG", DravirexEngineCoreUtils.getSupportedLanguages(),
				"TITLE", title, "TEASER_STRING", "");
		insert(db, "DRAVIREX_TOUR_REGION", "TOUR_ID", id, "REGION_ID", 5);
		insert(db, "DRAVIREX_RTREE_TOURS", "ID", id, "minX", lng, "maxX", lng, "minY", lat, "maxY", lat);
	}

	public static void insert(SQLiteDatabase db, String table, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		db.insertOrThrow(table, null, values);
	}

	/**
	 * The whole-province list of sub-category 10 as a sub-category tile opens it (through the
	 * region screen), once its rows are loaded.
	 */
	public static DravirexEngineFragmentActivity tourList() throws Exception {
		DravirexEngineRegionActivity regions = Robolectric.buildActivity(DravirexEngineRegionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DravirexEngineRegionActivity.class)
						.putExtra("itemCategory", new int[0]).putExtra("itemSubcategory", new int[] {10})).setup().get();
		regions.findViewById(R.id.wholeSouthTyrolButton).performClick();
		DravirexEngineFragmentActivity list = Robolectric.buildActivity(DravirexEngineFragmentActivity.class,
				shadowOf(regions).getNextStartedActivity()).setup().get();
		ListView listView = find(list.getWindow().getDecorView(), ListView.class);
		await(() -> listView.getAdapter() != null && listView.getAdapter().getCount() > 0);
		return list;
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}

	/** All texts shown under a view. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The first view of the given type under a view. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
