package com.dravirex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.dravirex.mainmenu.DravirexLaunchTilesActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The steps a returning user of South Tyrol takes through the screens. */
public final class UserSteps {

	private UserSteps() {
	}

	/**
	 * Opens the home screen on the stand-in's content as a returning user, who has granted the
	 * start-up permissions and whose one-time database migration is done, and waits for its
	 * update check.
	 */
	public static DravirexLaunchTilesActivity home() throws Exception {
		TestContent.install();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("dravirex_database_migration_v1", true).commit();
		DravirexLaunchTilesActivity home = Robolectric.buildActivity(DravirexLaunchTilesActivity.class).setup().get();
		Screen.afterProgress();
		return home;
	}

	/** Taps what shows text: the view itself, its first ancestor that takes taps, or its list row. */
	public static void tap(Activity screen, String text) {
		View v = Screen.withText(screen.getWindow().getDecorView(), text);
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		if (v.hasOnClickListeners()) {
			v.performClick();
		} else {
			ListView list = (ListView) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen that screen started last, as the system does, and waits for its loading. */
	public static Activity next(Activity screen) throws Exception {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		Screen.afterProgress();
		return next;
	}
}
