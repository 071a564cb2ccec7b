package com.dravirex.engine.utils;

import android.content.Context;
import android.widget.TextView;

public class ResizableTextView extends TextView {

	public ResizableTextView(Context context) {
		super(context);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is used for both dimensions
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
	
}
