package com.dravirex.engine.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;

import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.engine.common.DravirexEngineCommon;

import de.torderen.tourguide.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.ContentRoutes;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineCheckForUpdateTaskTest {

	/**
	 * A returning user's content stays as it was, byte for byte, when the server answers that it
	 * has nothing newer and when its check fails (500); the manual check says there is no update.
	 */
	@Test
	public void noUpdateOrFailedCheckLeavesTheDatabase() throws Exception {
		StandInServer server = TestContent.install();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Path db = Paths.get(DravirexEngineCommon.DRAVIREX_DB);
		// A byte copy is taken before any check. Files.mismatch then returns -1 only if the
		// database file is unchanged.
		Path before = Files.copy(db, Files.createTempFile("content", ".sqlite"), StandardCopyOption.REPLACE_EXISTING);
		try {
			assertEquals(activity.getString(R.string.NO_UPDATES_AVAILABLE), check(activity));
			assertEquals(-1L, Files.mismatch(db, before));
			// Deleting the served database makes the server's check fail (the 500 case); the user
			// must still see "no updates".
			new File(server.dataDir(), "content/dravirex.sqlite").delete();
			assertEquals(activity.getString(R.string.NO_UPDATES_AVAILABLE), check(activity));
			assertEquals(-1L, Files.mismatch(db, before));
		} finally {
			// Republishing restores the served content for later tests, even when an assertion
			// failed.
			ContentRoutes.publish(server);
		}
	}

	/** The font update the check starts gets an error answer (404) for the font: the working font stays. */
	@Test
	public void fontErrorAnswerKeepsTheFont() throws Exception {
		StandInServer server = TestContent.install();
		File font = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR, "sentrespoi-webfont.otf");
		// Three known bytes, so any overwrite by the failed download shows up.
		Files.write(font.toPath(), new byte[] {1, 2, 3});
		File served = new File(server.dataDir(), "font/dravirex-font.otf");
		File away = new File(served.getPath() + ".away");
		// The file is renamed rather than deleted so that finally can put it back.
		served.renameTo(away);
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			// updateFont is reached through reflection; false is its result on the error answer.
			assertEquals(false, ReflectionHelpers.callInstanceMethod(new DravirexEngineFontMarkerUpdater(activity), "updateFont"));
			assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(font.toPath()));
		} finally {
			away.renameTo(served);
		}
	}

	/** Runs the check as the settings' manual update does; returns the message shown after it. */
	private static String check(Activity activity) throws Exception {
		new DravirexEngineCheckForUpdateTask(activity, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return shadowOf((AlertDialog) Screen.afterProgress()).getMessage().toString();
	}
}
