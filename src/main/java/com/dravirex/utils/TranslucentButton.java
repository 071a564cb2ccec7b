/*
 * A Button that ignores any background from XML or a style and, in each constructor, installs its
 * own state-list background with white text. Idle and selected states show a flat, rounded,
 * semi-transparent black rectangle. The pressed state shows the same rectangle with a white
 * outline.
 */
package com.dravirex.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class TranslucentButton extends Button {
	/**
	 * Set by every constructor. getC and setC only read and replace this reference; nothing else
	 * in this class uses it.
	 */
	private Context context;

	public Context getC() {
		return context;
	}

	public void setC(Context context) {
		this.context = context;
	}

	public TranslucentButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		setButtonShapeAndColor();
	}

	public TranslucentButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		setButtonShapeAndColor();
	}

	public TranslucentButton(Context context) {
		super(context);
		this.context = context;

		setButtonShapeAndColor();
	}

	private void setButtonShapeAndColor() {
		// Both gradient stops are the same colour, so the fill is flat. An alpha of 100 out of 255
		// makes it about 39% opaque. The corner radius is in pixels.
		GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { Color.argb(100, 0, 0, 0), Color.argb(100, 0, 0, 0) });
		gd.setCornerRadius(10);

		GradientDrawable gdPressed = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { Color.argb(100, 0, 0, 0), Color.argb(100, 0, 0, 0) });
		gdPressed.setCornerRadius(10f);
		// The 2-pixel white stroke is the only visual difference between the pressed and idle
		// drawables.
		gdPressed.setStroke(2, Color.WHITE);

		setTextColor(Color.WHITE);

		StateListDrawable sld = new StateListDrawable();
		// StateListDrawable uses the first entry whose state set matches, in the order added. A
		// button that is both selected and pressed therefore gets gd, without the stroke.
		sld.addState(new int[] { android.R.attr.state_selected }, gd);
		sld.addState(new int[] { android.R.attr.state_pressed }, gdPressed);
		sld.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed }, gd);

		setBackgroundDrawable(sld);
	}
}
