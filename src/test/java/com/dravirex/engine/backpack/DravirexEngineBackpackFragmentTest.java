package com.dravirex.engine.backpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.regionactivity.DravirexEngineRegionActivity;
import com.dravirex.mainmenu.DravirexLaunchTilesActivity;

import de.torderen.tourguide.R;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineBackpackFragmentTest {

	private StandInServer server;

	@Before
	public void content() throws Exception {
		server = TestContent.install();
		try (Statement st = server.db().createStatement()) {
			st.executeUpdate("INSERT OR REPLACE INTO USERS VALUES ('t7carla', 'secret7', 'carla@example.org', 'Carla', 'Rossi', 't7bptoken')");
		}
	}

	/**
	 * A long press on a tour of a result list adds it to the backpack; the account on the server gets
	 * it and the home screen's backpack tile lists it.
	 */
	@Test
	public void addsFromAListShowsItInTheTileAndSyncsIt() throws Exception {
		Activity home = Robolectric.buildActivity(DravirexLaunchTilesActivity.class).setup().get();
		home.getSharedPreferences("token", 0).edit().putString("token", "t7bptoken").commit();

		Intent tile = new Intent(RuntimeEnvironment.getApplication(), DravirexEngineRegionActivity.class)
				.putExtra("itemCategory", new int[0]).putExtra("itemSubcategory", new int[] {1}).putExtra("title", "Hiking");
		Activity regions = Robolectric.buildActivity(DravirexEngineRegionActivity.class, tile).setup().get();
		regions.findViewById(R.id.wholeSouthTyrolButton).performClick();
		Activity list = Robolectric.buildActivity(DravirexEngineFragmentActivity.class, shadowOf(regions).getNextStartedActivity()).setup().get();
		View decor = list.getWindow().getDecorView();
		Screen.until(() -> Screen.withText(decor, "Adolf Munkel Trail") != null);
		((View) Screen.withText(decor, "Adolf Munkel Trail").getParent()).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		Screen.until(() -> synced() && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);

		Screen.withText(home.getWindow().getDecorView(), home.getString(R.string.backpack)).getParent();
		((View) Screen.withText(home.getWindow().getDecorView(), home.getString(R.string.backpack)).getParent()).performClick();
		Activity backpack = Robolectric.buildActivity(DravirexEngineFragmentActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertNotNull(Screen.withText(backpack.getWindow().getDecorView(), "Adolf Munkel Trail"));
	}

	private boolean synced() {
		try (PreparedStatement st = server.db().prepareStatement("SELECT STATUS FROM BACKPACK WHERE LOGIN = 't7carla' AND ITEM_ID = '101' AND ITEM_TYPE = 'Tour'")) {
			ResultSet rs = st.executeQuery();
			return rs.next() && rs.getInt(1) == 1;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
