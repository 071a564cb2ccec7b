package com.dravirex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravirex.engine.map.ovlerays.DravirexEngineItemOverlayFocus;
import com.dravirex.engine.map.ovlerays.DravirexEngineOverlayItem;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowDialog;

/** Waits for the app's background work, and reads what a screen shows. */
public final class Screen {

	private Screen() {
	}

	public interface Condition {
		/**
		 * A thrown exception ends until and is passed on to the caller.
		 */
		boolean met() throws Exception;
	}

	/**
	 * Runs the main looper, with its clock (the app posts some work with a delay), until done
	 * holds (at most 30 s), as the app's tasks post back to it.
	 */
	public static void until(Condition done) throws Exception {
		// The deadline uses the wall clock. The looper's clock moves 50 ms per round, which is
		// independent of it.
		long end = System.currentTimeMillis() + 30000;
		do {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not finish its work in 30 s");
			}
			// The sleep lets background threads run. Because done is checked only after a round,
			// the looper runs at least once even when done already holds.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		} while (!done.met());
	}

	/** Runs the main looper, with its clock, for the given time while background work goes on. */
	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Each round moves the looper clock 50 ms and sleeps 50 ms of real time. A millis of 0 or
		// less does nothing.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** Runs the main looper until no progress dialog is showing; returns the last dialog shown. */
	public static Dialog afterProgress() throws Exception {
		// Only the latest dialog is checked, so an older dialog still showing is not waited for.
		// No dialog at all counts as done.
		until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		return ShadowDialog.getLatestDialog();
	}

	/** The texts of all shown text views under root, in layout order; of a list, those of all its rows. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		if (root.getVisibility() == View.VISIBLE && root instanceof TextView) {
			texts.add(((TextView) root).getText().toString());
		} else if (root.getVisibility() == View.VISIBLE && root instanceof ListView && ((ListView) root).getAdapter() != null) {
			ListView list = (ListView) root;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				texts.addAll(texts(list.getAdapter().getView(i, null, list)));
			}
		} else if (root.getVisibility() == View.VISIBLE && root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The first shown text view under root that says text, or null. */
	public static TextView withText(View root, String text) {
		// Only the text view's own visibility is tested, so text under a hidden parent is still
		// found. The match is on the whole text.
		if (root.getVisibility() == View.VISIBLE && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first view of the given type under root (root itself included), or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		// The search is depth-first and returns the first hit. When root already matches, the loop
		// does not run.
		for (int i = 0; !type.isInstance(root) && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return type.isInstance(root) ? type.cast(root) : null;
	}

	/** The titles of the rows the result list under root holds. */
	public static List<String> titles(View root) {
		ListView results = find(root, ListView.class);
		List<String> titles = new ArrayList<String>();
		// Precondition: root holds a ListView with an adapter whose items are DravirexEngineBean.
		// Otherwise this throws.
		for (int i = 0; i < results.getAdapter().getCount(); i++) {
			titles.add(((DravirexEngineBean) results.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	/** The page the detail screen's web view shows, once it is loaded. */
	public static String page(Activity detail) throws Exception {
		// The web view is looked up again on each round, since it may be made after the wait
		// starts. Only loadDataWithBaseURL counts as loaded.
		until(() -> {
			WebView web = find(detail.findViewById(android.R.id.content), WebView.class);
			return web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null;
		});
		return shadowOf(find(detail.findViewById(android.R.id.content), WebView.class)).getLastLoadDataWithBaseURL().data;
	}

	/** Draws the view as a frame of the screen would, and returns the picture. */
	public static Bitmap draw(View view) {
		// The view must be laid out first: a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The markers the map under the screen shows, or null while it has none. */
	@SuppressWarnings("unchecked")
	public static DravirexEngineItemOverlayFocus<DravirexEngineOverlayItem> markers(Activity map) {
		MapView mapView = find(map.findViewById(android.R.id.content), MapView.class);
		// A screen without a map yet gives null, the same as a map without markers. The first
		// matching overlay wins.
		for (Overlay o : mapView == null ? new ArrayList<Overlay>() : mapView.getOverlays()) {
			if (o instanceof DravirexEngineItemOverlayFocus) {
				return (DravirexEngineItemOverlayFocus<DravirexEngineOverlayItem>) o;
			}
		}
		return null;
	}
}
