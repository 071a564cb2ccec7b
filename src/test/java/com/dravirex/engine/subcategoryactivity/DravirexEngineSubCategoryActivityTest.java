/*
 * Drives the app from the home screen through a theme's screens in Robolectric and checks each
 * screen by the texts found in its view tree. The test taps a launch tile, takes the activity the
 * previous one started through UserSteps.next, and asserts on what it shows. The empty category is
 * checked first; the populated one is then followed down to a detail screen.
 */
package com.dravirex.engine.subcategoryactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dravirex.R;
import com.dravirex.Screen;
import com.dravirex.UserSteps;
import com.dravirex.mainmenu.DravirexLaunchTilesActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineSubCategoryActivityTest {

	/**
	 * A theme with nothing in the province says so and closes. Another lists its subcategories;
	 * Hotels lie in one valley only, so the region chooser opens the whole province's list, whose
	 * row opens the hotel's detail.
	 */
	@Test
	public void browseAThemeDownToAnItem() throws Exception {
		DravirexLaunchTilesActivity home = UserSteps.home();
		UserSteps.tap(home, home.getString(R.string.launchTiles_appCategory3));
		Activity empty = UserSteps.next(home);
		// The empty case needs both the toast and the finishing screen, so the screen has to
		// announce the gap and leave instead of showing an empty list.
		assertEquals("There are no entries for Category 3 yet.", ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isFinishing());

		UserSteps.tap(home, home.getString(R.string.launchTiles_appCategory1));
		Activity theme = UserSteps.next(home);
		// The expected list is compared in view-tree order, so reordering the layout breaks this
		// equality even when the same texts remain.
		assertEquals(Arrays.asList("\uf00c", "All", "Select a subcategory", "l", "Hotels", "m", "Mountain huts", "Category 1"), Screen.texts(theme.getWindow().getDecorView()));
		UserSteps.tap(theme, "Hotels");
		Activity regions = UserSteps.next(theme);
		// The region chooser finishes itself after starting the next screen, so the hotel list is
		// taken from the chooser and not from the theme screen.
		assertTrue(regions.isFinishing());
		Activity hotels = UserSteps.next(regions);
		List<String> shown = Screen.texts(hotels.getWindow().getDecorView());
		// The shown texts are passed as the failure message, so a failing run prints what the
		// screen actually held.
		assertTrue(shown.toString(), shown.contains("Hotel Odle") && !shown.contains("Genova Hut"));
		UserSteps.tap(hotels, "Hotel Odle");
		Activity detail = UserSteps.next(hotels);
		assertEquals("Hotel Odle", ((SherlockFragmentActivity) detail).getSupportActionBar().getTitle());
	}
}
