package com.dravirex.engine.regionactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.dravirex.R;
import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.mainmenu.DravirexLaunchTilesActivity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineRegionActivityTest {

	/**
	 * With the theme's tours in two valleys the chooser lists both. A 5 km radius is stored and
	 * its near-me list drops the tour 4 km away; a valley's row lists that valley's tour only.
	 */
	@Test
	public void nearMeWithRadiusAndAValleyFromTheRegionList() throws Exception {
		TestContent.fixAtMunkelTrail();
		DravirexLaunchTilesActivity home = UserSteps.home();
		// the sample content has each theme in one valley, where the chooser steps aside: the Sass
		// Rigais tour moves to the Martello valley
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + DravirexEngineCommon.DRAVIREX_DB)) {
			db.createStatement().executeUpdate("UPDATE DRAVIREX_TOUR_REGION SET REGION_ID = 2 WHERE TOUR_ID = 102");
			db.createStatement().executeUpdate("UPDATE DRAVIREX_TOURS SET SUBREGION_ID = 12 WHERE ID = 102");
		}

		UserSteps.tap(home, home.getString(R.string.launchTiles_appCategory6));
		Activity theme = UserSteps.next(home);
		UserSteps.tap(theme, "All");
		Activity chooser = UserSteps.next(theme);
		List<String> shown = Screen.texts(chooser.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(List.of("All of South Tyrol", "Near me", "15 km", "Isarco Valley", "Venosta Valley")));

		UserSteps.tap(chooser, "15 km");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, chooser.getSharedPreferences("dravirex_set", 0).getInt("arround_me_radius_settings", 0));
		assertTrue(Screen.texts(chooser.getWindow().getDecorView()).contains("5 km"));
		shown = Screen.texts(UserSteps.next(chooser).getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("Filter: Radius 5km / Duration (shortest first)"));
		assertTrue(shown.toString(), shown.contains("Adolf Munkel Trail") && !shown.contains("Sass Rigais ascent"));

		UserSteps.tap(chooser, "Venosta Valley");
		shown = Screen.texts(UserSteps.next(chooser).getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("Sass Rigais ascent") && !shown.contains("Adolf Munkel Trail"));
	}
}
