/*
 * Tests the sort and filter screen, both from a result list and on its own. filter makes a full
 * round trip: the list's menu item 1 starts the sort screen, and its intent is captured. The list
 * is paused and stopped, and the sort activity is built from that intent and its rows or dialog
 * choices tapped. The sort activity is then backed out of, its result handed to the list, and the
 * list restarted and reloaded. Outcomes are compared as ordered title lists, with SHORT_FIRST and
 * LONG_FIRST as the two orders of the same pair of hikes.
 */
package com.dravirex.engine.sortresultactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dravirex.R;
import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineSortResultActivityTest {

	/**
	 * The order the hike list shows by default and after each ascending sort.
	 */
	private static final List<String> SHORT_FIRST = Arrays.asList("Adolf Munkel Trail", "Sass Rigais ascent");
	private static final List<String> LONG_FIRST = Arrays.asList("Sass Rigais ascent", "Adolf Munkel Trail");

	/**
	 * The result screen that filter and titles work on; each new wholeProvinceList call replaces
	 * it.
	 */
	private ActivityController<DravirexEngineFragmentActivity> list;

	/** The province's hikes filtered by subcategory, month and nearness with a radius, sorted each way and reset; its lodgings sorted by name. */
	@Test
	public void filterAndSortHikes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TestContent.install();
		TestContent.fixAtMunkelTrail();

		list = UserSteps.wholeProvinceList(1, 2, 3, 4, 5, 86, 103);
		assertEquals(SHORT_FIRST, titles());

		// Picking a subcategory keeps only the matching hike; "Reset filter" brings both back.
		assertEquals(Arrays.asList("Sass Rigais ascent"), filter("Mountain tours"));
		assertEquals(SHORT_FIRST, filter("Reset filter"));
		assertEquals(Arrays.asList("Adolf Munkel Trail"), filter("May"));
		// Tapping "May" a second time removes the month filter, so both hikes return.
		assertEquals(SHORT_FIRST, filter("May"));
		for (int sort : new int[] {R.string.TIME_REQUIRED_DESC, R.string.DISTANCE_DESC, R.string.HEIGHT_DESC, R.string.ELEV_DESC, R.string.DIFFICULTY_DESC}) {
			// Every descending sort must put the other hike first; the sort's label is the failure
			// message, naming the sort that broke.
			assertEquals(app.getString(sort), LONG_FIRST, filter(app.getString(sort)));
		}
		for (int sort : new int[] {R.string.TIME_REQUIRED_ASC, R.string.DISTANCE_ASC, R.string.HEIGHT_ASC, R.string.ELEV_ASC, R.string.DIFFICULTY_ASC}) {
			assertEquals(app.getString(sort), SHORT_FIRST, filter(app.getString(sort)));
		}
		// Near-me at the 15 km radius that the row shows keeps both hikes.
		assertEquals(SHORT_FIRST, filter("Only entries near me"));
		// The first tap opens the radius dialog, and the second is taken from that dialog.
		assertEquals(Arrays.asList("Adolf Munkel Trail"), filter("Radius 15 km", "5 km"));
		assertEquals(5, DravirexEngineCommon.getAroundMeRadius(app));
		// The summary line names the last sort tapped, the ascending difficulty sort, after the
		// new radius.
		assertNotNull(Screen.withText(list.get().findViewById(android.R.id.content), "Filter: Radius 5km / " + app.getString(R.string.DIFFICULTY_ASC)));
		assertEquals(SHORT_FIRST, filter("Reset filter"));

		// A second list, whose items are sorted by name ascending from the start.
		list = UserSteps.wholeProvinceList(27, 28, 29, 30);
		assertEquals(Arrays.asList("Genova Hut", "Hotel Odle"), titles());
		assertEquals(Arrays.asList("Hotel Odle", "Genova Hut"), filter(app.getString(R.string.NAME_DESC)));
		assertEquals(Arrays.asList("Genova Hut", "Hotel Odle"), filter(app.getString(R.string.NAME_ASC)));
	}

	/**
	 * Opened for tours with no selection type, the screen offers near-me; without a GPS fix a tap on
	 * its checkbox does not turn it on, and does turn it off.
	 */
	@Test
	public void nearMeCheckboxWithoutAFix() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The test then expects no GPS fix to be available to the screen.
		TestContent.newGpsModule(true);
		Intent request = new Intent(app, DravirexEngineSortResultActivity.class).putExtra("sortFor", "tours");
		DravirexEngineSortResultActivity sort = Robolectric.buildActivity(DravirexEngineSortResultActivity.class, request).setup().get();
		// The screen's list is the first child of its content view.
		ListView rows = (ListView) ((ViewGroup) sort.findViewById(android.R.id.content)).getChildAt(0);
		// The near-me row is found by its text, and its checkbox is taken from the row's accessory
		// view.
		CheckBox nearMe = rows.getAdapter().getView(indexOf(rows.getAdapter(), app.getString(R.string.ONLY_NEAR_ELEMENTS)), null, rows)
				.findViewById(R.id.accessory_view_checkbox);

		nearMe.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("no GPS dialog", ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(app.getString(R.string.no_gps_enabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Neither the checkbox nor the stored preference may turn on without a fix.
		assertFalse(nearMe.isChecked() || sort.getSharedPreferences("dravirex", 0).getBoolean("AROUND_ME_LISTVIEW", false));

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Near-me is set on in both the preference and the checkbox, so the next tap must turn
		// both off.
		sort.getSharedPreferences("dravirex", 0).edit().putBoolean("AROUND_ME_LISTVIEW", true).commit();
		nearMe.setChecked(true);
		nearMe.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The old dialog was dismissed, and no new one is showing, so turning off asks for no fix.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(nearMe.isChecked() || sort.getSharedPreferences("dravirex", 0).getBoolean("AROUND_ME_LISTVIEW", false));
	}

	/** Taps the list's filter button, then the rows (or the open dialog's choice), goes back; the reloaded titles. */
	private List<String> filter(String... taps) throws Exception {
		// Robolectric records the started activity instead of launching it, so the intent can be
		// taken and built by hand.
		shadowOf(list.get()).clickMenuItem(1);
		Intent request = shadowOf(list.get()).getNextStartedActivity();
		// Stopping the list as a real launch would lets restart and resume follow the normal
		// lifecycle.
		list.pause().stop();
		DravirexEngineSortResultActivity sort = Robolectric.buildActivity(DravirexEngineSortResultActivity.class, request).setup().get();
		ListView rows = (ListView) ((ViewGroup) sort.findViewById(android.R.id.content)).getChildAt(0);
		for (String tap : taps) {
			Dialog open = ShadowDialog.getLatestDialog();
			// A showing alert dialog means the previous tap opened a choice, so this tap goes to
			// the dialog's items instead of the rows.
			if (open instanceof android.app.AlertDialog && open.isShowing()) {
				ListView choices = ((android.app.AlertDialog) open).getListView();
				choices.performItemClick(null, indexOf(choices.getAdapter(), tap), 0);
			} else {
				// A row view freshly built by the adapter is clicked directly.
				View row = rows.getAdapter().getView(indexOf(rows.getAdapter(), tap), null, rows);
				row.performClick();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Some taps already finish the sort screen; back is pressed only while it is still open.
		if (!sort.isFinishing()) {
			sort.onBackPressed();
		}
		// Hands the sort screen's result code and intent to the list, as the framework would on
		// return.
		shadowOf(list.get()).receiveResult(request, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
		list.restart().resume();
		// The list reloads behind a progress display, so its titles are read only after it ends.
		Screen.afterProgress();
		return titles();
	}

	private static int indexOf(ListAdapter adapter, String text) {
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built against a throwaway ListView parent and matched when any of its
			// views shows the text.
			if (Screen.withText(adapter.getView(i, null, new ListView(RuntimeEnvironment.getApplication())), text) != null) {
				return i;
			}
		}
		// A missing row fails the test and names the text that was sought.
		throw new AssertionError("no row " + text);
	}

	private List<String> titles() {
		return Screen.titles(list.get().findViewById(android.R.id.content));
	}
}
