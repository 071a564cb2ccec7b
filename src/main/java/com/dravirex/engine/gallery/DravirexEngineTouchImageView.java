package com.dravirex.engine.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch zoom and panning. Unzoomed the image is fitted and centred and the pager
 * may page (pagerCanScroll); zoomed, onLeftSide / onRightSide tell the pager that the image is
 * panned to that edge. Each new image, e.g. one the image loader sets later, starts unzoomed.
 */
public class DravirexEngineTouchImageView extends ImageView {

	/**
	 * Upper bound of zoom; onScale clamps each step so zoom stays between 1 and this value.
	 */
	private static final float MAX_SCALE = 3f;

	/** True when the zoomed image shows its left edge, so a drag to the right may page. */
	public boolean onLeftSide = true;
	/** True when the zoomed image shows its right edge, so a drag to the left may page. */
	public boolean onRightSide = true;

	private Matrix matrix;
	/** Zoom on top of the fitted size; 1 means not zoomed. */
	private float zoom = 1f;
	private ScaleGestureDetector scaleDetector;
	private final PointF last = new PointF();

	public DravirexEngineTouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		// setImageMatrix only takes effect with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the step so that zoom * factor stays within 1..MAX_SCALE. For example, at
				// zoom 2.5 a raw factor of 1.5 is cut to 1.2, giving 3; at zoom 1.2 a factor of
				// 0.5 becomes 1/1.2, giving 1.
				float factor = Math.max(1f / zoom, Math.min(MAX_SCALE / zoom, detector.getScaleFactor()));
				zoom *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
	}

	public boolean pagerCanScroll() {
		return zoom <= 1f;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetZoom();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		resetZoom();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetZoom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning only while zoomed and with one finger; unzoomed drags belong to the pager.
			if (zoom > 1f && !scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				fixTranslation();
			}
			// Updated even when not panning, so a pan that starts after a pinch or while unzoomed
			// does not jump.
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The remaining finger continues the pan from where it is.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(index), event.getY(index));
			break;
		}
		// Always consumes the event, so this view keeps getting the moves of a gesture it started.
		return true;
	}

	/** Fits and centres the image (or does nothing while the view is still being constructed). */
	private void resetZoom() {
		// ImageView's constructor may set an image from the attributes and reach here before
		// matrix is assigned.
		if (matrix == null) {
			return;
		}
		zoom = 1f;
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
			// Uniform fit into the view. For example, a 2000x1000 image in a 1080x1920 view gets
			// min(0.54, 1.92) = 0.54, is drawn 1080x540 and is moved down (1920 - 540) / 2 = 690.
			float fitScale = Math.min(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight());
			matrix.setScale(fitScale, fitScale);
			matrix.postTranslate((getWidth() - fitScale * d.getIntrinsicWidth()) / 2, (getHeight() - fitScale * d.getIntrinsicHeight()) / 2);
		} else {
			matrix.reset();
		}
		onLeftSide = true;
		onRightSide = true;
		setImageMatrix(matrix);
	}

	/**
	 * Keeps the image covering the view where it is larger than the view and centred where it is
	 * smaller, then updates the edge flags.
	 */
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		float[] values = new float[9];
		matrix.getValues(values);
		// Scaling is always uniform, so MSCALE_X serves for both axes.
		float scale = values[Matrix.MSCALE_X];
		float imageWidth = d.getIntrinsicWidth() * scale;
		float imageHeight = d.getIntrinsicHeight() * scale;
		float dx = fixedOffset(values[Matrix.MTRANS_X], imageWidth, getWidth()) - values[Matrix.MTRANS_X];
		float dy = fixedOffset(values[Matrix.MTRANS_Y], imageHeight, getHeight()) - values[Matrix.MTRANS_Y];
		matrix.postTranslate(dx, dy);
		float left = values[Matrix.MTRANS_X] + dx;
		// The 1 px tolerance absorbs float rounding after clamping.
		onLeftSide = left >= -1f;
		onRightSide = left + imageWidth <= getWidth() + 1f;
		setImageMatrix(matrix);
	}

	private static float fixedOffset(float offset, float imageSize, float viewSize) {
		if (imageSize <= viewSize) {
			return (viewSize - imageSize) / 2;
		}
		// The image must cover the view, so the offset is kept in [viewSize - imageSize, 0]. For
		// example, a 1620 px image in a 1080 px view gets -540..0.
		return Math.max(viewSize - imageSize, Math.min(0, offset));
	}
}
