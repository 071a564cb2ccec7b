package com.dravirex.engine.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.dravirex.DravirexAdSponsorFragmentManager;
import com.dravirex.SlipTestContent;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesActivity;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesModel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.sqlite.database.sqlite.SQLiteDatabase;

/** Tour lists show durations as h:mm and a list with its own tag starts without its old filters. */
@RunWith(RobolectricTestRunner.class)
public class DravirexEngineInfoFragmentSlipTest {

	@Test
	public void tourListShowsDurationsWithTwoDigitMinutes() throws Exception {
		SQLiteDatabase db = SlipTestContent.unpackWithRegion();
		SlipTestContent.tour(db, 1, "Short walk", 46.5, 11.3, 125);
		db.close();

		DravirexEngineFragmentActivity list = SlipTestContent.tourList();
		ListView listView = SlipTestContent.find(list.getWindow().getDecorView(), ListView.class);
		List<String> texts = SlipTestContent.texts(listView.getAdapter().getView(listView.getAdapter().getCount() - 1, null, listView));
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("2:05")));
	}

	@Test
	public void sponsorStoresListClearsItsOwnStoredFiltersNotTheMainList() throws Exception {
		SlipTestContent.unpack().close();
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences prefs = home.getSharedPreferences("dravirex", Context.MODE_PRIVATE);
		prefs.edit().putString("poisregion_key", "5").putString("poiscategory_key", "poi_10").putString("poismonth_key", "3")
				.putString("region_key", "5").commit();

		DravirexEngineLaunchTilesActivity.clickOnTag(new DravirexEngineLaunchTilesModel("x", "Sponsor", 0, "adsponsor"), home);
		Intent sponsor = shadowOf(home).getNextStartedActivity();
		assertEquals(DravirexAdSponsorFragmentManager.class.getName(), sponsor.getComponent().getClassName());
		DravirexAdSponsorFragmentManager tabs = Robolectric.buildActivity(DravirexAdSponsorFragmentManager.class, sponsor).setup().get();
		tabs.getSupportActionBar().setSelectedNavigationItem(1);
		SlipTestContent.await(() -> tabs.getSupportFragmentManager().findFragmentByTag("stores") != null);

		assertEquals(null, prefs.getString("poisregion_key", null));
		assertEquals(null, prefs.getString("poiscategory_key", null));
		assertEquals(null, prefs.getString("poismonth_key", null));
		assertEquals("5", prefs.getString("region_key", null));
	}
}
