package com.dravirex.engine.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dravirex.TestContent;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineEmergencyFragmentTest {

	/** The page first says the position is unknown, shows it once a fix arrives, and a tapped number goes to the dialer after the confirm. */
	@Test
	public void positionAndCall() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestContent.install();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// the GPS module is a process-wide singleton; this test's one must listen to this test's location manager
		ReflectionHelpers.setStaticField(DravirexEngineGPSModule.class, "singletonInstance", null);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		Intent intent = new Intent(app, DravirexEngineFragmentActivity.class)
				.putExtra("fragmentClass", DravirexEngineEmergencyFragment.class.getName())
				.putExtra("title", app.getString(R.string.emergency)).putExtra("tag", "emergency");
		Activity activity = Robolectric.buildActivity(DravirexEngineFragmentActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		WebView page = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals("file:///android_asset/emergency/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<b>position unknown</b>"));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(46.5);
		fix.setLongitude(-11.375);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		String data = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(data, data.contains("<b>46° 30' 0'' -11° 22' 30''</b>"));
		assertFalse(data.contains("COORDS"));

		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/emergency/call112");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.dial) + " 112", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:112", dial.getDataString());
	}
}
