/*
 * Walks from a province result list into a tour's detail and a POI's detail, and checks their page
 * texts and nearby lists. A tap on a nearby item opens that item's own detail. A second test taps
 * the rating counter of tour 102 and compares the counter with the number of votes stored on the
 * server. Screen size is fixed by the class configuration, so layout and lists come out the same
 * on every run.
 */
package com.dravirex.engine.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;

import de.torderen.tourguide.R;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DravirexEngineDetailFragmentManagerTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// A fresh server for each test, also read by votes().
		server = TestContent.install();
	}

	@Test
	public void opensTourAndPoiDetailsFromTheResultListWithTheirNearbyItems() throws Exception {
		Activity list = UserSteps.wholeProvinceList(1, 27).get();

		UserSteps.tap(list, "Adolf Munkel Trail");
		Activity tour = UserSteps.next(list);
		String page = Screen.page(tour);
		// The page text is passed as the failure message, so a failed check prints what was
		// actually shown.
		assertTrue(page, page.contains("Adolf Munkel Trail") && page.contains("Tour in Isarco Valley") && page.contains("3:00"));
		assertTrue(nearby(tour), nearby(tour).contains("Hotel Odle"));

		// The POI filter button is pressed before the hotel is tapped, and the hotel is then
		// tapped on that same list.
		list.findViewById(R.id.poi_filter_btn).performClick();
		UserSteps.tap(list, "Hotel Odle");
		Activity poi = UserSteps.next(list);
		page = Screen.page(poi);
		assertEquals("Hotel Odle", ((SherlockFragmentActivity) poi).getSupportActionBar().getTitle());
		assertTrue(page, page.contains("Hotel Odle, Isarco Valley"));
		String nearby = nearby(poi);
		assertTrue(nearby, nearby.contains("Genova Hut") && nearby.contains("Adolf Munkel Trail"));

		// a nearby item opens its own detail
		UserSteps.tap(poi, "Genova Hut");
		// 205 is the id that the installed content gives Genova Hut.
		assertEquals(205, ((DravirexEngineDetailFragmentManager) UserSteps.next(poi)).getID());
	}

	/** In the tour's action bar a tap on the counter votes; the counter then shows the server's count. */
	@Test
	public void ratingCounterTapVotesForTheTour() throws Exception {
		Activity tour = UserSteps.tourDetail("102");
		Screen.page(tour);
		tour.findViewById(R.id.ratingCounterLayout).performClick();
		TextView counter = (TextView) tour.findViewById(R.id.tv_ratingCounter);
		// Both values are polled together. The wait ends only once the vote is recorded locally as
		// "tours/102" and the counter equals the server count, which is read again on each poll.
		Screen.until(() -> tour.getSharedPreferences("rating", 0).getString("alreadyVoted", "").equals("tours/102")
				&& counter.getText().toString().equals("" + votes("tours/102")));
		assertTrue(votes("tours/102") > 0);
	}

	private int votes(String item) throws Exception {
		// Locks the connection object for the whole query.
		synchronized (server.db()) {
			try (PreparedStatement st = server.db().prepareStatement("SELECT COUNT(*) FROM VOTES WHERE ITEM = ?")) {
				st.setString(1, item);
				ResultSet rs = st.executeQuery();
				return rs.getInt(1);
			}
		}
	}

	/** The texts of the detail screen's list: the page and the nearby items. */
	private static String nearby(Activity detail) {
		// Texts of the first ListView under the content view, as one string so that callers can
		// use contains checks.
		return Screen.texts(Screen.find(detail.findViewById(android.R.id.content), ListView.class)).toString();
	}
}
