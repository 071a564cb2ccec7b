package com.dravirex;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;

import com.dravirex.mainmenu.DravirexLaunchTilesActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInApp;

/**
 * Starts the app as a user does, with Robolectric as its host: the stand-in content server on
 * loopback, then Splash (with the manifest's DravirexApplication), each activity it starts, a tap
 * on a province, and the home tiles. Each screen reached is written as a PNG to the build
 * folder's screens/ (target/screens/ by default). Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	private File screens;
	private int count;

	@Test
	public void start() throws Exception {
		// The properties file lies in the test classes folder. Two parents up is the build folder,
		// so with Maven the PNGs land in target/screens.
		screens = new File(new File(StartApp.class.getResource("/robolectric.properties").toURI()).getParentFile().getParentFile(), "screens");
		screens.mkdirs();
		// Robolectric reports no external storage unless told; a phone has it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// After DravirexApplication.onCreate, whose initValuesWhenOverride would overwrite these addresses.
		StandInApp.point();
		// The app's log is sent to standard output next to the PNG paths.
		ShadowLog.stream = System.out;

		Activity activity = Robolectric.buildActivity(Splash.class).setup().get();
		shot(activity);
		// The loop ends only at the home tiles. A screen that never leads on fails inside
		// UserSteps.next after 30 s.
		while (!(activity instanceof DravirexLaunchTilesActivity)) {
			activity = UserSteps.next(activity);
			// Three seconds lets delayed posts and background loading finish before the shot.
			Screen.settle(3000);
			shot(activity);
			View province = activity.findViewById(R.id.btn_suedtirol);
			// Only the province screen has this button, and tapping it leads on.
			if (province != null) {
				province.performClick();
			}
		}
	}

	/** The activity's window and, if one is open, the dialog over it. */
	private void shot(Activity activity) throws Exception {
		String name = activity.getClass().getSimpleName();
		write(activity.getWindow().getDecorView(), name);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is drawn, and only while it is still showing.
		if (dialog != null && dialog.isShowing()) {
			write(dialog.getWindow().getDecorView(), name + "-dialog");
		}
	}

	private void write(View view, String name) throws Exception {
		Bitmap bitmap = Screen.draw(view);
		// The running count keeps the files in visiting order and gives a screen shot twice two
		// names, for example 1-Splash.png and then 2-….
		File png = new File(screens, ++count + "-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("StartApp: " + png);
	}
}
