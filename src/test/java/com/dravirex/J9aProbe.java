package com.dravirex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravirex.mainmenu.DravirexLaunchTilesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class J9aProbe {
	@Before
	public void setUp() throws Exception {
		TestContent.install();
		ShadowLog.stream = System.out;
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static Activity start(Intent i) throws Exception {
		System.out.println("PROBE start " + i.getComponent().getClassName() + " " + i.getExtras());
		Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		idle();
		return a;
	}

	static TextView find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) return t;
		}
		return null;
	}

	static void dump(View v, String pre) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) System.out.println("PROBE " + pre + v.getClass().getSimpleName() + " '" + ((TextView) v).getText() + "'");
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), pre + " ");
	}

	static void waitFor(java.util.function.BooleanSupplier c) throws Exception {
		for (int i = 0; i < 300 && !c.getAsBoolean(); i++) { idle(); Thread.sleep(50); }
		idle();
	}

	@Test
	public void probe() throws Exception {
		android.database.Cursor c = com.dravirex.engine.database.DravirexEngineDatabaseConnector.getInstance().executeRawQuery("SELECT (SELECT count(*) FROM DRAVIREX_POIS), (SELECT LAST_UPDATE FROM DRAVIREX_UPDATE), (SELECT count(*) FROM DRAVIREX_POI_SUBCATEGORY WHERE SUBCATEGORY_ID IN (27,28) AND PRIMARY_SUB_CATEGORY=1), (SELECT count(*) FROM DRAVIREX_PROVINCE_REGION WHERE PROVINCE_ID = ?)", new Object[]{7});
		c.moveToFirst(); System.out.println("PROBE db " + c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3)); c.close();
		DravirexLaunchTilesActivity home = Robolectric.buildActivity(DravirexLaunchTilesActivity.class).setup().get();
		idle();
		((View) find(home.getWindow().getDecorView(), home.getString(R.string.launchTiles_appCategory3)).getParent()).performClick();
		Activity sub = start(shadowOf(home).getNextStartedActivity());
		System.out.println("PROBE empty theme toast=" + ShadowToast.getTextOfLatestToast() + " finishing=" + sub.isFinishing());
		((View) find(home.getWindow().getDecorView(), home.getString(R.string.launchTiles_appCategory1)).getParent()).performClick();
		sub = start(shadowOf(home).getNextStartedActivity());
		dump(sub.getWindow().getDecorView(), "");
		ListView lv = (ListView) sub.findViewById(de.torderen.tourguide.R.id.subcategoryList);
		System.out.println("PROBE sub count=" + lv.getCount() + " fin=" + sub.isFinishing() + " toast=" + ShadowToast.getTextOfLatestToast() + " lang=" + java.util.Locale.getDefault());
		shadowOf(lv).performItemClick(2);
		Activity reg = start(shadowOf(sub).getNextStartedActivity());
		final ListView rl = (ListView) reg.findViewById(android.R.id.content).getRootView().findViewById(android.R.id.content);
		waitFor(() -> ((ListView) ((ViewGroup) reg.findViewById(android.R.id.content)).getChildAt(0)).getAdapter() != null && ((ListView) ((ViewGroup) reg.findViewById(android.R.id.content)).getChildAt(0)).getCount() > 1);
		dump(reg.getWindow().getDecorView(), "");
		reg.findViewById(de.torderen.tourguide.R.id.wholeSouthTyrolButton).performClick();
		Activity list = start(shadowOf(reg).getNextStartedActivity());
		Thread.sleep(3000);
		waitFor(() -> false);
		dump(list.getWindow().getDecorView(), "");
		System.out.println("PROBE toast=" + ShadowToast.getTextOfLatestToast());
	}
}
