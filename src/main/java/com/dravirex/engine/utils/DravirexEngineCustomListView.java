/*
 * A ListView that takes over a touch gesture only when the scroll is mainly vertical, so mostly
 * sideways gestures are passed on to its child views. Each constructor gives the list a
 * GestureDetector with that detector listener.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class DravirexEngineCustomListView extends ListView {

	private GestureDetector gestureDetector;

	public DravirexEngineCustomListView(Context context) {
		super(context);

		gestureDetector = new GestureDetector(new YScrollDetector());
	}

	public DravirexEngineCustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		gestureDetector = new GestureDetector(new YScrollDetector());
	}

	public DravirexEngineCustomListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		gestureDetector = new GestureDetector(new YScrollDetector());
	}

	/** Erkennt, ob eine Scrollbewegung überwiegend vertikal ist */
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			try {

				boolean scroll = false;
				// distanceX and distanceY are the distances since the last scroll event; a move of
				// 3 sideways and 10 down counts as vertical.
				if (Math.abs(distanceY) > Math.abs(distanceX)) {
					scroll = true;
				}
				return scroll;

			} catch (Exception e) {
			}

			return false;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The ListView's own answer is worked out on every event so its own touch tracking stays
		// up to date, even when it is not used.
		boolean onInterceptTouchEvent = super.onInterceptTouchEvent(ev);

		// The list intercepts only when the detector reports a vertical scroll and the ListView
		// itself also wants to; otherwise the event goes on to the child.
		if (gestureDetector.onTouchEvent(ev)) {
			return onInterceptTouchEvent;
		}

		return false;

	}

}
