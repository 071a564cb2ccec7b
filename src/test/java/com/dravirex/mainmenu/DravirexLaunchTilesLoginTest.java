/*
 * Logs in and out through the home screen's login bar against the server database that TestContent
 * installs. A user row is inserted straight into the server's USERS table. The login activity is
 * built from the intent the home screen started for a result, and its result code is handed back
 * to the home screen by hand. Logout is confirmed through an alert dialog and must leave the
 * stored token empty.
 */
package com.dravirex.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dravirex.R;
import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
import com.dravirex.engine.loginactivity.DravirexEngineLoginActivity;

import java.sql.Statement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DravirexLaunchTilesLoginTest {

	/**
	 * The home screen's login bar opens the login screen; after logging in there and coming back the
	 * bar names the user, and tapping it again logs out.
	 */
	@Test
	public void logsInAndOutFromTheLoginBar() throws Exception {
		StandInServer server = TestContent.install();
		try (Statement st = server.db().createStatement()) {
			// INSERT OR REPLACE lets the row be written even when that user already exists.
			st.executeUpdate("INSERT OR REPLACE INTO USERS VALUES ('t7anna', 'secret7', 'anna@example.org', 'Anna', 'Berger', 't7token')");
		}
		Activity home = UserSteps.homeCheckedForUpdatesJustNow();
		TextView bar = (TextView) home.findViewById(R.id.login_status);
		assertEquals(home.getString(R.string.not_logged_in), bar.getText().toString());

		bar.performClick();
		// The bar starts the login screen for a result; the recorded intent is used both to build
		// that screen and to return its result.
		IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
		Activity login = Robolectric.buildActivity(DravirexEngineLoginActivity.class, opened.intent).setup().get();
		((TextView) login.findViewById(R.id.login_username)).setText("t7anna");
		((TextView) login.findViewById(R.id.login_password)).setText("secret7");
		// The login button is found by its text among the views that share the username field's
		// parent.
		Screen.withText((View) login.findViewById(R.id.login_username).getParent(), login.getString(R.string.login)).performClick();
		Screen.afterProgress();
		assertTrue(login.isFinishing());
		// Delivers the login's result code to the home screen, which must then rename the bar.
		shadowOf(home).receiveResult(opened.intent, shadowOf(login).getResultCode(), null);
		assertEquals(home.getString(R.string.logged_in_as) + ": Anna Berger", bar.getText().toString());

		bar.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.really_logout), shadowOf(logout).getMessage().toString());
		logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(home.getString(R.string.not_logged_in), bar.getText().toString());
		// The token is read with "" as its default, so either an empty value or a removed key
		// passes.
		assertEquals("", home.getSharedPreferences("token", 0).getString("token", ""));
	}
}
