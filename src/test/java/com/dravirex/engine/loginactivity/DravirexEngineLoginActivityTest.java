/*
 * Robolectric tests of the login screen. Before each test the test content is installed and a
 * fresh login activity is built. One test goes through registration: it builds the register
 * activity from the intent login started for a result, then feeds the register result back into
 * login. The other checks that an empty field is refused locally and a wrong password shows the
 * server's message, with no token stored in either case.
 */
package com.dravirex.engine.loginactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
import com.dravirex.engine.registeractivity.DravirexEngineRegisterActivity;

import de.torderen.tourguide.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineLoginActivityTest {

	/**
	 * Rebuilt before each test, so no login or token state carries over between tests.
	 */
	private Activity login;

	@Before
	public void content() throws Exception {
		TestContent.install();
		login = Robolectric.buildActivity(DravirexEngineLoginActivity.class).setup().get();
	}

	/** The register button opens registration; a finished registration (125) ends the login as logged in. */
	@Test
	public void registersFromTheLoginScreen() throws Exception {
		// The register button is found by its text among the views under the username field's
		// parent.
		Screen.withText((View) login.findViewById(R.id.login_username).getParent(), login.getString(R.string.register)).performClick();
		// Login started registration for a result; the intent is kept to build the register screen
		// and to answer it.
		IntentForResult opened = shadowOf(login).getNextStartedActivityForResult();
		// Building the register activity from that intent makes it behave as if launched by login.
		Activity register = Robolectric.buildActivity(DravirexEngineRegisterActivity.class, opened.intent).setup().get();
		UserSteps.register(register, "t7bruno", "bruno@example.org", "Bruno", "Moser");
		((AlertDialog) Screen.afterProgress()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Running the main looper lets the work posted by the dialog click, including finishing,
		// take place.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(register.isFinishing());

		// Register's result code goes back to login; login must then finish with 125 and have
		// stored a token longer than two characters.
		shadowOf(login).receiveResult(opened.intent, shadowOf(register).getResultCode(), null);
		assertTrue(login.isFinishing());
		assertEquals(125, shadowOf(login).getResultCode());
		assertTrue(login.getSharedPreferences("token", 0).getString("token", "").length() > 2);
	}

	/** An empty field is refused before asking the server; a wrong password shows the server's error. */
	@Test
	public void refusesEmptyFieldsAndAWrongPassword() throws Exception {
		((TextView) login.findViewById(R.id.login_username)).setText("t7nobody");
		// Only the username is filled, so the password is empty and the local empty-fields message
		// is expected.
		Screen.withText((View) login.findViewById(R.id.login_username).getParent(), login.getString(R.string.login)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(login.getString(R.string.login_empty_fields), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((TextView) login.findViewById(R.id.login_password)).setText("wrong");
		Screen.withText((View) login.findViewById(R.id.login_username).getParent(), login.getString(R.string.login)).performClick();
		// afterProgress gives the dialog shown once the server call's progress ends.
		AlertDialog refused = (AlertDialog) Screen.afterProgress();
		// The expected message is the server's text, which ends with a newline.
		assertEquals("Invalid login or password\n", shadowOf(refused).getMessage().toString());
		assertFalse(login.isFinishing());
		// A refused login leaves the "token" preference at its default, the empty string.
		assertEquals("", login.getSharedPreferences("token", 0).getString("token", ""));
	}
}
