package com.dravirex.engine.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.dravirex.R;
import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineInfoFragmentTest {

	private static final List<String> TOURS = Arrays.asList("Adolf Munkel Trail", "Sass Rigais ascent");

	/** The near-me list holds tours and POIs; its bar shows one group at a time. */
	@Test
	public void switchBetweenToursAndPois() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TestContent.install();
		TestContent.fixAtMunkelTrail();
		Activity list = UserSteps.tile("aroundme", app.getString(R.string.NEAR));
		View screen = list.findViewById(android.R.id.content);
		assertEquals(TOURS, Screen.titles(screen));
		Screen.withText(screen, app.getString(R.string.pois)).performClick();
		assertEquals(Arrays.asList("Genova Hut", "Hotel Odle"), Screen.titles(screen));
		assertNotNull(Screen.withText(screen, "Filter: Radius 15km / " + app.getString(R.string.NAME_ASC)));
		Screen.withText(screen, app.getString(R.string.tours)).performClick();
		assertEquals(TOURS, Screen.titles(screen));
	}
}
