/*
 * Robolectric tests, on a 360 by 640 dp xhdpi screen, of map markers and the home map's filter.
 * The test opens the near-me list's map, then the home map from its tile. It toggles the Hiking
 * category in the filter dialog and taps locate-me. Visible markers are read through the helper
 * that collects the titles of items whose visible flag is set.
 */
package com.dravirex.engine.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.dravirex.R;
import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
import com.dravirex.engine.map.ovlerays.DravirexEngineItemOverlayFocus;
import com.dravirex.engine.map.ovlerays.DravirexEngineMyLocationOverlay;
import com.dravirex.engine.map.ovlerays.DravirexEngineOverlayItem;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DravirexEngineMapFragmentFilterTest {

	/**
	 * The near-me list's map shows just its tours and POIs. The home map starts with every marker
	 * hidden, its filter switches a category on and off, and locate-me shows the fix.
	 */
	@Test
	public void listMapAndHomeMapWithFilterAndLocateMe() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TestContent.install();
		TestContent.fixAtMunkelTrail();

		Activity list = UserSteps.tile("aroundme", app.getString(R.string.NEAR));
		// Menu item 2 of the list opens its map.
		shadowOf(list).clickMenuItem(2);
		Activity listMap = withMarkers(UserSteps.next(list));
		// The list map holds exactly the list's four entries, two tours and two POIs, all visible.
		assertEquals(4, Screen.markers(listMap).size());
		assertEquals(Arrays.asList("Adolf Munkel Trail", "Genova Hut", "Hotel Odle", "Sass Rigais ascent").toString(), visible(listMap));

		Activity map = withMarkers(UserSteps.tile("map", app.getString(R.string.launchTiles_map)));
		// The home map loads ten markers, and none of them is visible at first.
		assertEquals(10, Screen.markers(map).size());
		assertEquals("[]", visible(map));
		// Menu item 2 on the home map opens the category filter dialog.
		shadowOf(map).clickMenuItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog filter = ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("Hiking", "Cycling", "Winter", "Accommodation", "Food & drink", "Culture"),
				Screen.texts(filter.getWindow().getDecorView()).stream().filter(t -> t.length() > 1).toList());
		// The click goes to the label's parent, the whole category row.
		View hiking = (View) Screen.withText(filter.getWindow().getDecorView(), "Hiking").getParent();
		hiking.performClick();
		// Turning Hiking on shows its three tours; a second click hides them again.
		assertEquals(Arrays.asList("Adolf Munkel Trail", "Bread Path", "Sass Rigais ascent").toString(), visible(map));
		hiking.performClick();
		assertEquals("[]", visible(map));

		View mapScreen = map.findViewById(android.R.id.content);
		// The first ImageView that Screen.find returns on the map screen is tapped as locate-me.
		Screen.find(mapScreen, ImageView.class).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Screen.find(mapScreen, MapView.class).getOverlays().stream().anyMatch(o -> o instanceof DravirexEngineMyLocationOverlay));
		// The fix is shown as degrees, minutes and seconds of latitude and then longitude.
		assertTrue(Screen.texts(mapScreen).contains("46° 37' 57'' 11° 43' 26''"));
	}

	/** The map screen, once its map has its markers. */
	private static Activity withMarkers(Activity map) throws Exception {
		// Returns only once the map's marker overlay exists.
		Screen.until(() -> Screen.markers(map) != null);
		return map;
	}

	private static String visible(Activity map) {
		// A TreeSet sorts the titles and collapses duplicates. Its toString has the same "[A, B]"
		// form as Arrays.asList("A", "B").toString(), so the two can be compared as strings.
		TreeSet<String> titles = new TreeSet<String>();
		DravirexEngineItemOverlayFocus<DravirexEngineOverlayItem> markers = Screen.markers(map);
		// Hidden items are skipped, so a map with every marker hidden gives "[]".
		for (int i = 0; i < markers.size(); i++) {
			if (markers.getItem(i).isVisible()) {
				titles.add(markers.getItem(i).getTitle());
			}
		}
		return titles.toString();
	}
}
