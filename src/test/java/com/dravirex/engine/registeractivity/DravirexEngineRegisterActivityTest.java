/*
 * Fills the registration form and checks the outcome through the dialog shown once the progress
 * ends. On success, the token stored in the "token" preferences must equal the AUTH_TOKEN in the
 * server's USERS row, along with the names from the form. A second registration with the same
 * login must show the server's error text. The second test uses the keyboard's done action on the
 * last field instead of the button and expects the password mismatch.
 */
package com.dravirex.engine.registeractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import com.dravirex.Screen;
import com.dravirex.UserSteps;

import de.torderen.tourguide.R;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInApp;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineRegisterActivityTest {

	/**
	 * Register creates the account with the form's data on the server and stores its token; the
	 * same login again shows the server's error.
	 */
	@Test
	public void registersAndShowsTheServersErrors() throws Exception {
		StandInServer server = StandInApp.point();
		// Each call builds a fresh activity, so the second registration does not reuse this one's
		// state.
		Activity activity = register("t5walker", "anna@example.org");
		// Screen.afterProgress returns the dialog shown after the progress, which must be an
		// AlertDialog here.
		AlertDialog done = (AlertDialog) Screen.afterProgress();
		assertEquals(activity.getString(R.string.regSuccess), shadowOf(done).getTitle().toString());
		String token = activity.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", null);
		// Reads the account straight from the server's database by login; try-with-resources
		// closes the statement.
		try (PreparedStatement st = server.db().prepareStatement("SELECT AUTH_TOKEN, FIRSTNAME, LASTNAME FROM USERS WHERE LOGIN = ?")) {
			st.setString(1, "t5walker");
			ResultSet account = st.executeQuery();
			// Comparing lists reports all three columns together when any of them differs.
			assertEquals(Arrays.asList(token, "Anna", "Walker"), Arrays.asList(account.getString(1), account.getString(2), account.getString(3)));
		}

		// Only the email differs, so the login clash is the only possible cause of the error.
		register("t5walker", "other@example.org");
		AlertDialog failed = (AlertDialog) Screen.afterProgress();
		assertEquals(activity.getString(R.string.regError), shadowOf(failed).getTitle().toString());
		// The expected text ends in a newline, so the message is compared exactly, line ending
		// included.
		assertEquals("Login has already been taken\n", shadowOf(failed).getMessage().toString());
	}

	/** The keyboard's done on the last name field checks the passwords as the button does. */
	@Test
	public void keyboardDoneChecksThePasswords() throws Exception {
		StandInApp.point();
		Activity activity = Robolectric.buildActivity(DravirexEngineRegisterActivity.class).setup().get();
		// The first-name field is left empty, and the two passwords differ on purpose.
		int[] ids = {R.id.register_login, R.id.register_password, R.id.register_password_reply, R.id.register_email, R.id.register_lastname};
		String[] values = {"t5other", "secret7", "secret8", "otto@example.org", "Other"};
		for (int i = 0; i < ids.length; i++) {
			((TextView) activity.findViewById(ids[i])).setText(values[i]);
		}
		((TextView) activity.findViewById(R.id.register_lastname)).onEditorAction(6);
		AlertDialog shown = (AlertDialog) Screen.afterProgress();
		// String.valueOf turns a missing message into "null", so the assertion fails instead of
		// throwing NullPointerException.
		assertEquals(activity.getString(R.string.passwordNotMatch), String.valueOf(shadowOf(shown).getMessage()));
	}

	/** Opens the registration screen, fills the form and taps its register button. */
	private static Activity register(String login, String email) {
		Activity activity = Robolectric.buildActivity(DravirexEngineRegisterActivity.class).setup().get();
		UserSteps.register(activity, login, email, "Anna", "Walker");
		return activity;
	}
}
