/*
 * Checks the backpack end to end against the test server: adding a tour from a result list, and
 * the sync task that pushes device changes to the account. Each test gets a fresh server from
 * TestContent.install() plus one user row whose token is t7bptoken. The device side is read
 * through rows(), which lists the DRAVIREX_BACKPACK table. The server side is read through
 * synced(), which is true while the account's row for tour 101 has status 1. Any sync needs that
 * token stored under "token" in the "token" preferences first.
 */
package com.dravirex.engine.backpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.info.DravirexEngineTour;

import de.torderen.tourguide.R;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineBackpackFragmentTest {

	/**
	 * Set anew before each test and shared by the setup insert and synced(); each test therefore
	 * sees only the rows written in that test.
	 */
	private StandInServer server;

	@Before
	public void content() throws Exception {
		server = TestContent.install();
		try (Statement st = server.db().createStatement()) {
			// INSERT OR REPLACE overwrites a row that clashes on a unique key instead of failing,
			// so the user row is written whatever the installed content already holds.
			st.executeUpdate("INSERT OR REPLACE INTO USERS VALUES ('t7carla', 'secret7', 'carla@example.org', 'Carla', 'Rossi', 't7bptoken')");
		}
	}

	/**
	 * A long press on a tour of a result list adds it to the backpack; the account on the server gets
	 * it and the home screen's backpack tile lists it.
	 */
	@Test
	public void addsFromAListShowsItInTheTileAndSyncsIt() throws Exception {
		Activity home = UserSteps.homeCheckedForUpdatesJustNow();
		// The token equals the one in the inserted user row, so the sync started by the add is
		// accepted for that account.
		home.getSharedPreferences("token", 0).edit().putString("token", "t7bptoken").commit();

		Activity list = UserSteps.wholeProvinceList(1).get();
		View decor = list.getWindow().getDecorView();
		// The list fills in asynchronously, so the title is polled for before its row is pressed.
		Screen.until(() -> Screen.withText(decor, "Adolf Munkel Trail") != null);
		((View) Screen.withText(decor, "Adolf Munkel Trail").getParent()).performLongClick();
		// Runs the queued main-thread work from the long press so that the menu dialog exists
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		// Waits for two things: the server row reaching status 1, and the AsyncTask pool having no
		// active task. The backpack screen is opened only after that, so it cannot read the device
		// table while a task is still writing it.
		Screen.until(() -> synced() && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);

		UserSteps.tap(home, home.getString(R.string.backpack));
		Activity backpack = UserSteps.next(home);
		assertNotNull(Screen.withText(backpack.getWindow().getDecorView(), "Adolf Munkel Trail"));
	}

	/**
	 * Without a token the sync leaves both sides alone; with one, a removal made on the device
	 * reaches the account and the row marked for removal is dropped.
	 */
	@Test
	public void syncNeedsATokenAndSendsRemovals() throws Exception {
		try (Statement st = server.db().createStatement()) {
			// Puts tour 101 in the account with status 1 before the device removes it.
			st.executeUpdate("INSERT OR REPLACE INTO BACKPACK VALUES ('t7carla', '101', 'Tour', '20200101000000', 1)");
		}
		DravirexEngineTour tour = new DravirexEngineTour();
		tour.setId("101");
		DravirexEngineUserDatabaseConnector user = DravirexEngineUserDatabaseConnector.getInstance();
		// The add and the immediate delete leave a local row marked for removal, which rows()
		// shows as "101 0".
		user.addToBackpack(tour);
		user.deleteFromBackpack(tour);
		Context app = RuntimeEnvironment.getApplication();

		// With no token stored, the task returns false and neither side changes: the local row
		// stays and the server row keeps status 1.
		assertFalse(new DravirexEngineBackpackFragment.BackpackBackgroundPortalSyncTask(app).execute().get());
		assertEquals(Arrays.asList("101 0"), rows());
		assertTrue(synced());

		app.getSharedPreferences("token", 0).edit().putString("token", "t7bptoken").commit();
		// Now the task returns true, the marked row is gone from the device, and the server row no
		// longer has status 1.
		assertTrue(new DravirexEngineBackpackFragment.BackpackBackgroundPortalSyncTask(app).execute().get());
		assertEquals(Arrays.asList(), rows());
		assertFalse(synced());
	}

	private static List<String> rows() {
		// Joins TOUR_ID and STATUS with a space so each row compares as one string, such as "101
		// 0".
		Cursor c = DravirexEngineUserDatabaseConnector.getInstance().executeRawQuery("SELECT TOUR_ID || ' ' || STATUS FROM DRAVIREX_BACKPACK");
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getString(0));
		}
		// The cursor is closed here, so callers get a plain list and nothing stays open.
		c.close();
		return rows;
	}

	private boolean synced() {
		try (PreparedStatement st = server.db().prepareStatement("SELECT STATUS FROM BACKPACK WHERE LOGIN = 't7carla' AND ITEM_ID = '101' AND ITEM_TYPE = 'Tour'")) {
			ResultSet rs = st.executeQuery();
			// True only if a row exists and its status is exactly 1. A missing row or any other
			// status gives false.
			return rs.next() && rs.getInt(1) == 1;
		} catch (Exception e) {
			// SQL errors are rethrown unchecked, so the method can be called from the wait
			// condition without a checked exception.
			throw new IllegalStateException(e);
		}
	}
}
