/*
 * A SmartImageView that takes its height from the height spec and widens itself to keep the
 * drawable's aspect ratio, ignoring the width spec. With no drawable it measures normally.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.loopj.android.image.SmartImageView;

public class ResizableImageView extends SmartImageView {

	public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if(d!=null){
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            // For example, a height of 300 and a 400x200 drawable give ceil(300*400/200) = 600.
            int width = (int) Math.ceil((float) heightSize * (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight());
            setMeasuredDimension(width, heightSize);
        }
        else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
