/*
 * Robolectric tests of the near-me list, the sponsor's product list and the hotel's tour tab. Each
 * test installs the test content and some write extra rows or preferences before opening the
 * screen. The near-me test switches the bar between tours and POIs. The sponsor test adds one
 * article and a stored search term. The hotel test stores a sub-region id. Each then compares the
 * titles shown.
 */
package com.dravirex.engine.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.dravirex.R;
import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.hotel.fragmentmanager.DravirexEngineHotelMainFragmentManager;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sqlite.database.sqlite.SQLiteDatabase;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineInfoFragmentTest {

	/**
	 * Near-me tour titles in the order shown; compared both before and after switching back from
	 * POIs.
	 */
	private static final List<String> TOURS = Arrays.asList("Adolf Munkel Trail", "Sass Rigais ascent");

	/** The near-me list holds tours and POIs; its bar shows one group at a time. */
	@Test
	public void switchBetweenToursAndPois() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TestContent.install();
		// The fix is placed at the Munkel trail, so the radius filter of 15 km selects the nearby
		// tours and POIs.
		TestContent.fixAtMunkelTrail();
		Activity list = UserSteps.tile("aroundme", app.getString(R.string.NEAR));
		View screen = list.findViewById(android.R.id.content);
		assertEquals(TOURS, Screen.titles(screen));
		// Tapping the POIs label swaps the list to the two POIs.
		Screen.withText(screen, app.getString(R.string.pois)).performClick();
		assertEquals(Arrays.asList("Genova Hut", "Hotel Odle"), Screen.titles(screen));
		// The filter line combines the radius with the localised name-ascending sort label.
		assertNotNull(Screen.withText(screen, "Filter: Radius 15km / " + app.getString(R.string.NAME_ASC)));
		Screen.withText(screen, app.getString(R.string.tours)).performClick();
		assertEquals(TOURS, Screen.titles(screen));
	}

	/** The sponsor's product list, under a search kept from the where/what screen, shows the articles that match it. */
	@Test
	public void sponsorProductsShowArticlesOfTheStoredSearch() throws Exception {
		TestContent.install();
		// The installed database file is opened read-write to add a sponsor article.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DravirexEngineCommon.DRAVIREX_DB, null, SQLiteDatabase.OPEN_READWRITE);
		// The LANG column takes the value of getSupportedLanguages, so the rows match the language
		// the app queries.
		String lang = DravirexEngineCoreUtils.getSupportedLanguages();
		// All three rows share ID 7: the article of type adSponsor, its translation, and its
		// search entry.
		TestContent.insert(db, "DRAVIREX_ARTICLES", "ID", 7, "ARTICLE_TYPE", "adSponsor");
		TestContent.insert(db, "DRAVIREX_ARTICLE_TRANSLATIONS", "ID", 7, "LANG", lang, "TITLE", "Bike rental", "TEASER_STRING", "");
		TestContent.insert(db, "DRAVIREX_ARTICLE_SEARCH", "ID", 7, "LANG", lang, "TITLE", "Bike rental");
		db.close();
		// The stored term is lowercase while the title is capitalised, so the test expects a match
		// regardless of case.
		prefs().edit().putString("search_value", "bike").commit();

		Activity sponsor = UserSteps.tile("adsponsor", "Sponsor");
		assertEquals(Arrays.asList("Bike rental"), Screen.titles(sponsor.findViewById(android.R.id.content)));
	}

	/** The hotel's tour tab keeps to the sub-region chosen on the where/what screen. */
	@Test
	public void hotelTourTabShowsToursOfTheStoredSubregion() throws Exception {
		TestContent.install();
		// Sub-region "12" is stored as chosen on the where/what screen; only "Martello loop"
		// should then be listed.
		prefs().edit().putString("selected_sub_region_id_where", "12").commit();

		DravirexEngineHotelMainFragmentManager hotel = Robolectric.buildActivity(DravirexEngineHotelMainFragmentManager.class).setup().get();
		// Waits for the loading after setup and again after switching to tab 1, before reading
		// titles.
		Screen.afterProgress();
		hotel.getSupportActionBar().setSelectedNavigationItem(1);
		Screen.afterProgress();
		assertEquals(Arrays.asList("Martello loop"), Screen.titles(hotel.findViewById(android.R.id.content)));
	}

	/**
	 * Returns the private "dravirex" preferences file that the screens read their stored choices
	 * from.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("dravirex", Context.MODE_PRIVATE);
	}
}
