/*
 * A TextView that strokes a black right-pointing chevron near its right edge, on top of its text.
 * Each constructor styles the shared Paint. onSizeChanged rebuilds the Path from the new width and
 * height, and onDraw strokes that Path after the text is drawn. Until the first size change the
 * Path is empty and no arrow appears.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

public class DravirexEngineArrowTextView extends TextView {

	Paint paint = new Paint();
	Path arrowPath = new Path();

	public DravirexEngineArrowTextView(Context context) {
		super(context);
		getArrowPaint();
	}

	public DravirexEngineArrowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getArrowPaint();
	}

	public DravirexEngineArrowTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		getArrowPaint();
	}
	
	private void getArrowPaint(){
		paint.setColor(Color.BLACK);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.MITER);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		paint.setStrokeWidth(5f);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Resetting first makes a resize replace the old chevron rather than add a second one to
		// the path.
		arrowPath.reset();
		// Coordinates are pixels from the view's top-left. For w=200 and h=40 the chevron runs
		// (180,10), (190,20), (180,30), so its tip sits 10 px inside the right edge.
		arrowPath.moveTo(w-20, (h/2)-10);
		arrowPath.lineTo(w-10, (h/2));
		arrowPath.lineTo(w-20, (h/2)+10);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The text is drawn first, then the arrow over it.
		super.onDraw(canvas);
		canvas.drawPath(arrowPath, paint);
	}
}
