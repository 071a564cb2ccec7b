/*
 * Tests the weather screen reached from the weather launch tile: the texts it takes from the
 * server's answer, leaving the screen while loading, and cancelling the load. Two tests open the
 * screen with openWhileLoading, which starts it the way the home tile does and builds the started
 * activity from the recorded intent without waiting for the load. The tests then decide when the
 * background work runs, either by holding the AsyncTask runnables or by polling until the task has
 * finished.
 */
package com.dravirex.engine.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesActivity;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesModel;

import de.torderen.tourguide.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
		// The three lines of the condition arrive as one text joined by newlines.
		assertEquals("Oggi soleggiato, nel pomeriggio nubi cumuliformi.\nVento debole da nord-ovest.\nMassime tra 18 e 24 gradi.",
				text(today, R.id.weather_condition_text));
		assertTrue(text(tomorrow, R.id.weather_condition_text).startsWith("Domani variabile"));
		// The two leading spaces are part of the expected snowline text.
		assertEquals("  2600m", text(today, R.id.weather_snowline_text));
		String day1 = text(activity.getWindow().getDecorView(), R.id.weather_forecast_day1_title);
		// Forecast day 1 is tomorrow: its title must appear, with a space on each side, inside
		// tomorrow's date field.
		assertTrue(day1.length() > 0 && text(tomorrow, R.id.weather_dateField).contains(" " + day1 + " "));
		// The day-4 maximum must be one or more digits followed by the degree sign.
		assertTrue(text(activity.getWindow().getDecorView(), R.id.weather_forecast_day4_max).matches("\\d+°"));
	}

	/** Leaving the screen while the weather still loads does not crash the app when the load ends. */
	@Test
	public void leavingWhileLoading() throws Exception {
		List<Runnable> loads = new ArrayList<Runnable>();
		// AsyncTask work goes into this list instead of running, so the load is held until the
		// screen has been destroyed.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<? extends Activity> screen = openWhileLoading();
		screen.pause().stop().destroy();
		// Runs the held loads after destroy; the test passes if neither this nor the following
		// idle throws.
		loads.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The user cancels the loading after the server has answered: the screen stays empty, and on
	 * coming back to it the weather loads again.
	 */
	@Test
	public void loadsAgainAfterCancelledLoading() throws Exception {
		ActivityController<? extends Activity> screen = openWhileLoading();
		DravirexEngineWeatherFragment weather = (DravirexEngineWeatherFragment) ((FragmentActivity) screen.get())
				.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Polls every 20 ms for up to 30 seconds until the fragment's error field turns false,
		// which the test takes as the server having answered.
		for (long end = System.currentTimeMillis() + 30000; weather.error && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		Dialog loading = ShadowDialog.getLatestDialog();
		// Calls the dialog's cancel listener directly, as a user cancel would, and then dismisses
		// the dialog.
		shadowOf(loading).getOnCancelListener().onCancel(loading);
		loading.dismiss();
		// Waits until the fwd task has finished, so the cancelled load is over before the screen
		// is paused and resumed.
		Screen.until(() -> weather.fwd.getStatus() == AsyncTask.Status.FINISHED);
		screen.pause().resume();
		// Waits for the new load's progress to end before checking that the scroll view is
		// visible.
		Screen.afterProgress();
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.weatherScrollView).getVisibility());
	}

	/** Opens the weather tile's screen as the home screen does, without waiting for its loading. */
	private static ActivityController<? extends Activity> openWhileLoading() throws Exception {
		TestContent.install();
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		// Calls the tile's click handler with a model tagged weather on a blank activity, then
		// waits for it to start a screen.
		DravirexEngineLaunchTilesActivity.clickOnTag(new DravirexEngineLaunchTilesModel("x", "Weather", 0, "weather"), home);
		Screen.until(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent intent = shadowOf(home).getNextStartedActivity();
		// Loads the class named in the intent by reflection and builds it with that intent, so the
		// extras the tile set reach the screen.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
