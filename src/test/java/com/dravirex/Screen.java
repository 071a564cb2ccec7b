package com.dravirex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Waits for the app's background work, and reads the texts a screen shows. */
public final class Screen {

	private Screen() {
	}

	/** Runs the main looper until done holds (at most 30 s), as the app's tasks post back to it. */
	public static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		do {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not finish its work in 30 s");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while (!done.getAsBoolean());
	}

	/** Runs the main looper until no progress dialog is showing; returns the last dialog shown. */
	public static Dialog afterProgress() throws InterruptedException {
		until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		return ShadowDialog.getLatestDialog();
	}

	/** The texts of all shown text views under root, in layout order. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		if (root.getVisibility() == View.VISIBLE && root instanceof TextView) {
			texts.add(((TextView) root).getText().toString());
		} else if (root.getVisibility() == View.VISIBLE && root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The first shown text view under root that says text, or null. */
	public static TextView withText(View root, String text) {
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
}
