/*
 * Drives the emergency tile's WebView page. The page first shows a placeholder for the position
 * and then, once a GPS fix comes in, the coordinates in degrees, minutes and seconds. Call links
 * are triggered by passing their URL to the page's WebViewClient. Confirming the dialog that
 * follows then starts ACTION_DIAL for the number. The second test makes starting an activity fail,
 * as on a device without a dialer, and expects the screen to stay open.
 */
package com.dravirex.engine.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;

import de.torderen.tourguide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineEmergencyFragmentTest {

	/** The page first says the position is unknown, shows it once a fix arrives, and a tapped number goes to the dialer after the confirm. */
	@Test
	public void positionAndCall() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestContent.install();
		// The returned LocationManager is the one whose fixes the page receives, so later fixes
		// are simulated through it.
		LocationManager lm = TestContent.newGpsModule(true);

		Activity activity = UserSteps.tile("emergency", app.getString(R.string.emergency));
		WebView page = Screen.find(activity.findViewById(android.R.id.content), WebView.class);
		// The HTML is loaded as data with the asset folder as base URL, so call links resolve to
		// URLs under it, such as ".../call112".
		assertEquals("file:///android_asset/emergency/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<b>position unknown</b>"));

		shadowOf(lm).simulateLocation(TestContent.gpsFix(46.5, -11.375));
		shadowOf(Looper.getMainLooper()).idle();
		String data = shadowOf(page).getLastLoadDataWithBaseURL().data;
		// Worked value: 46.5 gives 46° and 0.5 × 60 = 30 minutes. -11.375 gives -11° and 0.375 ×
		// 60 = 22.5 minutes, that is 22' 30''.
		assertTrue(data, data.contains("<b>46° 30' 0'' -11° 22' 30''</b>"));
		// No COORDS token is left, so the placeholder was fully replaced by the coordinates.
		assertFalse(data.contains("COORDS"));

		// Calls the client directly, just as a tap on the call link would; the number after "call"
		// becomes the one dialled.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/emergency/call112");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirm title is the "dial" string followed by the number taken from the link.
		assertEquals(app.getString(R.string.dial) + " 112", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:112", dial.getDataString());
	}

	/** On a device without a dialer app the confirmed call does nothing, and the page stays. */
	@Test
	public void callWithoutDialer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestContent.install();
		TestContent.newGpsModule(true);
		Activity activity = UserSteps.tile("emergency", app.getString(R.string.emergency));
		// With activity checking on, Robolectric's startActivity throws ActivityNotFoundException
		// for an intent that no activity resolves, which stands for a missing dialer.
		shadowOf(app).checkActivities(true);
		WebView page = Screen.find(activity.findViewById(android.R.id.content), WebView.class);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/emergency/call118");
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The activity is not finishing, so the failed start was handled without closing the
		// screen.
		assertFalse(activity.isFinishing());
	}
}
