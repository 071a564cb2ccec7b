package com.dravirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.mainmenu.DravirexLaunchTilesActivity;
import com.dravirex.province.DravirexProvinceSelectActivity;

import java.io.File;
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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();

		assertEquals(DravirexProvinceSelectActivity.class.getName(), screenAfterSplash());
		Properties bundled = new Properties();
		bundled.load(app.getAssets().open("dravirex_db/dravirex_db.properties"));
		assertEquals(bundled.getProperty("db_update_date"), DravirexEngineDatabaseConnector.getInstance().getLastUpdate());
		DravirexEngineDatabaseConnector.getInstance().closeDB();
		for (String path : new String[] {DravirexCommon.DRAVIREX_USER_DB, DravirexCommon.JSON_LOCAL_PATH,
				DravirexCommon.DRAVIREX_DOWNLOAD_TOURS, DravirexCommon.DRAVIREX_DOWNLOAD_POIS, DravirexCommon.DRAVIREX_DOWNLOAD_ARTICLE}) {
			assertTrue(path, new File(path).exists());
		}

		app.getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().putInt("PROVINCE_ID", 70).commit();
		assertEquals(DravirexLaunchTilesActivity.class.getName(), screenAfterSplash());
	}

	/** Starts the splash, lets its background task finish and returns the activity it opens. */
	private static String screenAfterSplash() throws Exception {
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		Screen.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}
}
