package com.dravirex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.dravirex.R;
import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class DravirexURLActivityTest {

	/**
	 * A scanned tour link opens that tour's detail, a POI link the POI's; a link of another kind,
	 * or one without an id, shows the error and goes back.
	 */
	@Test
	public void linkOpensDetailOrError() throws Exception {
		TestContent.install();
		Intent detail = shadowOf(open("dravirex://qr/tour/101")).getNextStartedActivity();
		assertEquals(DravirexEngineDetailFragmentManager.class.getName(), detail.getComponent().getClassName());
		assertEquals("101", detail.getStringExtra("id"));
		// The qr_code extra marks the detail as opened from a scanned link.
		assertTrue(detail.getBooleanExtra("qr_code", false));
		DravirexEngineDetailFragmentManager tour = Robolectric.buildActivity(DravirexEngineDetailFragmentManager.class, detail).setup().get();
		// Building the detail screen confirms that id 101 resolves to the tour: the test waits
		// until its action bar shows the tour's title.
		Screen.until(() -> "Adolf Munkel Trail".equals(tour.getSupportActionBar().getTitle()));

		detail = shadowOf(open("dravirex://qr/poi/201")).getNextStartedActivity();
		assertEquals("201", detail.getStringExtra("id"));
		// detail_type 2 marks the POI case.
		assertEquals(2, detail.getIntExtra("detail_type", 0));

		Activity bad = open("dravirex://qr/article/5");
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(bad.getString(R.string.ELEMENT_ERROR), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
		// Confirming the error finishes the screen and starts nothing else.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bad.isFinishing());
		assertNull(shadowOf(bad).getNextStartedActivity());

		// A link that stops after the kind, with no id segment, gets the same error as a link of
		// the wrong kind.
		Activity shortLink = open("dravirex://qr/tour");
		error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(bad.getString(R.string.ELEMENT_ERROR), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
		assertNull(shadowOf(shortLink).getNextStartedActivity());
	}

	private static Activity open(String link) throws Exception {
		Activity a = Robolectric.buildActivity(DravirexURLActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
		StandInApp.point();
		// Runs the main-looper work due within 10 ms, so anything the activity posted on start has
		// run before the caller inspects it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		return a;
	}
}
