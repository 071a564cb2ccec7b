/*
 * Checks tour 101's height-profile tab. The tests cover what its view draws (title, length and
 * legend texts, a marker line where the finger touches, and the location line), the progress
 * dialog's behaviour across pause and resume, and turning the location display off when the
 * position is off the tour. drawn() renders the view into a bitmap and lists the lines and texts
 * that Robolectric's legacy canvas shadow recorded. point() reads the server's track file, so the
 * expected heights and positions come from the same data the app downloads. openProfile() sets the
 * detail field, and most checks rely on that.
 */
package com.dravirex.engine.heightprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class DravirexEngineHeightProfileFragmentTest {

	private StandInServer server;
	/**
	 * Set only by openProfile(), so tests that read it must call that first.
	 */
	private DravirexEngineDetailFragmentManager detail;

	@Before
	public void setUp() throws Exception {
		server = TestContent.install();
		// the GPS module is process-wide; this test's device gives it its location
		ReflectionHelpers.setStaticField(DravirexEngineGPSModule.class, "singletonInstance", null);
	}

	/** Point [lat, lng, height] of pixel column i of tour 101's profile, as the server gives it. */
	private JSONArray point(int i) throws Exception {
		// Entry i of elevation_per_pixel holds latitude, longitude and height at indexes 0, 1 and
		// 2; the image is 600 columns wide, so i runs over those columns.
		return new JSONObject(new String(Files.readAllBytes(new File(server.dataDir(), "tracks/101.json").toPath()), "UTF-8"))
				.getJSONArray("elevation_per_pixel").getJSONArray(i);
	}

	/** What the view draws: a line "<colour> line at <x>" for each line, and each text. */
	private static String drawn(View view) {
		// The bitmap takes the view's laid-out size. Bitmap.createBitmap rejects a width or height
		// of zero, so the view must already be measured.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		// The legacy canvas shadow records each draw call, and the loops below read those records.
		ShadowLegacyCanvas shadow = Shadow.extract(canvas);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < shadow.getLinePaintHistoryCount(); i++) {
			// The colour is printed as unpadded hex ARGB, for example "ffff0000" for opaque red.
			// The line's start x is truncated to an int.
			s.append(Integer.toHexString(shadow.getDrawnLine(i).paint.getColor())).append(" line at ").append((int) shadow.getDrawnLine(i).startX).append('\n');
		}
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			s.append(shadow.getDrawnTextEvent(i).text).append('\n');
		}
		return s.toString();
	}

	/** Opens tour 101 as a result list does and taps the height-profile tab. */
	private View openProfile() throws Exception {
		detail = UserSteps.tourDetail("101");
		ActionBar bar = detail.getSupportActionBar();
		// Tab index 2 is the height-profile tab.
		bar.selectTab(bar.getTabAt(2));
		Screen.until(() -> detail.findViewById(R.id.linLayHeightProf) != null && detail.findViewById(R.id.linLayHeightProf).getVisibility() == View.VISIBLE);
		// The first child of hp_layout is the view that draws the legends and markers.
		return ((ViewGroup) detail.findViewById(R.id.hp_layout)).getChildAt(0);
	}

	@Test
	public void drawsTheTourProfileWithTheDraggedMarker() throws Exception {
		View canvas = openProfile();
		assertEquals(Arrays.asList("Adolf Munkel Trail"), Screen.texts(detail.findViewById(R.id.hp_title)));
		assertTrue(Screen.texts(detail.findViewById(R.id.hp_length)).toString().contains("8.5"));
		// The profile image is 600 px wide, one column per entry of elevation_per_pixel.
		assertEquals(600, ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.heightprofileimage)).getDrawable()).getBitmap().getWidth());
		String legends = drawn(canvas);
		assertTrue(legends, legends.contains("8.5 km") && legends.contains("2280 m"));

		// a long press, then the finger sets the marker, which shows the height there
		View layout = detail.findViewById(R.id.hp_layout);
		// The long press comes first, so that the following touch sets the marker.
		layout.performLongClick();
		// Maps column 200.5 to view pixels. If the view were 1200 px wide, x = round(401.0) = 401,
		// and 401 × 600 / 1200 = 200 in integer arithmetic, so the expected height is that of
		// column 200.
		int x = Math.round(200.5f * canvas.getWidth() / 600);
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
		String marker = drawn(canvas);
		// OR-ing 0xFF000000 makes STANDARD_COLOR opaque, so its hex matches the paint colour as
		// drawn. The height is read back at the same column the touch maps to.
		assertTrue(marker, marker.contains(Integer.toHexString(DravirexEngineCommon.STANDARD_COLOR | 0xFF000000) + " line")
				&& marker.contains(point(x * 600 / canvas.getWidth()).getInt(2) + " m"));
	}

	/** Pausing the screen while the profile still loads closes the progress dialog; resuming loads it again. */
	@Test
	public void pausingWhileLoadingClosesTheProgressDialog() throws Exception {
		// Tasks handed to this executor never run, so the profile never finishes loading and its
		// progress dialog stays up.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
		});
		// Built directly with the tour id and the TOUR detail type, so the screen can be paused
		// and resumed through its controller.
		ActivityController<DravirexEngineDetailFragmentManager> screen = Robolectric.buildActivity(DravirexEngineDetailFragmentManager.class,
				new Intent(RuntimeEnvironment.getApplication(), DravirexEngineDetailFragmentManager.class).putExtra("id", "101")
						.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.TOUR.getCode())).setup();
		ActionBar bar = screen.get().getSupportActionBar();
		bar.selectTab(bar.getTabAt(2));
		String generating = screen.get().getString(R.string.generatingHP);
		// Waits until the latest dialog is a ProgressDialog showing the generating text, which
		// marks the load as started.
		Screen.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(generating));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());

		screen.pause();
		// Pausing dismisses the loading dialog.
		assertFalse(loading.isShowing());
		screen.resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Resuming starts the load again, which shows a new dialog rather than the dismissed one.
		assertTrue(ShadowDialog.getLatestDialog() != loading && ShadowDialog.getLatestDialog().isShowing());
	}

	/** The closest profile point to the location is marked; a location off the tour turns the display off. */
	@Test
	public void marksTheLocationOnTheProfileAndFailsOffTheTour() throws Exception {
		JSONArray point = point(150);
		LocationManager locations = TestContent.newGpsModule(true);
		// The device's last known position is exactly profile column 150.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, TestContent.gpsFix(point.getDouble(0), point.getDouble(1)));

		View canvas = openProfile();
		ImageView locateMe = (ImageView) detail.findViewById(R.id.hp_locateme);
		locateMe.performClick();
		// showMyLocation is a static field, so its value is kept across fragment instances, not
		// per screen.
		assertTrue(DravirexEngineHeightProfileFragment.showMyLocation);
		assertEquals(R.drawable.locate_me_android_aktiv, shadowOf(locateMe.getDrawable()).getCreatedFromResId());
		String drawn = drawn(canvas);
		// The location line is red at column 150 scaled to the view: with a 1200 px view,
		// (int)(150 × 2.0) = 300.
		assertTrue(drawn, drawn.contains("ffff0000 line at " + (int) (150 * (canvas.getWidth() / 600f))));

		// A point in Rome, far from the tour, is passed straight to the fragment found by the tag
		// "hoehenprofil".
		Location rome = new Location(LocationManager.GPS_PROVIDER);
		rome.setLatitude(41.9);
		rome.setLongitude(12.5);
		((DravirexEngineHeightProfileFragment) detail.getSupportFragmentManager().findFragmentByTag("hoehenprofil")).onLocationChanged(rome);
		assertFalse(DravirexEngineHeightProfileFragment.showMyLocation);
		// Being off the tour switches the flag off and puts back the inactive locate-me icon.
		assertEquals(R.drawable.locate_me_android_inaktiv, shadowOf(locateMe.getDrawable()).getCreatedFromResId());
	}
}
