/*
 * Robolectric tests, run with a landscape configuration, of the height profile of downloaded
 * tours. Both tests seed the shipped database and the tours' download folders through the helper
 * that writes a DRAVIREX_GPX row, a cached PNG and optionally a samples JSON. The first test opens
 * the height-profile tab of tour 1 and then tour 2 while offline, and checks that tour 2 shows the
 * no-profile message rather than tour 1's profile. The second test builds the samples and image
 * providers directly, for tour 1 and then tour 2, and checks that each returns only its own tour's
 * data.
 */
package com.dravirex.engine.heightprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;

import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.heightprofile.provider.DravirexEngineHeightProfilJSONProvider;
import com.dravirex.engine.heightprofile.provider.DravirexEngineHeightProfileBitmapProvider;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import de.torderen.tourguide.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sqlite.database.sqlite.SQLiteDatabase;

/** The height profile (a landscape screen) of a downloaded tour shows that tour's samples or none. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DravirexEngineHeightProfileFragmentToursTest {

	@Test
	public void aTourWithoutSamplesShowsNoProfileRatherThanThePreviousTours() throws Exception {
		// Both tours get a list row; the database is closed once seeded, before any screen is
		// opened.
		SQLiteDatabase db = TestContent.unpackShippedWithRegion();
		TestContent.tour(db, 1, "With samples", 46.50, 11.00, 60);
		TestContent.tour(db, 2, "Without samples", 46.60, 11.10, 60);
		// Tour 1 gets two sample triples and an axis block; the triples' first two values match
		// the tour's position given above.
		downloaded(db, 1, "{\"elevation_per_pixel\":[[46.5,11.0,1000],[46.51,11.01,1200]],"
				+ "\"axis\":{\"km\":{\"x\":[[0,0],[100,1.5]],\"y\":[[0,1000],[50,1200]]}}}");
		// Tour 2 gets an image row and PNG but no samples file, so it has nothing to plot.
		downloaded(db, 2, null);
		db.close();
		// With no active network info the screens see the device as offline, so a profile can only
		// come from the downloaded files.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);

		DravirexEngineDetailFragmentManager first = heightProfileOfTour("1");
		// Waits until tour 1's profile layout is visible before going on to tour 2.
		Screen.until(() -> first.findViewById(R.id.linLayHeightProf).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, first.findViewById(R.id.linLayHeightProf).getVisibility());

		DravirexEngineDetailFragmentManager second = heightProfileOfTour("2");
		String noProfile = second.getString(R.string.noProfile);
		// The wait ends on either outcome, so a screen that wrongly shows a profile makes the next
		// assertion fail rather than timing out.
		Screen.until(() -> noProfile.equals(latestMessage()) || second.findViewById(R.id.linLayHeightProf).getVisibility() == View.VISIBLE);
		assertEquals(noProfile, latestMessage());
		// Any state other than VISIBLE passes, so both GONE and INVISIBLE count as no profile.
		assertTrue(second.findViewById(R.id.linLayHeightProf).getVisibility() != View.VISIBLE);
	}

	/** Each provider keeps its own tour after one for another tour is made; a tour without an image row has no bitmap. */
	@Test
	public void eachProviderKeepsItsOwnTour() throws Exception {
		SQLiteDatabase db = TestContent.unpackShippedWithRegion();
		// Only tour 1 is seeded here, so tour 2 has neither a GPX row nor a folder.
		downloaded(db, 1, "{\"elevation_per_pixel\":[[46.5,11.0,1000],[46.51,11.01,1200]]}");
		db.close();

		// Tour 1's providers are made first; tour 2's are made afterwards, before tour 1's are
		// read.
		DravirexEngineHeightProfilJSONProvider samples = new DravirexEngineHeightProfilJSONProvider(1, false);
		DravirexEngineHeightProfileBitmapProvider image = new DravirexEngineHeightProfileBitmapProvider(1);
		assertNull(new DravirexEngineHeightProfilJSONProvider(2, false).getJsonString());
		assertNull(new DravirexEngineHeightProfileBitmapProvider(2).getOfflineBitmap());
		// The JSON holds two triples, so tour 1 still yields two samples after tour 2's providers
		// exist.
		assertEquals(2, samples.getHeightPerPixel().size());
		assertNotNull(image.getOfflineBitmap());
	}

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been shown; otherwise the message is turned into a
		// String.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** A tour folder as the download leaves it: the profile image and, if given, the samples. */
	private static void downloaded(SQLiteDatabase db, int id, String samples) throws Exception {
		// The cached image's file name is the MD5 of this URL.
		String image = "http://127.0.0.1:9/heightprofiles/" + id + ".png";
		// ID and ITEM_ID both take the tour id; URL is empty and LAST_UPDATE is zero.
		TestContent.insert(db, "DRAVIREX_GPX", "ID", id, "ITEM_ID", id, "URL", "", "IMAGE_URL", image, "LAST_UPDATE", 0);
		File folder = new File(DravirexEngineCommon.DRAVIREX_DOWNLOAD_TOURS + "/" + id);
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, DravirexEngineCoreUtils.md5(image)))) {
			// A 20 by 10 ARGB bitmap is written as PNG; PNG is lossless, so the quality of 100 has
			// no effect.
			Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// With null samples no JSON file is written, which is how a tour without samples is
		// modelled.
		if (samples != null) {
			Files.write(new File(folder, id + ".json").toPath(), samples.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The detail screen of a tour as its list row opens it, on its height-profile tab. */
	private static DravirexEngineDetailFragmentManager heightProfileOfTour(String id) throws Exception {
		DravirexEngineDetailFragmentManager detail = UserSteps.tourDetail(id);
		// Navigation item 2 is the height-profile tab.
		detail.getSupportActionBar().setSelectedNavigationItem(2);
		// Returns only once the fragment tagged "hoehenprofil" is attached, so callers can look up
		// its views.
		Screen.until(() -> detail.getSupportFragmentManager().findFragmentByTag("hoehenprofil") != null);
		return detail;
	}
}
