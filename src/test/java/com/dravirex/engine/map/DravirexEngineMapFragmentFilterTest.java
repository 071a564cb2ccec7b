package com.dravirex.engine.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dravirex.R;
import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.info.DravirexEngineInfoFragmentTest;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesActivity;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesModel;
import com.dravirex.engine.map.ovlerays.DravirexEngineItemOverlayFocus;
import com.dravirex.engine.map.ovlerays.DravirexEngineMyLocationOverlay;
import com.dravirex.engine.map.ovlerays.DravirexEngineOverlayItem;

import java.time.Duration;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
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
		DravirexEngineInfoFragmentTest.fixAtMunkelTrail();
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();

		DravirexEngineLaunchTilesActivity.clickOnTag(new DravirexEngineLaunchTilesModel("F", app.getString(R.string.NEAR), 0, "aroundme"), home);
		Activity list = Robolectric.buildActivity(DravirexEngineFragmentActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		Screen.afterProgress();
		shadowOf(list).clickMenuItem(2);
		Activity listMap = open(list);
		assertEquals(4, markers(listMap).size());
		assertEquals(Arrays.asList("Adolf Munkel Trail", "Genova Hut", "Hotel Odle", "Sass Rigais ascent").toString(), visible(listMap));

		DravirexEngineLaunchTilesActivity.clickOnTag(new DravirexEngineLaunchTilesModel("f", app.getString(R.string.launchTiles_map), 0, "map"), home);
		Activity map = open(home);
		assertEquals(10, markers(map).size());
		assertEquals("[]", visible(map));
		shadowOf(map).clickMenuItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog filter = ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("Hiking", "Cycling", "Winter", "Accommodation", "Food & drink", "Culture"),
				Screen.texts(filter.getWindow().getDecorView()).stream().filter(t -> t.length() > 1).toList());
		View hiking = (View) Screen.withText(filter.getWindow().getDecorView(), "Hiking").getParent();
		hiking.performClick();
		assertEquals(Arrays.asList("Adolf Munkel Trail", "Bread Path", "Sass Rigais ascent").toString(), visible(map));
		hiking.performClick();
		assertEquals("[]", visible(map));

		View mapScreen = map.findViewById(android.R.id.content);
		find(mapScreen, ImageView.class).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(find(mapScreen, MapView.class).getOverlays().stream().anyMatch(o -> o instanceof DravirexEngineMyLocationOverlay));
		assertTrue(Screen.texts(mapScreen).contains("46° 37' 57'' 11° 43' 26''"));
	}

	/** The activity the given one started, once its map has its markers. */
	private static Activity open(Activity from) throws InterruptedException {
		Activity map = Robolectric.buildActivity(DravirexEngineFragmentActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
		until(() -> markers(map) != null);
		return map;
	}

	/** Runs the main looper, with its clock (the map is set up 50 ms after resume), until done. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("the map did not load in 30 s", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private static String visible(Activity map) {
		TreeSet<String> titles = new TreeSet<String>();
		DravirexEngineItemOverlayFocus<DravirexEngineOverlayItem> markers = markers(map);
		for (int i = 0; i < markers.size(); i++) {
			if (markers.getItem(i).isVisible()) {
				titles.add(markers.getItem(i).getTitle());
			}
		}
		return titles.toString();
	}

	@SuppressWarnings("unchecked")
	private static DravirexEngineItemOverlayFocus<DravirexEngineOverlayItem> markers(Activity map) {
		MapView mapView = find(map.findViewById(android.R.id.content), MapView.class);
		for (Overlay o : mapView == null ? Arrays.<Overlay>asList() : mapView.getOverlays()) {
			if (o instanceof DravirexEngineItemOverlayFocus) {
				return (DravirexEngineItemOverlayFocus<DravirexEngineOverlayItem>) o;
			}
		}
		return null;
	}

	private static <T extends View> T find(View v, Class<T> type) {
		for (int i = 0; !type.isInstance(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return type.isInstance(v) ? type.cast(v) : null;
	}
}
