/*
 * A ParallaxScrollView that asks its hosting DravirexEngineLaunchTilesActivity to hide the search
 * bar on every fling.
 */
package com.dravirex.engine.mainmenu;

import android.content.Context;
import android.util.AttributeSet;

import com.nirhart.parallaxscroll.views.ParallaxScrollView;

public class DravirexEngineLaunchTilesParallax extends ParallaxScrollView {

	public DravirexEngineLaunchTilesParallax(Context context) {
		super(context);
	}
	
	public DravirexEngineLaunchTilesParallax(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DravirexEngineLaunchTilesParallax(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The fling runs first; if the context is not that activity, the cast fails, the error is only
	 * logged, and the scroll is unaffected.
	 */
	@Override
	public void fling(int velocityY) {
		super.fling(velocityY);
		try {
			((DravirexEngineLaunchTilesActivity)getContext()).hideSearchBar();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
