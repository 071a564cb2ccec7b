/*
 * A Button that gives itself a rounded flat-colour background with white 20 dip text and a font
 * looked up by name. The pressed look differs from the normal one only by a thin red outline. All
 * styling is applied once, from each constructor, through setButtonShapeAndColor.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.dravirex.engine.common.DravirexEngineCommon;

public class DravirexEngineColoredButton extends Button {
	
	/**
	 * Kept so setButtonShapeAndColor, which runs inside the constructors, can pass it to the
	 * typeface lookup.
	 */
	private Context context;
	
	public DravirexEngineColoredButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setButtonShapeAndColor();
	}

	public DravirexEngineColoredButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setButtonShapeAndColor();
	}

	public DravirexEngineColoredButton(Context context) {
		super(context);
		this.context = context;
		setButtonShapeAndColor();
	}
	
	@SuppressWarnings("deprecation")
	private void setButtonShapeAndColor(){
		// Initialize a new GradientDrawable as normal state background.
        GradientDrawable normalDrawable = new GradientDrawable(
        		GradientDrawable.Orientation.TOP_BOTTOM, 
        		new int[]{DravirexEngineCommon.DRAVIREX_COLORED_BUTTON_COLOR,DravirexEngineCommon.DRAVIREX_COLORED_BUTTON_COLOR});

        // Specify the corner radius.
        normalDrawable.setCornerRadius(10f);
        
        
        // Initialize a new GradientDrawable as pressed state background.
        GradientDrawable pressedDrawable = new GradientDrawable(
        		GradientDrawable.Orientation.TOP_BOTTOM, 
        		new int[]{DravirexEngineCommon.DRAVIREX_COLORED_BUTTON_COLOR,DravirexEngineCommon.DRAVIREX_COLORED_BUTTON_COLOR});
        pressedDrawable.setCornerRadius(10f);
        // Both gradients use the same colour at both ends, so each fill is flat. This 2 px red
        // stroke is the only visual difference for the pressed state.
        pressedDrawable.setStroke(2, Color.rgb(209, 5, 1));
    	
        setTextColor(Color.WHITE);
        setTypeface(DravirexEngineTypefaces.get(context, DravirexEngineCommon.WHERE_WHAT_START_SEARCH_BUTTON_FONT));
        // Given in dip, so the text scales with screen density instead of staying a fixed pixel
        // size.
        setTextSize(TypedValue.COMPLEX_UNIT_DIP,20f);
        
        // Initialize a new StateListDrawable .
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, in the order added. A button that
        // is both selected and pressed therefore shows the normal drawable, not the stroked one.
        states.addState(new int[] {android.R.attr.state_selected}, normalDrawable);
        states.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
        // This entry matches only when the button is not selected, focused or pressed. A focused,
        // unselected, unpressed button matches none of the three entries and gets no drawable from
        // this list.
        states.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed}, normalDrawable);

        // Assign the button background drawable 
        this.setBackgroundDrawable(states);
	}

}
