package com.dravirex.engine.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.mainmenu.DravirexLaunchTilesActivity;

import de.torderen.tourguide.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test installs the content itself before building the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DravirexEngineLaunchTilesActivityTest {

	/** Back on the home screen asks first: NO stays, YES closes the app. */
	@Test
	public void backAsksBeforeLeaving() throws Exception {
		TestContent.install();
		DravirexLaunchTilesActivity home = Robolectric.buildActivity(DravirexLaunchTilesActivity.class).setup().get();
		// Lets the start-up work queued on the main thread run before back is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		home.onBackPressed();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.EXIT_DIALOG), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		// NEGATIVE is the NO button, so the screen must stay open.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(home.isFinishing());
		// A second back press; YES on the new dialog must close the screen.
		home.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}

	/** The rating prompt comes with the tenth start of the home screen, not before, and a screen rebuilt from saved state is no new start. */
	@Test
	public void ratingPromptAfterEnoughLaunches() throws Exception {
		TestContent.install();
		// All ten launches share the stored state, so the launch count carries over between them.
		for (int launch = 1; launch <= 10; launch++) {
			ActivityController<DravirexLaunchTilesActivity> home = Robolectric.buildActivity(DravirexLaunchTilesActivity.class).setup();
			shadowOf(Looper.getMainLooper()).idle();
			Dialog shown = ShadowDialog.getLatestDialog();
			// Only a dialog that is showing and whose title starts with "Rate " counts as the
			// prompt.
			boolean prompt = shown != null && shown.isShowing() && String.valueOf(shadowOf(shown).getTitle()).startsWith("Rate ");
			assertEquals("launch " + launch, launch == 10, prompt);
			if (launch == 1) {
				// Recreating on the first launch must not add to the count. If it did, the prompt
				// would come at launch 9.
				home.recreate();
				shadowOf(Looper.getMainLooper()).idle();
			}
			home.pause().stop().destroy();
			// Clears the latest dialog so that one from an earlier launch is not taken for this
			// launch's.
			ShadowDialog.reset();
		}
	}

	/** A home screen with an odd number of tiles shows the last one too, in a line of its own. */
	@Test
	public void oddLastTileShows() throws Exception {
		TestContent.install();
		OddTiles home = Robolectric.buildActivity(OddTiles.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(Screen.withText(home.findViewById(R.id.scrollContainer), home.getString(R.string.launchTiles_appCategory3)));
	}

	/** The app's home screen with its first three tiles only. */
	public static class OddTiles extends DravirexLaunchTilesActivity {
		@Override
		protected ArrayList<DravirexEngineLaunchTilesModel> getMenuItemList() {
			// Copied into a new list, because subList is only a view of the full list.
			return new ArrayList<DravirexEngineLaunchTilesModel>(super.getMenuItemList().subList(0, 3));
		}
	}
}
