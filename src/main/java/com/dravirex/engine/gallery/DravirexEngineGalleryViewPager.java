/*
 * ViewPager that shares horizontal drags with the zoomable image on the current page. For each
 * event it computes the finger's offset from the last down position and treats a release within 8
 * pixels of the press as a click. It passes the event to the normal pager logic only when
 * mCurrentView is unset, the image reports pagerCanScroll, or the image sits at an edge and the
 * drag heads past it. Otherwise it returns false and the image keeps the gesture.
 */
package com.dravirex.engine.gallery;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DravirexEngineGalleryViewPager extends ViewPager {

	public DravirexEngineGalleryViewPager(Context context) {
		super(context);
	}

	public DravirexEngineGalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Press position for tap detection, refreshed on each down in both handlers.
	 */
	PointF start = new PointF();
	/**
	 * Set only on ACTION_DOWN; a move or up arriving before any down would find it null.
	 */
	PointF last;
	public DravirexEngineTouchImageView mCurrentView;

	/**
	 * Returns {dx, dy} of pointer 0 from the last down for move and up, and null for every other
	 * action. For example, down at (100,50) then move to (80,52) gives {-20, 2}.
	 */
	private float[] handleMotionEvent(MotionEvent ev) {

		int action = ev.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		switch (actionCode) {
		case MotionEvent.ACTION_DOWN: {
			this.last = new PointF(ev.getX(0), ev.getY(0));
			break;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE: {
			PointF curr = new PointF(ev.getX(0), ev.getY(0));
			float deltaX = curr.x - last.x;
			float deltaY = curr.y - last.y;
			return new float[] { deltaX, deltaY };
		}
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// On release with a page view set, the superclass always sees the event once, even when
		// the checks below then return false.
		if (mCurrentView != null
				&& (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			super.onTouchEvent(ev);
		}

		float[] distance = handleMotionEvent(ev);

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			start.set(ev.getX(), ev.getY());
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			float x = ev.getX();
			float y = ev.getY();
			int abs_x = (int) Math.abs(x - start.x);
			int abs_y = (int) Math.abs(y - start.y);
			// Both axes must be under 8 px to count as a tap: down at (10,10) and up at (15,17)
			// give 5 and 7, so performClick runs.
			if (abs_x < 8 && abs_y < 8) {
				performClick();
			}
		}

		if (mCurrentView == null) {
			return super.onTouchEvent(ev);
		} else if (mCurrentView != null) {
			// A negative dx, a leftward drag, is passed on only when the image reports
			// onRightSide, and a positive dx only with onLeftSide.
			if (mCurrentView.pagerCanScroll()) {
				return super.onTouchEvent(ev);
			} else if (distance != null && mCurrentView.onRightSide
					&& distance[0] < 0) {
				return super.onTouchEvent(ev);
			} else if (distance != null && mCurrentView.onLeftSide
					&& distance[0] > 0) {
				return super.onTouchEvent(ev);
			} else if (distance == null
					&& (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
				// Actions that yield no offset, such as down, are passed on whenever the image
				// sits at either edge.
				return super.onTouchEvent(ev);
			}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Same rules as onTouchEvent, so interception and handling agree on which gestures the
		// pager takes.
		if (mCurrentView != null
				&& (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			super.onInterceptTouchEvent(ev);
		}

		float[] distance = handleMotionEvent(ev);
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			start.set(ev.getX(), ev.getY());
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			float x = ev.getX();
			float y = ev.getY();
			int abs_x = (int) Math.abs(x - start.x);
			int abs_y = (int) Math.abs(y - start.y);
			if (abs_x < 8 && abs_y < 8) {
				performClick();
			}
		}

		if (mCurrentView == null) {
			return super.onInterceptTouchEvent(ev);
		} else if (mCurrentView != null) {
			if (mCurrentView.pagerCanScroll()) {
				return super.onInterceptTouchEvent(ev);
			} else if (distance != null && mCurrentView.onRightSide
					&& distance[0] < 0) {
				return super.onInterceptTouchEvent(ev);
			} else if (distance != null && mCurrentView.onLeftSide
					&& distance[0] > 0) {
				return super.onInterceptTouchEvent(ev);
			} else if (distance == null
					&& (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
				return super.onInterceptTouchEvent(ev);
			}
		}
		return false;
	}
}
