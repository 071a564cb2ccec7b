/*
 * A TextView shown rotated by 90 degrees. It measures with width and height swapped, swaps its
 * frame and rotates the canvas before drawing. Bottom vertical gravity selects bottom-to-top text
 * and is replaced by top gravity; any other gravity gives top-to-bottom text.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

public class VerticalTextView extends AppCompatTextView {
    final boolean topDown;

    public VerticalTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        int gravity = getGravity();
        if(Gravity.isVertical(gravity) 
          && (gravity&Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM){
            setGravity((gravity&Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            topDown = false;
        }else
            topDown = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are passed swapped, so the text is laid out for the rotated space. If the
        // height allows 200 px, the text may measure 150x20, which is then reported as 20 wide and
        // 150 tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(),getMeasuredWidth());
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Left and top are kept while width and height swap. A frame of 0,0,20,150 becomes
        // 0,0,150,20, which matches the unrotated text.
        return super.setFrame(l, t, l+(b-t), t+(r-l));
    }

    @Override 
    public void draw(Canvas canvas) {
        if(topDown){
            // Top-down text shifts right by the height and rotates clockwise. Bottom-up text
            // shifts down by the width and rotates counterclockwise.
            canvas.translate(getHeight(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getWidth());
            canvas.rotate(-90);
        }
        canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.INTERSECT);
        super.draw(canvas);
}}
