/*
 * Drives the offline-maps screen through its user interface under Robolectric: from the home
 * screen it opens the download manager, downloads the one listed map and then deletes it. Each
 * step is checked in three places: the file on disk, the flag in the "dravirex" shared preferences
 * and the subtitle of the first row. The helper choose clicks the first row and then the dialog's
 * positive button. It idles the main looper after each click so the dialog and its effects exist
 * before anything is asserted. The helper row renders row 0 again on each call, so it reflects the
 * current state.
 */
package com.dravirex.engine.map.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
import com.dravirex.engine.common.DravirexEngineCommon;

import de.torderen.tourguide.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineDownloadManagerActivityTest {

	/**
	 * The offline-maps tile lists the province's map; downloading puts the server's archive where
	 * the map reads it and marks the row; deleting removes both again.
	 */
	@Test
	public void downloadsAndDeletesTheProvincesMap() throws Exception {
		// The returned server's data folder holds the archive that the downloaded file is compared
		// with below.
		StandInServer server = TestContent.install();
		Activity home = UserSteps.homeCheckedForUpdatesJustNow();
		UserSteps.tap(home, home.getString(R.string.launchTiles_offlinemaps));
		Activity manager = UserSteps.next(home);
		ListView list = (ListView) manager.findViewById(R.id.dlmanager_list);
		// The adapter fills after the screen opens, so the test waits for rows before it counts
		// them.
		Screen.until(() -> list.getAdapter().getCount() > 0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("South Tyrol", row(list, android.R.id.text1));

		choose(list, manager.getString(R.string.DOWNLOAD_ITEM));
		Screen.afterProgress();
		File map = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR + "map/region_1.mbtiles");
		// Files.mismatch returns -1 only when both files have the same size and bytes; any other
		// value is the offset of the first difference.
		assertEquals(-1, Files.mismatch(map.toPath(), new File(server.dataDir(), "offline_maps/1.mbtiles").toPath()));
		SharedPreferences prefs = manager.getSharedPreferences("dravirex", 0);
		// With false as the default, a missing key fails the check just as a stored false does.
		assertTrue(prefs.getBoolean("offlinemap_region_1", false));
		assertTrue(row(list, android.R.id.text2).endsWith(" - " + manager.getString(R.string.offlinemap_downloaded)));

		// The same row now offers deleting; choose checks the button's text before it taps it.
		choose(list, manager.getString(R.string.DELETE));
		assertFalse(map.exists());
		// The test uses contains rather than getBoolean, because deleting must remove the key and
		// not just set it to false.
		assertFalse(prefs.contains("offlinemap_region_1"));
		assertFalse(row(list, android.R.id.text2).contains(manager.getString(R.string.offlinemap_downloaded)));
	}

	/** Taps the first row and the dialog's button, which must say action. */
	private static void choose(ListView list, String action) {
		// A row view built fresh by the adapter is passed with position 0 and id 0, which fires
		// the list's item-click listener.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Runs the queued main-thread work so that the dialog exists when getLatestAlertDialog
		// looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The button text is checked before the click, so an unexpected dialog fails the test
		// instead of running the other action.
		assertEquals(action, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's work run before the caller asserts; the caller waits on the download's
		// progress separately.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Renders row 0 anew from the adapter and reads the text of the given field, such as text1 for
	 * the title or text2 for the subtitle.
	 */
	private static String row(ListView list, int field) {
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(field)).getText().toString();
	}
}
