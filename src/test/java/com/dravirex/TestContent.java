package com.dravirex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.sqlite.database.sqlite.SQLiteDatabase;

import standin.StandInApp;
import standin.StandInServer;

/**
 * Puts the device in a user's state: the content the app reads (the stand-in server's sample
 * content, or the shipped databases with rows added), the province and the GPS.
 */
public final class TestContent {

	private TestContent() {
	}

	/**
	 * A returning user of South Tyrol whose content is the stand-in server's: its content database
	 * where the app reads it, the bundled user database, the province. Returns the server.
	 */
	public static StandInServer install() throws Exception {
		StandInServer server = StandInApp.point();
		// the connectors are process-wide and may still hold a database of an earlier test
		DravirexEngineDatabaseConnector.getInstance().closeDB();
		DravirexEngineUserDatabaseConnector.getInstance().closeDB();
		Context app = RuntimeEnvironment.getApplication();
		// The folder is made first, because Files.copy does not create missing parent folders.
		new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR).mkdirs();
		// REPLACE_EXISTING lets a content database left by an earlier test be overwritten instead
		// of failing.
		Files.copy(new File(server.dataDir(), "content/dravirex.sqlite").toPath(),
				new File(DravirexEngineCommon.DRAVIREX_DB).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// An existing user database is kept, so rows the test put there survive. Only a missing
		// one is unpacked.
		if (!new File(DravirexEngineCommon.DRAVIREX_USER_DB).exists()) {
			DravirexEngineCoreUtils.decompressZipArchive(app.getAssets().open("dravirex_db/dravirex_user.zip"),
					DravirexEngineCommon.DRAVIREX_BASIC_DIR);
		}
		// Province 7 is the one unpackShippedWithRegion attaches region 5 to.
		app.getSharedPreferences("dravirex", 0).edit().putInt("PROVINCE_ID", 7)
				.putString("PROVINCE_NAME", app.getString(R.string.south_tyrol)).commit();
		// a returning user's database has been migrated, so the update check keeps this content
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dravirex_database_migration_v1", true).commit();
		return server;
	}

	/** Unpacks the shipped (empty) databases into DRAVIREX_BASIC_DIR, as Splash does, and opens the content one. */
	public static SQLiteDatabase unpackShipped() throws Exception {
		// Both archives go to the same folder, the content one first. Only the content database is
		// opened.
		for (String zip : new String[] {"dravirex_db/dravirex.zip", "dravirex_db/dravirex_user.zip"}) {
			DravirexEngineCoreUtils.decompressZipArchive(RuntimeEnvironment.getApplication().getAssets().open(zip),
					DravirexEngineCommon.DRAVIREX_BASIC_DIR);
		}
		// The caller owns the returned database and closes it.
		return SQLiteDatabase.openDatabase(DravirexEngineCommon.DRAVIREX_DB, null, SQLiteDatabase.OPEN_READWRITE);
	}

	/** Unpacks the shipped databases and adds region 5 of the default province 7 with sub-category 10 of category 2. */
	public static SQLiteDatabase unpackShippedWithRegion() throws Exception {
		SQLiteDatabase db = unpackShipped();
		// Every translation row uses the language getSupportedLanguages gives, so the app's
		// lookups in that language find the rows.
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

	/** Adds a tour of sub-category 10 in region 5. */
	public static void tour(SQLiteDatabase db, int id, String title, double lat, double lng, int minutes) {
		insert(db, "DRAVIREX_TOURS", "ID", id, "TOUR_SUBCATEGORY_ID", 10, "SUBREGION_ID", 0, "TOUR_TYPE", "tour",
				"LAT", lat, "LNG", lng, "TIME_REQUIRED", minutes, "DISTANCE", 4.5, "ALTITUDE", 300, "ELEVATION_MAX", 1500,
				"DIFFICULTY_LEVEL", 1, "GPX_DATA", "");
		insert(db, "DRAVIREX_TOURS_TRANSLATION", "ID", id, "LANG", DravirexEngineCoreUtils.getSupportedLanguages(),
				"TITLE", title, "TEASER_STRING", "");
		insert(db, "DRAVIREX_TOUR_REGION", "TOUR_ID", id, "REGION_ID", 5);
		// The R-tree row is a zero-size box at the start point: X holds the longitude and Y the
		// latitude.
		insert(db, "DRAVIREX_RTREE_TOURS", "ID", id, "minX", lng, "maxX", lng, "minY", lat, "maxY", lat);
	}

	public static void insert(SQLiteDatabase db, String table, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		// Arguments come as name/value pairs. Every value is stored as its string, for example 4.5
		// as "4.5". insertOrThrow throws on a rejected row, such as a repeated key.
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		db.insertOrThrow(table, null, values);
	}

	/**
	 * Location and storage allowed, GPS switched on or off, and the GPS module, a process-wide
	 * singleton, made anew so that it listens to this test's location manager, which is returned.
	 */
	public static LocationManager newGpsModule(boolean gpsOn) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Clearing the static field by reflection makes the module be made anew for this test's
		// location manager.
		ReflectionHelpers.setStaticField(DravirexEngineGPSModule.class, "singletonInstance", null);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The same manager is returned so that the caller can feed it fixes.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
		return locations;
	}

	/** A fresh GPS fix at the given place. */
	public static Location gpsFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The fix is stamped with the current time so that it counts as fresh.
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** A fresh GPS fix at the start of tour 101 (Adolf Munkel Trail), with GPS on and a new GPS module to see it. */
	public static void fixAtMunkelTrail() {
		shadowOf(newGpsModule(true)).simulateLocation(gpsFix(46.6325, 11.7240));
	}
}
