package com.dravirex.engine.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.subcategoryactivity.DravirexEngineSubCategoryActivity;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import de.torderen.tourguide.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ContentRoutes;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineUpdaterTaskTest {

	private StandInServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = TestContent.install();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * First start, so only the bundled database (no content): the manual update in the settings
	 * finds the server's newer database, YES downloads it, and the hiking tile lists its content.
	 */
	@Test
	public void manualUpdateBringsTheServersContentIntoTheLists() throws Exception {
		// The connection is closed before its file is deleted, so no open handle keeps using the
		// removed database.
		DravirexEngineDatabaseConnector.getInstance().closeDB();
		new File(DravirexEngineCommon.DRAVIREX_DB).delete();
		// The returned value is the update stamp that getLastUpdate must report once the download
		// is in place.
		long published = ContentRoutes.publish(server);

		Activity settings = UserSteps.tile("settings", app.getString(R.string.SETTINGS));
		UserSteps.tap(settings, app.getString(R.string.DRAVIREX_MANUAL_UPDATE_BUTTON));
		AlertDialog ask = (AlertDialog) Screen.afterProgress();
		assertEquals(app.getString(R.string.UPDATE_ASK_DIALOG), shadowOf(ask).getMessage().toString());
		// YES starts the download; the second afterProgress waits for it to end.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.afterProgress();
		assertEquals(String.valueOf(published), DravirexEngineDatabaseConnector.getInstance().getLastUpdate());

		// the home tile "i" (hiking), as DravirexEngineLaunchTilesActivity.onClickButton opens it
		Activity hiking = Robolectric.buildActivity(DravirexEngineSubCategoryActivity.class, new Intent(app, DravirexEngineSubCategoryActivity.class)
				.putExtra("itemCategory", new int[0]).putExtra("itemSubcategory", new int[] {1, 2, 3, 4, 5, 86, 103})).setup().get();
		// The condition is always true; it only lets pending work run before the list is read.
		Screen.until(() -> true);
		assertTrue(Screen.texts(hiking.findViewById(R.id.subcategoryList)).containsAll(Arrays.asList("Hikes", "Mountain tours")));
	}

	/**
	 * The first update after the large list thumbnails came fetches them for every downloaded item,
	 * even those whose photos are older than their last download; an item whose photo cannot be
	 * fetched keeps its old download date, so the next update tries it again.
	 */
	@Test
	public void updateFetchesEveryLargeThumbnailAndRetriesWhatFailed() throws Exception {
		// Without this file the photo of POI 203 cannot be fetched. The finally block republishes
		// the content to bring it back.
		File missing = new File(server.dataDir(), "media/poi/203/1_landscape.png");
		missing.delete();
		try {
			for (String poi : new String[] {"201", "202", "203"}) {
				ContentValues row = new ContentValues();
				row.put("ITEM_ID", poi);
				row.put("ITEM_TYPE", "POI");
				// 201 and 202 get a download date later than any photo, so only the one-time
				// large-thumbnail fetch can explain their thumbnails. 203 starts with an empty
				// date.
				row.put("LAST_DOWNLOAD", poi.equals("203") ? "" : "99990101000000");
				DravirexEngineUserDatabaseConnector.getInstance().getDB().insert("DRAVIREX_DOWNLOAD", null, row);
				// Each item gets its download folder, where its thumbnail file is expected.
				new File(DravirexEngineCoreUtils.getDownloadPOIFolderPath(), poi).mkdirs();
			}
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			new DravirexEngineUpdaterTask(activity, 2, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			Screen.afterProgress();

			for (String poi : new String[] {"201", "202"}) {
				String thumb = server.baseUrl() + "/media/poi/" + poi + "/1_thumb_large.png";
				// The file name is the md5 of the full thumbnail URL, e.g. of
				// <baseUrl>/media/poi/201/1_thumb_large.png.
				assertTrue(poi, new File(DravirexEngineCoreUtils.getDownloadPOIFolderPath() + "/" + poi, DravirexEngineCoreUtils.md5(thumb)).isFile());
			}
			Cursor c = DravirexEngineUserDatabaseConnector.getInstance().executeRawQuery("SELECT LAST_DOWNLOAD FROM DRAVIREX_DOWNLOAD WHERE ITEM_ID = ?", "203");
			assertTrue(c.moveToFirst());
			// The date is still empty: the failed item kept its old date, so the next update
			// retries it.
			assertEquals("", c.getString(0));
			c.close();
		} finally {
			ContentRoutes.publish(server);
		}
	}

	/** A download that is no zip: the bundled database replaces the content and the user is told. */
	@Test
	public void badZipFallsBackToTheBundledDatabase() throws Exception {
		// Plain text replaces the served archive; publish in finally restores it.
		Files.write(new File(server.dataDir(), "content/dravirex-db.zip").toPath(), "no zip".getBytes());
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			new DravirexEngineUpdaterTask(activity, 2, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			AlertDialog failed = (AlertDialog) Screen.afterProgress();
			// Only the part holding andInternetIsAvailable is compared, not the whole message.
			assertTrue(shadowOf(failed).getMessage().toString().contains(app.getString(R.string.andInternetIsAvailable)));
			Properties bundled = new Properties();
			bundled.load(app.getAssets().open("dravirex_db/dravirex_db.properties"));
			// The fallback is proven when the update date equals db_update_date of the bundled
			// properties.
			assertEquals(bundled.getProperty("db_update_date"), DravirexEngineDatabaseConnector.getInstance().getLastUpdate());
		} finally {
			ContentRoutes.publish(server);
		}
	}
}
