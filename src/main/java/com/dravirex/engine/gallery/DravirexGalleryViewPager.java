/*
 * ViewPager that reports single taps as item selections. Every dispatched touch passes through a
 * GestureDetector before normal dispatch. A confirmed single tap calls the listener set by
 * setOnItemSelectedListener with the current page index, a null parent and view, and id -1.
 */
package com.dravirex.engine.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.internal.widget.IcsAdapterView;

public class DravirexGalleryViewPager extends ViewPager implements
		IcsAdapterView.OnItemSelectedListener {

	private IcsAdapterView.OnItemSelectedListener mOnItemSelected;
	public void setOnItemSelectedListener(IcsAdapterView.OnItemSelectedListener l) {
		mOnItemSelected = l;
	}

	public DravirexGalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DravirexGalleryViewPager(Context context) {
		super(context);
	}

	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mOnItemSelected != null) {
				try {
					// Listener exceptions are printed and swallowed, so they do not propagate into
					// touch handling.
					mOnItemSelected.onItemSelected(null, null, getCurrentItem(), -1);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			return true;
		}
	};
	/**
	 * Field initializers run after the ViewPager constructor, so getContext() already returns the
	 * context here.
	 */
	private GestureDetector mGesture = new GestureDetector(
			getContext(), mOnGesture);

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector's result is ignored; the event always continues to the pager as usual.
		mGesture.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
		
		
	}

	@Override
	public void onNothingSelected(IcsAdapterView<?> parent) {
		
	}
}
