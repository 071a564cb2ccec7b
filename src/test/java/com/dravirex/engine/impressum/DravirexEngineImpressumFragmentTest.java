/*
 * Robolectric test of the impressum tile. It installs the test content, opens the tile from the
 * home screen and finds the WebView. It then checks the last loadDataWithBaseURL call: the base
 * URL must point at the bundled impressum assets, and the data must be the English page, the
 * language of Robolectric's default locale.
 */
package com.dravirex.engine.impressum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;

import de.torderen.tourguide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineImpressumFragmentTest {

	/** The impressum tile shows the bundled page of the device language. */
	@Test
	public void showsBundledPage() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TestContent.install();
		// The tile is opened by its key and the localised impressum label.
		Activity activity = UserSteps.tile("impressum", app.getString(R.string.impressum));
		WebView page = Screen.find(activity.findViewById(android.R.id.content), WebView.class);
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page).getLastLoadDataWithBaseURL();
		// The base URL is the asset folder, so relative links in the loaded page resolve to
		// bundled files.
		assertEquals("file:///android_asset/impressum/", shown.baseUrl);
		// The page text is used as the failure message, so a mismatch prints what was loaded.
		assertTrue(shown.data, shown.data.startsWith("<!DOCTYPE html><html lang=\"en\">") && shown.data.contains("<h1>Imprint</h1>"));
	}
}
