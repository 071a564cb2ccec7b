/*
 * A TextView that applies the SANS_OT typeface from DravirexEngineTypefaces in each constructor,
 * so views inflated from XML and views created in code share the font.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dravirex.engine.common.DravirexEngineCommon;

public class DravirexEngineTextView extends TextView{

	/**
	 * Stored so that initLayout can look up the font again after construction.
	 */
	Context c;
	
	public DravirexEngineTextView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.c=context;
		setTypeface(DravirexEngineTypefaces.get(c, DravirexEngineCommon.SANS_OT));
	}
	
	public DravirexEngineTextView(Context context, AttributeSet attrs){
		super(context, attrs);	
		this.c=context;
		setTypeface(DravirexEngineTypefaces.get(c, DravirexEngineCommon.SANS_OT));
	}
	
	public DravirexEngineTextView(Context context){
		super(context);
		this.c=context;
		setTypeface(DravirexEngineTypefaces.get(c, DravirexEngineCommon.SANS_OT));
	}
	
	/**
	 * Reapplies the same font; no constructor calls it, so callers or subclasses use it to restore
	 * the typeface after it has been changed.
	 */
	protected void initLayout(){
		setTypeface(DravirexEngineTypefaces.get(c, DravirexEngineCommon.SANS_OT));
	}
}
