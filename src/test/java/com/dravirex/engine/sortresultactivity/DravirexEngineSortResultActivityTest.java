package com.dravirex.engine.sortresultactivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dravirex.R;
import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.regionactivity.DravirexEngineRegionActivity;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineSortResultActivityTest {

	private static final List<String> SHORT_FIRST = Arrays.asList("Adolf Munkel Trail", "Sass Rigais ascent");
	private static final List<String> LONG_FIRST = Arrays.asList("Sass Rigais ascent", "Adolf Munkel Trail");

	private ActivityController<DravirexEngineFragmentActivity> list;
	private ListView results;

	/** The hiking list of the whole province, filtered by subcategory, month and nearness, sorted every way, reset. */
	@Test
	public void filterAndSortHikes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TestContent.install();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ReflectionHelpers.setStaticField(DravirexEngineGPSModule.class, "singletonInstance", null);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location atMunkelTrail = new Location(LocationManager.GPS_PROVIDER);
		atMunkelTrail.setLatitude(46.6325);
		atMunkelTrail.setLongitude(11.7240);
		atMunkelTrail.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(atMunkelTrail);

		Intent hiking = new Intent(app, DravirexEngineRegionActivity.class).putExtra("itemCategory", new int[0])
				.putExtra("itemSubcategory", new int[] {1, 2, 3, 4, 5, 86, 103}).putExtra("title", "Hiking");
		DravirexEngineRegionActivity regions = Robolectric.buildActivity(DravirexEngineRegionActivity.class, hiking).setup().get();
		regions.findViewById(R.id.wholeSouthTyrolButton).performClick();
		list = Robolectric.buildActivity(DravirexEngineFragmentActivity.class, shadowOf(regions).getNextStartedActivity()).setup();
		results = Screen.until(() -> results(list.get()) != null) == null ? null : results(list.get());
		assertEquals(SHORT_FIRST, titles());

		assertEquals(Arrays.asList("Sass Rigais ascent"), filter("Mountain tours"));
		assertEquals(SHORT_FIRST, filter("Reset filter"));
		assertEquals(Arrays.asList("Adolf Munkel Trail"), filter("May"));
		assertEquals(SHORT_FIRST, filter("May"));
		for (int sort : new int[] {R.string.TIME_REQUIRED_DESC, R.string.DISTANCE_DESC, R.string.HEIGHT_DESC, R.string.ELEV_DESC, R.string.DIFFICULTY_DESC}) {
			assertEquals(app.getString(sort), LONG_FIRST, filter(app.getString(sort)));
		}
		for (int sort : new int[] {R.string.TIME_REQUIRED_ASC, R.string.DISTANCE_ASC, R.string.HEIGHT_ASC, R.string.ELEV_ASC, R.string.DIFFICULTY_ASC}) {
			assertEquals(app.getString(sort), SHORT_FIRST, filter(app.getString(sort)));
		}
		assertEquals(SHORT_FIRST, filter("Only entries near me"));
		assertEquals(Arrays.asList("Adolf Munkel Trail"), filter("Radius 15 km", "5 km"));
		assertEquals(5, DravirexEngineCommon.getAroundMeRadius(app));
		assertEquals(SHORT_FIRST, filter("Reset filter"));
	}

	/** Opens the list's filter screen, taps the rows (a radius row picks from its dialog), goes back; the reloaded titles. */
	private List<String> filter(String... taps) throws Exception {
		Screen.withText(list.get().getWindow().getDecorView(), "")
		return titles();
	}

	private static ListView results(Activity a) {
		return null;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		return titles;
	}
}
