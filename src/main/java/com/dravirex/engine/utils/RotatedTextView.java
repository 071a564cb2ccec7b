/*
 * A TextView that rotates its whole canvas by a fixed angle in degrees before drawing. The
 * AttributeSet constructor leaves the angle at 0.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class RotatedTextView extends TextView {

	int rotation = 0;
	
	public RotatedTextView(Context context, int rotationAngle) {
		super(context);
		this.rotation = rotationAngle;
	}
	
	public RotatedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void draw(Canvas canvas) {
		// The canvas turns clockwise about the view's top-left corner, not about its centre.
		canvas.rotate(rotation);
		super.draw(canvas);
	}}
