/*
 * Downloads and deletes tours and POIs through the list screen's long-press menu and through the
 * settings screen, on a 360 by 1200 dp configuration. After each action the test waits for the
 * progress dialog and reads its message. It then checks the download folders on disk and the
 * downloaded flags in the user database. The helpers find a list row by its title in the view
 * tree, pick a context-menu item by its text, and read a dialog's message.
 */
package com.dravirex.engine.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravirex.R;
import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class DravirexEngineDownloadTourAndPOITaskTest {

	/** A tour is downloaded from the list's long-press menu and deleted again; then settings download every item. */
	@Test
	public void downloadOneDeleteItAndDownloadAll() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TestContent.install();
		Activity list = UserSteps.wholeProvinceList(1, 2, 3, 4, 5, 86, 103).get();
		View row = row(list.getWindow().getDecorView(), "Adolf Munkel Trail");
		// The tour's files go into a folder named by its id, 101, under the tour download folder.
		File folder = new File(DravirexEngineCoreUtils.getDownloadTourFolderPath(), "101");

		longPressAndChoose(row, app.getString(R.string.DOWNLOAD_ITEM));
		assertEquals(app.getString(R.string.DOWNLOAD_SUCCESS), message(Screen.afterProgress()));
		// two photos, the large thumbnail, the track and the height profile
		assertEquals(5, folder.list().length);
		assertTrue(new File(folder, "101.json").length() > 0);
		// The first argument is 1 for this tour and 2 for the POIs checked later, so it selects
		// the kind of item whose flag is read.
		assertTrue(DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(1, "101"));

		// The same row view is long-pressed again; deleting must remove the folder and clear the
		// flag.
		longPressAndChoose(row, app.getString(R.string.DELETE_ITEM));
		assertFalse(folder.exists());
		assertFalse(DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(1, "101"));

		Activity settings = UserSteps.tile("settings", app.getString(R.string.SETTINGS));
		ViewGroup rows = settings.findViewById(R.id.settings_listview);
		((View) Screen.withText(rows, app.getString(R.string.DRAVIREX_DOWNLOAD_ALL)).getParent()).findViewById(R.id.settings_button).performClick();
		// Idling the main looper lets the confirmation dialog posted by the click appear before
		// its positive button is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.DOWNLOAD_SUCCESS), message(Screen.afterProgress()));
		// The folder is sorted before comparing because File.list gives no order.
		assertArrayEquals(new String[] {"101", "102", "103", "104", "105"}, sorted(new File(DravirexEngineCoreUtils.getDownloadTourFolderPath()).list()));
		assertArrayEquals(new String[] {"201", "202", "203", "204", "205"}, sorted(new File(DravirexEngineCoreUtils.getDownloadPOIFolderPath()).list()));
		for (String poi : new String[] {"201", "202", "203", "204", "205"}) {
			assertTrue(DravirexEngineUserDatabaseConnector.getInstance().isTourPoiDownloaded(2, poi));
		}
	}

	/** A tour folder left over from an interrupted download is filled when the tour is downloaded again. */
	@Test
	public void downloadFillsAFolderLeftOverFromAnInterruptedRun() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TestContent.install();
		File folder = new File(DravirexEngineCoreUtils.getDownloadTourFolderPath(), "101");
		// The empty folder mimics an interrupted run; the download must fill it and must not take
		// the existing folder as already done.
		folder.mkdirs();
		Activity list = UserSteps.wholeProvinceList(1, 2, 3, 4, 5, 86, 103).get();

		longPressAndChoose(row(list.getWindow().getDecorView(), "Adolf Munkel Trail"), app.getString(R.string.DOWNLOAD_ITEM));
		assertEquals(app.getString(R.string.DOWNLOAD_SUCCESS), message(Screen.afterProgress()));
		assertEquals(5, folder.list().length);
	}

	/** Long-presses the row and taps the item of its context menu. */
	private static void longPressAndChoose(View row, String item) {
		row.performLongClick();
		// Idling lets the long press build its context-menu dialog before the dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Items are matched by their toString, so the comparison uses each item's displayed
			// text; every match is clicked, not just the first.
			if (items.getAdapter().getItem(i).toString().equals(item)) {
				// getChildAt(i) relies on every menu item being laid out as a child, starting from
				// position 0.
				items.performItemClick(items.getChildAt(i), i, i);
			}
		}
		// The second idle runs the work the chosen action posted before the caller checks its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(android.app.Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static String[] sorted(String[] names) {
		// Sorts the given array in place and returns that same array.
		java.util.Arrays.sort(names);
		return names;
	}

	/**
	 * Searches depth first and returns the first DravirexEngineListViewTourPOIItem whose texts
	 * include the title, or null when none does; a view that is not a ViewGroup ends the loop at
	 * once.
	 */
	private static View row(View v, String title) {
		if (v instanceof DravirexEngineListViewTourPOIItem && Screen.texts(v).contains(title)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = row(((ViewGroup) v).getChildAt(i), title);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
