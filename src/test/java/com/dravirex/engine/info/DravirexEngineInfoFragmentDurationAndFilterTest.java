/*
 * Robolectric tests of tour lists. The first seeds one tour, opens the whole-province list and
 * reads the texts of its last row to check the duration format. The second stores both POI filters
 * and a main-list region filter, opens the sponsor tile's stores tab, and checks that only the POI
 * keys are cleared.
 */
package com.dravirex.engine.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.dravirex.DravirexAdSponsorFragmentManager;
import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
import com.dravirex.engine.DravirexEngineFragmentActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sqlite.database.sqlite.SQLiteDatabase;

/** Tour lists show durations as h:mm and a list with its own tag starts without its old filters. */
@RunWith(RobolectricTestRunner.class)
public class DravirexEngineInfoFragmentDurationAndFilterTest {

	@Test
	public void tourListShowsDurationsWithTwoDigitMinutes() throws Exception {
		// The last argument of tour is the duration in minutes.
		SQLiteDatabase db = TestContent.unpackShippedWithRegion();
		// A duration of 125 minutes is 2 hours and 5 minutes, so the row must show "2:05", with
		// the minutes padded to two digits.
		TestContent.tour(db, 1, "Short walk", 46.5, 11.3, 125);
		db.close();

		DravirexEngineFragmentActivity list = UserSteps.wholeProvinceList(10).get();
		ListView listView = Screen.find(list.getWindow().getDecorView(), ListView.class);
		// The last row's view is built straight from the adapter with no view to reuse, and all
		// its texts are collected.
		List<String> texts = Screen.texts(listView.getAdapter().getView(listView.getAdapter().getCount() - 1, null, listView));
		// The collected texts are the failure message, so a miss shows what the row held.
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("2:05")));
	}

	@Test
	public void sponsorStoresListClearsItsOwnStoredFiltersNotTheMainList() throws Exception {
		TestContent.unpackShipped().close();
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("dravirex", Context.MODE_PRIVATE);
		// Three POI filter keys and the main list's region_key are stored, all in the "dravirex"
		// preferences file.
		prefs.edit().putString("poisregion_key", "5").putString("poiscategory_key", "poi_10").putString("poismonth_key", "3")
				.putString("region_key", "5").commit();

		Activity sponsor = UserSteps.tile("adsponsor", "Sponsor");
		assertEquals(DravirexAdSponsorFragmentManager.class, sponsor.getClass());
		DravirexAdSponsorFragmentManager tabs = (DravirexAdSponsorFragmentManager) sponsor;
		// Item 1 is the stores tab; the wait returns once the fragment tagged "stores" is
		// attached.
		tabs.getSupportActionBar().setSelectedNavigationItem(1);
		Screen.until(() -> tabs.getSupportFragmentManager().findFragmentByTag("stores") != null);

		// The three POI keys must be gone once the stores list has opened.
		assertEquals(null, prefs.getString("poisregion_key", null));
		assertEquals(null, prefs.getString("poiscategory_key", null));
		assertEquals(null, prefs.getString("poismonth_key", null));
		// The main list's region filter must keep its value "5".
		assertEquals("5", prefs.getString("region_key", null));
	}
}
