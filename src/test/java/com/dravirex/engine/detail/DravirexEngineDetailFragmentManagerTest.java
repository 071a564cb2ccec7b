package com.dravirex.engine.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dravirex.TestContent;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.info.DravirexEngineInfoFragment;

import de.torderen.tourguide.R;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DravirexEngineDetailFragmentManagerTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = TestContent.install();
	}

	/** The result list as the region chooser's "whole province" opens it, for hikes and hotels. */
	public static Activity openList() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DravirexEngineFragmentActivity.class)
				.putExtra("fragmentClass", DravirexEngineInfoFragment.class.getName())
				.putExtra("title", "Hikes").putExtra("regionName", "South Tyrol").putExtra("selectionType", "wholeArea")
				.putExtra("categories", new int[0]).putExtra("subcategories", new int[] {1, 27});
		Activity list = Robolectric.buildActivity(DravirexEngineFragmentActivity.class, intent).setup().get();
		await(() -> rows(list).getCount() > 0);
		return list;
	}

	public static ListView rows(Activity activity) {
		return find(activity.findViewById(android.R.id.content), ListView.class);
	}

	/** Taps the row showing the title and returns the activity it starts, created. */
	public static Activity tap(Activity activity, String title) throws Exception {
		ListView rows = rows(activity);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (texts(row).contains(title)) {
				row.findViewById(R.id.list_item_item).performClick();
				Intent next = shadowOf(activity).getNextStartedActivity();
				return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			}
		}
		throw new AssertionError("no row " + title + " in " + texts(rows));
	}

	@Test
	public void opensTourAndPoiDetailsFromTheResultListWithTheirNearbyItems() throws Exception {
		Activity list = openList();

		Activity tour = tap(list, "Adolf Munkel Trail");
		String page = page(tour);
		assertTrue(page, page.contains("Adolf Munkel Trail") && page.contains("Tour in Isarco Valley") && page.contains("3:00"));
		assertTrue(texts(rows(tour)), texts(rows(tour)).contains("Hotel Odle"));

		list.findViewById(R.id.poi_filter_btn).performClick();
		Activity poi = tap(list, "Hotel Odle");
		page = page(poi);
		assertEquals("Hotel Odle", ((SherlockFragmentActivity) poi).getSupportActionBar().getTitle());
		assertTrue(page, page.contains("Hotel Odle, Isarco Valley"));
		String nearby = texts(rows(poi));
		assertTrue(nearby, nearby.contains("Genova Hut") && nearby.contains("Adolf Munkel Trail"));

		// a nearby item opens its own detail
		Activity fromNearby = tap(poi, "Genova Hut");
		assertEquals(205, ((DravirexEngineDetailFragmentManager) fromNearby).getID());
	}

	/** In the tour's action bar a tap on the counter votes; the counter then shows the server's count. */
	@Test
	public void ratingCounterTapVotesForTheTour() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DravirexEngineDetailFragmentManager.class)
				.putExtra("id", "102").putExtra("detail_type", 1);
		Activity tour = Robolectric.buildActivity(DravirexEngineDetailFragmentManager.class, intent).setup().get();
		page(tour);
		tour.findViewById(R.id.ratingCounterLayout).performClick();
		TextView counter = (TextView) tour.findViewById(R.id.tv_ratingCounter);
		await(() -> tour.getSharedPreferences("rating", 0).getString("alreadyVoted", "").equals("tours/102")
				&& counter.getText().toString().equals("" + votes("tours/102")));
		assertTrue(votes("tours/102") > 0);
	}

	private int votes(String item) throws Exception {
		synchronized (server.db()) {
			try (PreparedStatement st = server.db().prepareStatement("SELECT COUNT(*) FROM VOTES WHERE ITEM = ?")) {
				st.setString(1, item);
				ResultSet rs = st.executeQuery();
				return rs.getInt(1);
			}
		}
	}

	/** The page the detail tab shows, once it is loaded. */
	public static String page(Activity detail) throws Exception {
		await(() -> {
			WebView web = find(detail.findViewById(android.R.id.content), WebView.class);
			return web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null;
		});
		return shadowOf(find(detail.findViewById(android.R.id.content), WebView.class)).getLastLoadDataWithBaseURL().data;
	}

	public interface Condition {
		boolean met() throws Exception;
	}

	public static void await(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.met()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Draws the view as a frame of the screen would, and returns the picture. */
	public static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** All texts the view shows, or all rows of a list. */
	public static String texts(View view) {
		StringBuilder s = new StringBuilder();
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				s.append(texts(list.getAdapter().getView(i, null, list))).append('|');
			}
		} else if (view instanceof TextView) {
			s.append(((TextView) view).getText()).append(' ');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				s.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return s.toString();
	}
}
