/*
 * A ScrollView that lets its own scrolling take over a gesture only when that gesture is more
 * vertical than horizontal. Each constructor creates a GestureDetector fed by YScrollDetector.
 * onInterceptTouchEvent lets ScrollView decide first, then keeps that decision only when the
 * detector reports a vertical scroll step, and returns false otherwise, so horizontal swipes stay
 * with the child views. requestChildFocus drops focus requests whose focused view is a WebView.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

public class DravirexVerticalHorizontalScrollView extends ScrollView {

		    private GestureDetector gestureDetector;
		    public DravirexVerticalHorizontalScrollView(Context context) {
		        super(context);
		        gestureDetector = new GestureDetector(getContext(),new YScrollDetector());
		    }
		     
			public DravirexVerticalHorizontalScrollView(Context context, AttributeSet attrs,
		                       int defStyle) {
		    super(context, attrs, defStyle);
		    gestureDetector = new GestureDetector(getContext(),new YScrollDetector());
		    }
		     
		    public DravirexVerticalHorizontalScrollView(Context context, AttributeSet attrs) {
		        super(context, attrs);
		        gestureDetector = new GestureDetector(getContext(),new YScrollDetector());
		    }
		 
		    
		    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {

		                       @Override
		                       public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
		                              float distanceY) {
		                              // distanceX and distanceY are the x and y distances scrolled. A
		                              // gesture counts as vertical only when |dy| is strictly
		                              // greater than |dx|, so a pure diagonal counts as
		                              // horizontal.
		                              if(Math.abs(distanceY) > Math.abs(distanceX)){
		                                     return true;
		                              }
		                              return false;
		                       }
		    }
		 
		    @Override
		    public boolean dispatchTouchEvent(MotionEvent ev) {
		        // This passes straight through; all the filtering happens in
		        // onInterceptTouchEvent.
		        return super.dispatchTouchEvent(ev);
		    }
		 
		    @Override
		    public boolean onInterceptTouchEvent(MotionEvent ev) {
		        // The superclass runs on every event so that ScrollView keeps tracking the gesture
		        // even when its answer is discarded.
		        boolean intercept = super.onInterceptTouchEvent(ev);
		        // GestureDetector returns what its listener returns, and only onScroll is
		        // overridden to return true. So this branch is taken only on a vertical scroll
		        // step, and never for ACTION_DOWN.
		        if(gestureDetector.onTouchEvent(ev)){
		               return intercept;
		        }
		        return false;
		    }
		     
		    @Override
		    public void requestChildFocus(View child, View focused) {
		    	// ScrollView.requestChildFocus scrolls to the focused child. Dropping the call
		    	// keeps the view from jumping to a WebView that takes focus.
		    	if (focused instanceof android.webkit.WebView) {
		    	    /* WebViews are not allowed to take focus */
		    	} else {
		    	    super.requestChildFocus(child, focused);
		    	}
		    }
}
