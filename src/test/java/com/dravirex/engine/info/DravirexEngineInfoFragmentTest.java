package com.dravirex.engine.info;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.dravirex.TestContent;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.regionactivity.DravirexEngineRegionActivity;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineInfoFragmentTest {

	@Before
	public void content() throws Exception {
		TestContent.install();
		ShadowLog.stream = System.out;
	}

	@Test
	public void explore() throws Exception {
		Intent tile = new Intent().putExtra("itemCategory", new int[] {}).putExtra("itemSubcategory", new int[] {1, 2, 3, 4, 5, 86, 103}).putExtra("title", "Hiking");
		Activity regions = Robolectric.buildActivity(DravirexEngineRegionActivity.class, tile).setup().get();
		idle();
		((DravirexEngineRegionActivity) regions).wholeSTyrolClicked(null);
		Intent next = shadowOf(regions).getNextStartedActivity();
		System.out.println("EXPLORE next " + next + " " + next.getExtras());
		Activity list = Robolectric.buildActivity(DravirexEngineFragmentActivity.class, next).setup().get();
		await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		dump(list.getWindow().getDecorView(), "");
		View filter = find(list.getWindow().getDecorView(), "Filter");
		System.out.println("EXPLORE filter view " + filter);
		filter.performClick();
		idle();
		Intent sortIntent = shadowOf(list).getNextStartedActivity();
		System.out.println("EXPLORE sort " + sortIntent + " " + sortIntent.getExtras());
		Activity sort = Robolectric.buildActivity(com.dravirex.engine.sortresultactivity.DravirexEngineSortResultActivity.class, sortIntent).setup().get();
		ListView rows = (ListView) ((ViewGroup) sort.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View r = rows.getAdapter().getView(i, null, rows);
			System.out.println("EXPLORE row " + i + " " + ((TextView) r.findViewById(com.dravirex.R.id.cell_caption_textview)).getText() + " " + (r.findViewById(com.dravirex.R.id.accessory_view_checkbox) instanceof android.widget.CheckBox ? ((android.widget.CheckBox) r.findViewById(com.dravirex.R.id.accessory_view_checkbox)).isChecked() : "-"));
		}
	}

	static View find(View v, String text) {
		if (text.equals(String.valueOf(v.getContentDescription())) || v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	static void dump(View v, String ind) {
		System.out.println("EXPLORE " + ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " cd=" + v.getContentDescription() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
		if (v instanceof ListView) {
			ListView l = (ListView) v;
			for (int i = 0; i < l.getAdapter().getCount(); i++) System.out.println("EXPLORE " + ind + " item " + l.getAdapter().getItem(i));
		}
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
