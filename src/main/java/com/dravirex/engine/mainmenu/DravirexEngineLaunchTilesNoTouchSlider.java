/*
 * A SliderLayout that accepts no touch input: dispatchTouchEvent reports every event as handled
 * without calling super, so neither the slider nor its children see a touch.
 */
package com.dravirex.engine.mainmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.daimajia.slider.library.SliderLayout;

public class DravirexEngineLaunchTilesNoTouchSlider extends SliderLayout {

	public DravirexEngineLaunchTilesNoTouchSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DravirexEngineLaunchTilesNoTouchSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DravirexEngineLaunchTilesNoTouchSlider(Context context) {
		super(context);
	}

	/**
	 * Returning true marks the event as consumed, so it is not handed to anything else.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return true;
	}
}
