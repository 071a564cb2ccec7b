package com.dravirex.engine.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dravirex.R;
import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesActivity;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesModel;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineInfoFragmentTest {

	private static final List<String> TOURS = Arrays.asList("Adolf Munkel Trail", "Sass Rigais ascent");

	/** The near-me list holds tours and POIs; its bar shows one group at a time. */
	@Test
	public void switchBetweenToursAndPois() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TestContent.install();
		fixAtMunkelTrail();
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		DravirexEngineLaunchTilesActivity.clickOnTag(new DravirexEngineLaunchTilesModel("F", app.getString(R.string.NEAR), 0, "aroundme"), home);
		Activity list = Robolectric.buildActivity(DravirexEngineFragmentActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		Screen.afterProgress();
		View screen = list.findViewById(android.R.id.content);
		assertEquals(TOURS, titles(screen));
		Screen.withText(screen, app.getString(R.string.pois)).performClick();
		assertEquals(Arrays.asList("Genova Hut", "Hotel Odle"), titles(screen));
		assertNotNull(Screen.withText(screen, "Filter: Radius 15km / " + app.getString(R.string.NAME_ASC)));
		Screen.withText(screen, app.getString(R.string.tours)).performClick();
		assertEquals(TOURS, titles(screen));
	}

	/** Location allowed, GPS on, and a fresh fix at the start of tour 101; the GPS module made anew to see them. */
	public static void fixAtMunkelTrail() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ReflectionHelpers.setStaticField(DravirexEngineGPSModule.class, "singletonInstance", null);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(46.6325);
		fix.setLongitude(11.7240);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
	}

	/** The titles of the rows the result list under screen holds. */
	public static List<String> titles(View screen) {
		ListView results = find(screen);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < results.getAdapter().getCount(); i++) {
			titles.add(((DravirexEngineBean) results.getAdapter().getItem(i)).getTile());
		}
		return titles;
	}

	private static ListView find(View v) {
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = find(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return v instanceof ListView ? (ListView) v : null;
	}
}
