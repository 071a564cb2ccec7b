/*
 * Drives the home screen's controls in Robolectric: the province chooser, the near-me tile, the
 * search field and the regions tile. Each test gets the screen from UserSteps.home on a 2000 dp
 * tall configuration. It clicks, idles the main looper where the click posts work, and then
 * inspects the dialog, the stored preferences or the next started activity. Shown screens are
 * checked through their collected texts, and that list is printed as the assertion message.
 */
package com.dravirex.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.widget.SearchView;
import com.daimajia.slider.library.SliderLayout;
import com.dravirex.DravirexCommon;
import com.dravirex.R;
import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DravirexLaunchTilesActivityTest {

	/** The province button's dialog switches to Belluno: stored, button text, map centre and slides follow. */
	@Test
	public void switchProvinceFromHome() throws Exception {
		DravirexLaunchTilesActivity home = UserSteps.home();
		Button province = (Button) home.findViewById(R.id.provinceSelectButton);
		SliderLayout slider = (SliderLayout) home.findViewById(R.id.backgroundImageView);
		assertEquals("South Tyrol \uf0d7", province.getText().toString());
		// The indicator has one child per slide, so South Tyrol starts with four slides.
		assertEquals(4, slider.getPagerIndicator().getChildCount());

		province.performClick();
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		// South Tyrol, the current province, is the checked item at position 0 before the switch.
		assertEquals(0, choice.getListView().getCheckedItemPosition());
		// Position 2 is Belluno, which the preferences below then hold with id 70.
		shadowOf(choice).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(choice.isShowing());
		// The "dravirex" preferences are opened in mode 0, private; the default 0 would show if
		// nothing had been stored.
		assertEquals(70, home.getSharedPreferences("dravirex", 0).getInt("PROVINCE_ID", 0));
		assertEquals("Belluno", home.getSharedPreferences("dravirex", 0).getString("PROVINCE_NAME", null));
		assertEquals("Belluno \uf0d7", province.getText().toString());
		// The map start point moves with the province: 46.1476177 is Belluno's latitude, the same
		// value the province select test expects.
		assertEquals(46.1476177, DravirexCommon.MAP_START_GEO.getLatitude(), 1e-6);
		// Belluno brings two slides instead of four.
		assertEquals(2, slider.getPagerIndicator().getChildCount());
		province.performClick();
		// Reopening the dialog must show the stored province checked, now at position 2.
		assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
	}

	/** Near me without GPS offers the location settings; with a fix it lists the tours and POIs around it. */
	@Test
	public void nearMeFromTheHomeTile() throws Exception {
		// The GPS provider starts disabled, so the first tap must offer the location settings.
		LocationManager locations = TestContent.newGpsModule(false);
		DravirexLaunchTilesActivity home = UserSteps.home();

		UserSteps.tap(home, home.getString(R.string.NEAR));
		AlertDialog noGps = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.no_gps_enabled), ((TextView) noGps.findViewById(android.R.id.message)).getText().toString());
		noGps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button leads to the system location source settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS on and a fix near 46.63, 11.72, near me lists what lies within the 15 km radius
		// named in the filter text, so Martello loop is left out.
		shadowOf(locations).simulateLocation(TestContent.gpsFix(46.6325, 11.7240));
		UserSteps.tap(home, home.getString(R.string.NEAR));
		Activity near = UserSteps.next(home);
		List<String> shown = Screen.texts(near.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("Filter: Radius 15km / Duration (shortest first)"));
		assertTrue(shown.toString(), shown.contains("Adolf Munkel Trail") && shown.contains("Sass Rigais ascent") && !shown.contains("Martello loop"));
		// Switches to the POI tab on the same activity and collects its texts again.
		UserSteps.tap(near, "POIs");
		shown = Screen.texts(near.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("Genova Hut") && shown.contains("Hotel Odle") && !shown.contains("Glacier Inn"));
	}

	/** A blank query opens nothing; a word lists what matches it in the province. */
	@Test
	public void searchFromTheHomeField() throws Exception {
		DravirexLaunchTilesActivity home = UserSteps.home();
		SearchView search = (SearchView) home.findViewById(R.id.searchView);
		// A query of only spaces, submitted, is ignored and starts no activity.
		search.setQuery("  ", true);
		assertNull(shadowOf(home).getNextStartedActivity());

		search.setQuery("hut", true);
		Activity found = UserSteps.next(home);
		assertEquals("Search (South Tyrol): hut", ((SherlockFragmentActivity) found).getSupportActionBar().getTitle());
		List<String> shown = Screen.texts(found.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("Genova Hut") && !shown.contains("Viel dal Pan Hut"));
	}

	/** The Regions tile lists the province's valleys; a tap opens the valley's page. */
	@Test
	public void browseRegionsAndOpenOne() throws Exception {
		DravirexLaunchTilesActivity home = UserSteps.home();
		UserSteps.tap(home, home.getString(R.string.launchTiles_regionen));
		Activity regions = UserSteps.next(home);
		List<String> shown = Screen.texts(regions.getWindow().getDecorView());
		// The list is limited to the current province, so a valley outside it must not appear.
		assertTrue(shown.toString(), shown.contains("Isarco Valley") && shown.contains("Holidays in Venosta Valley") && !shown.contains("Fassa Valley"));

		UserSteps.tap(regions, "Venosta Valley");
		Activity valley = UserSteps.next(regions);
		assertEquals("Venosta Valley", ((SherlockFragmentActivity) valley).getSupportActionBar().getTitle());
	}
}
