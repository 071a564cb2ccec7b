/*
 * Exercises the settings screen as a returning user whose data lives in a folder stored under
 * app_basic_dir in the "dravirex" preferences. housekeeping places files in the image cache, the
 * downloaded tours and the map tile cache, then clears each through its row. It then sets the
 * radius and holds the update button down to opt out of analytics. Finally it moves the data to
 * the app's external appdata folder, expecting the screen to finish with a RESTART result and the
 * database path to follow. The second test locks a file in the old folder and checks that the move
 * still completes. The helpers find a row by its title prefix, tap its button and idle the main
 * looper.
 */
package com.dravirex.engine.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravirex.DravirexCommon;
import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;

import de.torderen.tourguide.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class DravirexEngineSettingsFragmentTest {

	/**
	 * Set by each test before any helper runs; button, title and row all read from it.
	 */
	private Activity settings;

	/** A returning user whose data sits in a folder chosen earlier cleans up, sets the radius, opts out and moves the data. */
	@Test
	public void housekeeping() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The trailing separator matters, because this string is compared with the spinner item
		// and the stored path.
		String appdata = app.getExternalFilesDir("appdata") + File.separator;
		// Runs before the settings screen opens, so the content sits in the old folder that the
		// move starts from.
		String card = dataInAFolderChosenEarlier(app);
		File picture = file(DravirexEngineCommon.DRAVIREX_IMAGE_CACHE + "/p.png", 10);
		// 1 << 20 is 1,048,576 bytes, one megabyte, which the delete-items row shows as "
		// (1.00MB)"; the tour's folder 101 is what must disappear.
		File tour = file(DravirexEngineCommon.DRAVIREX_DOWNLOAD_TOURS + "/101/photo.png", 1 << 20).getParentFile();
		ContentValues row = new ContentValues();
		row.put("ITEM_ID", "101");
		row.put("ITEM_TYPE", "Tour");
		// A download record for tour 101 is added, so clearing must also remove it from the user
		// database.
		DravirexEngineUserDatabaseConnector.getInstance().getDB().insert("DRAVIREX_DOWNLOAD", null, row);
		File tile = file(OpenStreetMapTileProviderConstants.OSMDROID_PATH + "/tiles/8/1/1.png", 10);

		settings = UserSteps.tile("settings", app.getString(R.string.SETTINGS));

		confirm(R.string.DELETE_PICTURES);
		assertFalse(picture.exists());
		assertEquals(app.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
		// %.2f with 1.0 gives "1.00", the size of the one-megabyte photo.
		assertTrue(title(R.string.DELETE_ITEMS).endsWith(String.format(" (%.2fMB)", 1.0)));
		confirm(R.string.DELETE_ITEMS);
		assertFalse(tour.exists());
		assertFalse(DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(1, "101"));
		assertTrue(title(R.string.DELETE_ITEMS).endsWith(String.format(" (%.2fMB)", 0.0)));
		confirm(R.string.DELETE_MAP);
		assertFalse(tile.exists());
		// The tiles go, but the map library's base folder itself must remain.
		assertTrue(OpenStreetMapTileProviderConstants.OSMDROID_PATH.exists());

		button(R.string.AROUND_ME_RADIUS).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
		idle();
		assertEquals(25, DravirexEngineCommon.getAroundMeRadius(app));
		assertEquals(app.getString(R.string.AROUND_ME_RADIUS) + " 25 Km", title(R.string.AROUND_ME_RADIUS));

		// the update button held for six seconds switches analytics off instead of updating
		View update = button(R.string.DRAVIREX_MANUAL_UPDATE);
		// Both events share this down time; the arguments to obtain are down time, event time,
		// action, x, y and meta state.
		long down = SystemClock.uptimeMillis();
		update.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// idleFor advances the looper clock by six seconds and runs the delayed tasks due in that
		// span before the finger is lifted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// The up event is stamped 6000 ms after the down event, matching the time the looper
		// advanced.
		update.dispatchTouchEvent(MotionEvent.obtain(down, down + 6000, MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
		assertTrue(app.getSharedPreferences("gaprefs", 0).getBoolean("googleAnalyticsOptOut", false));
		assertEquals("OptOut YES - Analytics disabled",
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

		// data storage: the offered list is the app's folder plus the current one; the app's folder is taken
		button(R.string.DRAVIREX_DATA_STORE).performClick();
		idle();
		AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's custom view holds the folder spinner as its first child.
		Spinner spinner = (Spinner) ((ViewGroup) choose.findViewById(android.R.id.custom)).getChildAt(0);
		// The current folder is preselected; index 0 is the app's own folder.
		assertEquals(card, spinner.getSelectedItem());
		spinner.setSelection(0);
		assertEquals(appdata, spinner.getSelectedItem());
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The move runs asynchronously, so the test waits until a new dialog, not choose, shows
		// the path-changed text.
		Screen.until(() -> ShadowDialog.getLatestDialog() != choose
				&& ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
						.equals(app.getString(R.string.DRAVIREX_DATA_PATH_CHANGED)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming that dialog ends the screen with RESULT_OK and RESTART set to true in the
		// result intent.
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("RESTART", false));
		// The old folder is gone entirely, not just emptied.
		assertFalse(new File(card).exists());
		// The static database path now points into the new folder.
		assertEquals(appdata + "dravirex.sqlite", DravirexEngineCommon.DRAVIREX_DB);
		Cursor c = DravirexEngineDatabaseConnector.getInstance().executeRawQuery("SELECT COUNT(*) FROM DRAVIREX_TOURS");
		// The content is readable from its new place: the sample content has five tours.
		assertTrue(c.moveToFirst() && c.getInt(0) == 5);
		c.close();
	}

	/** The old folder holds a file that cannot be deleted (locked): the move keeps the data in the new folder and takes it. */
	@Test
	public void moveWithALockedOldFileKeepsTheData() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String appdata = app.getExternalFilesDir("appdata") + File.separator;
		String card = dataInAFolderChosenEarlier(app);
		File locked = file(card + "locked", 10);
		// chattr +i makes the file immutable so it cannot be deleted; waitFor makes sure the flag
		// is set before the move starts.
		new ProcessBuilder("chattr", "+i", locked.getPath()).inheritIO().start().waitFor();
		// The finally block clears the flag even when an assertion fails, so the file can be
		// removed later.
		try {
			settings = UserSteps.tile("settings", app.getString(R.string.SETTINGS));
			button(R.string.DRAVIREX_DATA_STORE).performClick();
			idle();
			AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
			((Spinner) ((ViewGroup) choose.findViewById(android.R.id.custom)).getChildAt(0)).setSelection(0);
			choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Waits for the move's progress to end before the stored path is checked.
			Screen.afterProgress();
			// The stored folder is the new one even though the locked file is left behind in the
			// old one.
			assertEquals(appdata, app.getSharedPreferences("dravirex", 0).getString("app_basic_dir", null));
			assertTrue(new File(appdata, "dravirex.sqlite").isFile());
			assertTrue(new File(appdata, "dravirex_user.sqlite").isFile());
		} finally {
			new ProcessBuilder("chattr", "-i", locked.getPath()).inheritIO().start().waitFor();
		}
	}

	/** The user's data sits in a folder chosen earlier ("card"), with the content installed there. */
	private static String dataInAFolderChosenEarlier(Context app) throws Exception {
		// The "card" folder lies under the internal files folder and ends with a separator, like
		// appdata.
		String card = new File(app.getFilesDir(), "card") + File.separator;
		new File(card).mkdirs();
		// commit stores the path synchronously, before initValuesWhenOverride runs and the content
		// is installed.
		app.getSharedPreferences("dravirex", 0).edit().putString("app_basic_dir", card).commit();
		DravirexCommon.initValuesWhenOverride(app);
		TestContent.install();
		return card;
	}

	/**
	 * Writes size zero bytes to path, creating the missing parent folders first.
	 */
	private static File file(String path, int size) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		java.nio.file.Files.write(f.toPath(), new byte[size]);
		return f;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row's button and confirms the delete question. */
	private void confirm(int titleRes) {
		button(titleRes).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private View button(int titleRes) {
		return row(titleRes).findViewById(R.id.settings_button);
	}

	private String title(int titleRes) {
		return ((TextView) row(titleRes).findViewById(R.id.settings_title)).getText().toString();
	}

	/**
	 * Matches rows by title prefix, because some titles carry a suffix such as a size or a radius;
	 * when no laid-out row matches, it throws AssertionError.
	 */
	private View row(int titleRes) {
		ViewGroup list = settings.findViewById(R.id.settings_listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.settings_title);
			if (t.getText().toString().startsWith(settings.getString(titleRes))) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + settings.getString(titleRes));
	}
}
