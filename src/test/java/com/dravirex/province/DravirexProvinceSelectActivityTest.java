/*
 * Checks each of the three province buttons in turn, with parallel arrays giving the button,
 * expected id, name and map latitude at the same index. Each round builds a fresh activity, but
 * the shared preferences and the static map start persist between rounds, and each round must
 * overwrite them.
 */
package com.dravirex.province;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.dravirex.DravirexCommon;
import com.dravirex.R;
import com.dravirex.mainmenu.DravirexLaunchTilesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DravirexProvinceSelectActivityTest {

	/** Each button stores its province's id and name, centres the map there and opens home in place of the choice. */
	@Test
	public void choosingAProvinceStoresItAndOpensHome() {
		int[] buttons = {R.id.btn_trentino, R.id.btn_belluno, R.id.btn_suedtirol};
		// Index i of every array belongs to the same province: Trentino 1, Belluno 70, South Tyrol
		// 7.
		int[] ids = {1, 70, 7};
		int[] names = {R.string.trentino, R.string.belluno, R.string.south_tyrol};
		double[] latitudes = {46.0804561, 46.1476177, 46.5067};
		for (int i = 0; i < buttons.length; i++) {
			DravirexProvinceSelectActivity select = Robolectric.buildActivity(DravirexProvinceSelectActivity.class).setup().get();
			select.findViewById(buttons[i]).performClick();
			SharedPreferences prefs = select.getSharedPreferences("dravirex", 0);
			assertEquals(ids[i], prefs.getInt("PROVINCE_ID", 0));
			assertEquals(select.getString(names[i]), prefs.getString("PROVINCE_NAME", null));
			assertEquals(latitudes[i], DravirexCommon.MAP_START_GEO.getLatitude(), 1e-6);
			assertEquals(DravirexLaunchTilesActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
			assertTrue(select.isFinishing());
		}
	}
}
