package com.dravirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.mainmenu.DravirexLaunchTilesActivity;
import com.dravirex.province.DravirexProvinceSelectActivity;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The first start: the splash unpacks the bundled databases, makes the folders and picks the next screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void firstStartUnpacksAndAsksForTheProvinceUntilOneIsStored() throws Exception {
		// Robolectric reports no external storage unless told.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();

		assertEquals(DravirexProvinceSelectActivity.class.getName(), screenAfterSplash());
		Properties bundled = new Properties();
		bundled.load(app.getAssets().open("dravirex_db/dravirex_db.properties"));
		// The content database's date must equal the bundled properties' date, which shows the
		// bundled database is the one unpacked.
		assertEquals(bundled.getProperty("db_update_date"), DravirexEngineDatabaseConnector.getInstance().getLastUpdate());
		// The connector is process-wide, and closing it lets later steps and tests open the files
		// anew.
		DravirexEngineDatabaseConnector.getInstance().closeDB();
		for (String path : new String[] {DravirexCommon.DRAVIREX_USER_DB, DravirexCommon.JSON_LOCAL_PATH,
				DravirexCommon.DRAVIREX_DOWNLOAD_TOURS, DravirexCommon.DRAVIREX_DOWNLOAD_POIS, DravirexCommon.DRAVIREX_DOWNLOAD_ARTICLE}) {
			assertTrue(path, new File(path).exists());
		}

		// Once a province is stored, the splash leads to the home tiles instead of the province
		// choice.
		app.getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().putInt("PROVINCE_ID", 70).commit();
		assertEquals(DravirexLaunchTilesActivity.class.getName(), screenAfterSplash());
	}

	/**
	 * An older layout kept the backpack in the content database: the splash moves its rows into the
	 * user database next to the user's own, and records the downloaded POI folders although no tour
	 * was ever downloaded (no tour folder).
	 */
	@Test
	public void oldLayoutMovesTheBackpackAndRecordsTheDownloadedFolders() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both connectors are closed before their files are overwritten and written to directly.
		DravirexEngineDatabaseConnector.getInstance().closeDB();
		DravirexEngineUserDatabaseConnector.getInstance().closeDB();
		TestContent.unpackShipped().close();
		// This rebuilds the older layout: a backpack table in the content database holding one
		// tour row.
		sql(DravirexCommon.DRAVIREX_DB, "CREATE TABLE DRAVIREX_BACKPACK (TOUR_ID TEXT, ITEM_TYPE TEXT, MODIFIED_AT TEXT, STATUS INTEGER)",
				"INSERT INTO DRAVIREX_BACKPACK VALUES ('101', 'Tour', '20150101000000', 1)");
		// A row the user database already has must survive next to the moved one.
		sql(DravirexCommon.DRAVIREX_USER_DB, "INSERT INTO DRAVIREX_BACKPACK VALUES ('201', 'POI', '20160101000000', 1)");
		// A POI folder with no tour folder. The splash must record it as downloaded, which is
		// checked below.
		new File(DravirexCommon.DRAVIREX_DOWNLOAD_POIS, "203").mkdirs();

		assertEquals(DravirexProvinceSelectActivity.class.getName(), screenAfterSplash());
		List<String> backpack = new ArrayList<String>();
		Cursor c = DravirexEngineUserDatabaseConnector.getInstance().executeRawQuery("SELECT TOUR_ID FROM DRAVIREX_BACKPACK ORDER BY TOUR_ID");
		while (c.moveToNext()) {
			backpack.add(c.getString(0));
		}
		c.close();
		// ORDER BY makes the result stable: the moved 101 comes first, then the user's own 201.
		assertEquals(Arrays.asList("101", "201"), backpack);
		assertTrue(DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(2, "203"));
		DravirexEngineUserDatabaseConnector.getInstance().closeDB();
	}

	/** Storage is mounted but the settings found no base folder: the splash still leads on instead of failing in the background. */
	@Test
	public void startWithoutBaseFolderStillLeadsOn() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A null base folder models mounted storage in which the settings found no folder.
		DravirexCommon.DRAVIREX_BASIC_DIR = null;
		assertEquals(DravirexProvinceSelectActivity.class.getName(), screenAfterSplash());
	}

	private static void sql(String db, String... statements) throws Exception {
		// This writes through the SQLite JDBC driver, bypassing the app's connectors, so they must
		// be closed beforehand.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = c.createStatement()) {
			for (String statement : statements) {
				st.executeUpdate(statement);
			}
		}
	}

	/** Starts the splash, lets its background task finish and returns the activity it opens. */
	private static String screenAfterSplash() throws Exception {
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		// peekNextStartedActivity does not consume the intent, so getNextStartedActivity below
		// still returns it.
		Screen.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		// The splash must also finish itself, so that going back does not return to it.
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}
}
