package com.dravirex.engine.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.dravirex.TestContent;
import com.dravirex.UserSteps;

import de.torderen.tourguide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineWeatherFragmentTest {

	/**
	 * The weather tile's screen (English device, so the Italian texts) shows the server's weather
	 * of today and tomorrow and the four-day forecast from tomorrow on.
	 */
	@Test
	public void showsTheServersWeather() throws Exception {
		TestContent.install();
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = UserSteps.tile("weather", app.getString(R.string.weather));
		View today = activity.findViewById(R.id.weather_today);
		View tomorrow = activity.findViewById(R.id.weather_tomorrow);
		assertEquals("Oggi soleggiato, nel pomeriggio nubi cumuliformi.\nVento debole da nord-ovest.\nMassime tra 18 e 24 gradi.",
				text(today, R.id.weather_condition_text));
		assertTrue(text(tomorrow, R.id.weather_condition_text).startsWith("Domani variabile"));
		assertEquals("  2600m", text(today, R.id.weather_snowline_text));
		String day1 = text(activity.getWindow().getDecorView(), R.id.weather_forecast_day1_title);
		assertTrue(day1.length() > 0 && text(tomorrow, R.id.weather_dateField).contains(" " + day1 + " "));
		assertTrue(text(activity.getWindow().getDecorView(), R.id.weather_forecast_day4_max).matches("\\d+°"));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
