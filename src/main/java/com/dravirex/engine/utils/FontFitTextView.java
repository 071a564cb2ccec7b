package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/*
 * It shrinks the font size of a TextView so the text fits into the TextView's width,
 * from left padding to right padding.
 */
public class FontFitTextView extends TextView {

	private Paint mTestPaint;

	private float defaultTextSize;

	public FontFitTextView(Context context) {
		super(context);
		initialize();
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	/**
	 * The paint is copied from the view's own paint so measurements use the same typeface and
	 * flags; the XML or default size is kept as the upper bound for every later fit.
	 */
	private void initialize() {
		mTestPaint = new Paint();
		mTestPaint.set(this.getPaint());

		defaultTextSize = this.getTextSize();
	}

	/*
	 * Re-size the font so the specified text fits in the text box assuming the
	 * text box is the specified width.
	 */
	private void refitText(String text, int textWidth) {
		if (textWidth <= 0 || text.equals(""))
			return;

		int targetWidth = textWidth - this.getPaddingLeft()
				- this.getPaddingRight();

		// Two pixels or less leaves no usable room, and 2 is also the binary search's lower bound.
		if ( targetWidth <= 2 )
			return;

		// The paint is refreshed before each fit so typeface changes made after construction are
		// measured too.
		mTestPaint.set(this.getPaint());
		mTestPaint.setTextSize(defaultTextSize);

		// The text already fits at the default size
		float measuredWidth = mTestPaint.measureText(text);
		if ( measuredWidth <= (float)targetWidth )
		{
			setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
			return;
		}

		// this is a binary search
		float hi = defaultTextSize;
		// Searching stops once the bounds are within half a pixel, e.g. a 40px start needs about
		// seven halvings.
		float lo = 2;
		final float threshold = 0.5f; // How close we have to be
		float size;

		while ((hi - lo) > threshold) 
		{
			size = (hi + lo) / 2;
			mTestPaint.setTextSize(size);

			float width = mTestPaint.measureText(text);
			if (width >= targetWidth)
				hi = size; // too big
			else 
				lo = size; // too small
		}

		// Use lo so that we undershoot rather than overshoot
		setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int height = getMeasuredHeight();
		// The width from the spec is used even when the parent only gives an upper bound, so the
		// view always claims that full width.
		refitText(this.getText().toString(), parentWidth);
		this.setMeasuredDimension(parentWidth, height);
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		// Before the first layout getWidth() is 0, and refitText then returns without changing the
		// size.
		refitText(text.toString(), this.getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw || h != oldh) 
			refitText(this.getText().toString(), w);
	}
}
