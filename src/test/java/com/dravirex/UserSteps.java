package com.dravirex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesActivity;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesModel;
import com.dravirex.engine.regionactivity.DravirexEngineRegionActivity;
import com.dravirex.mainmenu.DravirexLaunchTilesActivity;

import java.time.Duration;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The steps a user takes through the screens: opening them as the app does, tapping, filling in. */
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
		// The permissions are granted before the screen is built, as a returning user has them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		DravirexLaunchTilesActivity home = Robolectric.buildActivity(DravirexLaunchTilesActivity.class).setup().get();
		// Waits until the update check's progress dialog has closed.
		Screen.afterProgress();
		return home;
	}

	/** Opens the home screen as a returning user whose last update check was just now, so it starts none. */
	public static DravirexLaunchTilesActivity homeCheckedForUpdatesJustNow() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("last_update_check", System.currentTimeMillis() / 1000).commit();
		return Robolectric.buildActivity(DravirexLaunchTilesActivity.class).setup().get();
	}

	/** Opens the screen of a home tile as the home screen does for a tap on it (clickOnTag), and waits for its loading. */
	public static Activity tile(String tag, String title) throws Exception {
		// clickOnTag starts the tile's screen from this plain activity, and next then opens
		// whatever it started.
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		DravirexEngineLaunchTilesActivity.clickOnTag(new DravirexEngineLaunchTilesModel("x", title, 0, tag), home);
		return next(home);
	}

	/**
	 * The whole province's result list of the subcategories, as the region chooser's button opens
	 * it for a sub-category tile, once it has loaded its rows.
	 */
	public static ActivityController<DravirexEngineFragmentActivity> wholeProvinceList(int... subcategories) throws Exception {
		Intent tile = new Intent(RuntimeEnvironment.getApplication(), DravirexEngineRegionActivity.class)
				.putExtra("itemCategory", new int[0]).putExtra("itemSubcategory", subcategories).putExtra("title", "Results");
		Activity regions = Robolectric.buildActivity(DravirexEngineRegionActivity.class, tile).setup().get();
		// The button starts the list screen, which is then built from that very intent so that its
		// extras arrive.
		regions.findViewById(R.id.wholeSouthTyrolButton).performClick();
		ActivityController<DravirexEngineFragmentActivity> list = Robolectric.buildActivity(DravirexEngineFragmentActivity.class,
				shadowOf(regions).getNextStartedActivity()).setup();
		// The list view exists right after setup, but its rows are filled later.
		ListView rows = Screen.find(list.get().findViewById(android.R.id.content), ListView.class);
		Screen.afterProgress();
		// Waiting for the dialog is not enough, so this also waits for at least one row. An empty
		// result times out after 30 s.
		Screen.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		return list;
	}

	/** The detail screen of a tour as its list row opens it. */
	public static DravirexEngineDetailFragmentManager tourDetail(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DravirexEngineDetailFragmentManager.class)
				.putExtra("id", id).putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.TOUR.getCode());
		return Robolectric.buildActivity(DravirexEngineDetailFragmentManager.class, intent).setup().get();
	}

	/**
	 * Taps what shows text: the view itself, its first ancestor that takes taps, or its list row.
	 * A row of the screen's list that is out of sight is tapped as the list's adapter makes it.
	 */
	public static void tap(Activity screen, String text) {
		View v = Screen.withText(screen.getWindow().getDecorView(), text);
		ListView rows = Screen.find(screen.findViewById(android.R.id.content), ListView.class);
		// If nothing on screen shows the text, rows built from the first list's adapter are
		// searched too. This assumes that list has an adapter.
		for (int i = 0; v == null && rows != null && i < rows.getAdapter().getCount(); i++) {
			v = Screen.withText(rows.getAdapter().getView(i, null, rows), text);
		}
		if (v == null) {
			throw new AssertionError("nothing shows " + text + " in " + Screen.texts(screen.getWindow().getDecorView()));
		}
		// Climbs to the first view with a click listener or to a direct child of a ListView.
		// Precondition: the text lies under one of them.
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		if (v.hasOnClickListeners()) {
			v.performClick();
		} else {
			ListView list = (ListView) v.getParent();
			// The position comes from the list itself, so the item id matches the tapped row.
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		}
		// Runs only what the tap posted for now. Work posted with a delay stays queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the next screen that screen started, as the system does, and waits for its loading. */
	public static Activity next(Activity screen) throws Exception {
		Screen.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
		// getNextStartedActivity consumes the intent, so a later call sees the screen started
		// after it.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		Screen.afterProgress();
		return next;
	}

	/** A finger tap just above the point on the map, where a marker's pin is drawn. */
	public static void tapOnMap(MapView mapView, IGeoPoint point) {
		// Drawing first lays out the map and sizes it, so the projection matches what a finger
		// would hit.
		Screen.draw(mapView);
		Point p = mapView.getProjection().toPixels(point, null);
		long t = SystemClock.uptimeMillis();
		// Down and up fall 10 px above the point, where the pin is drawn, and 50 ms apart, which
		// counts as a tap.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 10, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 10, 0));
		// Half a second of looper clock lets the map's delayed tap handling run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Fills the registration form with a new account (password secret7) and taps its register button. */
	public static void register(Activity form, String login, String email, String firstName, String lastName) {
		// ids and values must stay in the same order. Both password fields get the same value.
		int[] ids = {R.id.register_login, R.id.register_password, R.id.register_password_reply, R.id.register_email, R.id.register_prename, R.id.register_lastname};
		String[] values = {login, "secret7", "secret7", email, firstName, lastName};
		for (int i = 0; i < ids.length; i++) {
			((TextView) form.findViewById(ids[i])).setText(values[i]);
		}
		ViewGroup fields = (ViewGroup) form.findViewById(R.id.register_lastname).getParent();
		// The register button is taken to be the last child of the fields' container.
		fields.getChildAt(fields.getChildCount() - 1).performClick();
	}
}
