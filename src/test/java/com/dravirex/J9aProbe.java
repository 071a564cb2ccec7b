package com.dravirex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;

import com.daimajia.slider.library.SliderLayout;
import com.dravirex.mainmenu.DravirexLaunchTilesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class J9aProbe {
	@Before
	public void setUp() throws Exception {
		TestContent.install();
	}

	@Test
	public void probe() throws Exception {
		DravirexLaunchTilesActivity home = Robolectric.buildActivity(DravirexLaunchTilesActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("PROBE lm same? " + (home.getSystemService(Context.LOCATION_SERVICE) == RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)));
		Button b = (Button) home.findViewById(R.id.provinceSelectButton);
		System.out.println("PROBE button=" + b.getText());
		SliderLayout s = (SliderLayout) home.findViewById(R.id.backgroundImageView);
		System.out.println("PROBE indicator children=" + s.getPagerIndicator().getChildCount() + " latest dialog=" + ShadowAlertDialog.getLatestAlertDialog());
		b.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("PROBE dialog items=" + d.getListView().getCount() + " checked=" + d.getListView().getCheckedItemPosition());
		shadowOf(d).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("PROBE after: button=" + b.getText() + " id=" + home.getSharedPreferences("dravirex", 0).getAll() + " geo=" + DravirexCommon.MAP_START_GEO + " indicator=" + s.getPagerIndicator().getChildCount() + " showing=" + d.isShowing());
	}
}
