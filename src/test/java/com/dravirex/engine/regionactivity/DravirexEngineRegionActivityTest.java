/*
 * Tests the region and subregion choosers and the where/what screen on the sample content, and the
 * equality of region objects. Tests that need a certain layout of content edit the content SQLite
 * file over JDBC before they open any screen that reads it. Screens are driven with UserSteps
 * taps. They are read back as the list of visible texts that Screen.texts collects from the decor
 * view. Each assertion passes that list as its message, so a failure prints everything that was on
 * screen.
 */
package com.dravirex.engine.regionactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dravirex.R;
import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.subregionactivity.DravirexEngineSubRegionActivity;
import com.dravirex.engine.wherewhat.DravirexEngineWhereWhatFragment;
import com.dravirex.mainmenu.DravirexLaunchTilesActivity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineRegionActivityTest {

	/**
	 * With the theme's tours in two valleys the chooser lists both. A 5 km radius is stored and
	 * its near-me list drops the tour 4 km away; a valley's row lists that valley's tour only.
	 */
	@Test
	public void nearMeWithRadiusAndAValleyFromTheRegionList() throws Exception {
		// Sets up the position that near-me measures from; later assertions expect one tour inside
		// 5 km and the other outside.
		TestContent.fixAtMunkelTrail();
		DravirexLaunchTilesActivity home = UserSteps.home();
		// the sample content has each theme in one valley, where the chooser steps aside: the Sass
		// Rigais tour moves to the Martello valley
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + DravirexEngineCommon.DRAVIREX_DB)) {
			// The region link and the tour's own subregion are moved together, so the region list
			// and the subregion data agree.
			db.createStatement().executeUpdate("UPDATE DRAVIREX_TOUR_REGION SET REGION_ID = 2 WHERE TOUR_ID = 102");
			db.createStatement().executeUpdate("UPDATE DRAVIREX_TOURS SET SUBREGION_ID = 12 WHERE ID = 102");
		}

		UserSteps.tap(home, home.getString(R.string.launchTiles_appCategory6));
		Activity theme = UserSteps.next(home);
		UserSteps.tap(theme, "All");
		Activity chooser = UserSteps.next(theme);
		List<String> shown = Screen.texts(chooser.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(List.of("All of South Tyrol", "Near me", "15 km", "Isarco Valley", "Venosta Valley")));

		// "15 km" is the radius row's current label; tapping it opens the list of radius choices.
		UserSteps.tap(chooser, "15 km");
		// Item 0 is the choice that the next assertion expects to store 5.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// Lets the choice's handler store the radius and relabel the row before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		// The default of 0 makes a missing key fail the check.
		assertEquals(5, chooser.getSharedPreferences("dravirex_set", 0).getInt("arround_me_radius_settings", 0));
		assertTrue(Screen.texts(chooser.getWindow().getDecorView()).contains("5 km"));
		// The activity started next from the chooser must show the filter line with the new
		// radius, and only the nearer tour.
		shown = Screen.texts(UserSteps.next(chooser).getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("Filter: Radius 5km / Duration (shortest first)"));
		assertTrue(shown.toString(), shown.contains("Adolf Munkel Trail") && !shown.contains("Sass Rigais ascent"));

		// The chooser stays the same activity, so its valley row can be tapped after the near-me
		// list was opened.
		UserSteps.tap(chooser, "Venosta Valley");
		shown = Screen.texts(UserSteps.next(chooser).getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("Sass Rigais ascent") && !shown.contains("Adolf Munkel Trail"));
	}

	/** Regions with the same ID are one region, in hash sets and maps as well. */
	@Test
	public void regionsWithTheSameIdAreOneInAHashSet() {
		// The constructor takes the ID first and the name second. The set keeps one element only
		// if equals and hashCode ignore the differing names.
		Set<DravirexEngineRegion> regions = new HashSet<DravirexEngineRegion>(List.of(new DravirexEngineRegion("1", "Isarco Valley"), new DravirexEngineRegion("1", "Valle Isarco")));
		assertEquals(1, regions.size());
		// A third name checks lookup as well as insertion.
		assertTrue(regions.contains(new DravirexEngineRegion("1", "Eisacktal")));
	}

	/**
	 * The where chooser (no theme) lists a valley that has no photo; a valley's subregion list
	 * shows that valley's subregions only.
	 */
	@Test
	public void whereChooserAndAValleysSubregions() throws Exception {
		TestContent.install();
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + DravirexEngineCommon.DRAVIREX_DB)) {
			// Removes the photo of region 2, so the list must still show a valley without a photo.
			db.createStatement().executeUpdate("DELETE FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE = 'Region' AND ITEM_ID = 2");
		}
		// Built with no intent extras, so no theme is chosen; setup runs create, start and resume.
		Activity chooser = Robolectric.buildActivity(DravirexEngineRegionActivity.class).setup().get();
		// The regions load behind a progress display; their names are read only after it ends.
		Screen.afterProgress();
		List<String> shown = Screen.texts(chooser.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(List.of("Isarco Valley", "Venosta Valley")));

		// The valley is passed by the ID "1" and its display name as extras.
		Intent valley = new Intent(RuntimeEnvironment.getApplication(), DravirexEngineSubRegionActivity.class)
				.putExtra("regionID", "1").putExtra("regionName", "Isarco Valley");
		shown = Screen.texts(Robolectric.buildActivity(DravirexEngineSubRegionActivity.class, valley).setup().get().getWindow().getDecorView());
		// A subregion of valley 1 must be shown and one from the other valley must not.
		assertTrue(shown.toString(), shown.contains("Funes Valley") && !shown.contains("Martello Valley"));
	}

	/** On the where/what screen, a valley picked after the whole province, then all kinds, make a search: what shows all. */
	@Test
	public void aValleyThenAllKindsOnTheWhereWhatScreen() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TestContent.install();
		// The fragmentClass extra names the fragment that the host activity shows, which is then
		// looked up at android.R.id.content.
		Intent intent = new Intent(app, DravirexEngineFragmentActivity.class).putExtra("fragmentClass", DravirexEngineWhereWhatFragment.class.getName());
		ActivityController<DravirexEngineFragmentActivity> screen = Robolectric.buildActivity(DravirexEngineFragmentActivity.class, intent).setup();
		DravirexEngineWhereWhatFragment whereWhat = (DravirexEngineWhereWhatFragment) screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Chooser results are fed straight into the fragment in the order a user would pick them:
		// the whole province first, then a valley in its place, then all categories.
		whereWhat.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("click", "whole_south_tyrol"));
		whereWhat.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("click", "selectSubregion").putExtra("regionID", "1"));
		whereWhat.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("click", "all_cats"));
		// A pause and resume cycle lets the screen redraw from the new choices before its texts
		// are read.
		screen.pause().resume();
		List<String> shown = Screen.texts(screen.get().getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(List.of("Isarco Valley", app.getString(R.string.all))));
	}
}
