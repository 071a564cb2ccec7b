/*
 * A text field that sets its typeface, its grey text colour and a white rounded background with a
 * light grey border when it is created. The border is 4 pixels wide at rest and 7 when the field
 * is selected, pressed or focused.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dravirex.engine.common.DravirexEngineCommon;

public class DravirexEngineCustomEditText extends EditText {

	private Context c;

	public DravirexEngineCustomEditText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		c = context;
		initialize();
	}

	public DravirexEngineCustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		c = context;
		initialize();
	}

	public DravirexEngineCustomEditText(Context context) {
		super(context);
		c = context;
		initialize();
	}

	/** Methode zum Initialisieren */
	private void initialize() {

		// Each constructor stores the context first, because the typeface lookup here needs it.
		this.setTypeface(DravirexEngineTypefaces.get(c,
				DravirexEngineCommon.SANS_OT_BOLD));

		GradientDrawable gd = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.WHITE, Color.WHITE });

		gd.setCornerRadius(10);
		gd.setStroke(4, Color.rgb(224, 224, 224));

		GradientDrawable gd1 = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.WHITE, Color.WHITE });

		gd1.setCornerRadius(10);
		gd1.setStroke(7, Color.rgb(224, 224, 224));

		// A StateListDrawable uses the first entry that matches the current state, so the thick
		// border entries come first.
		StateListDrawable sld = new StateListDrawable();

		sld.addState(new int[] { android.R.attr.state_selected }, gd1);
		sld.addState(new int[] { android.R.attr.state_pressed }, gd1);
		sld.addState(new int[] { android.R.attr.state_focused }, gd1);

		// This entry matches only when the field is not selected, not focused and not pressed, so
		// the thin border shows only at rest.
		sld.addState(new int[] { -android.R.attr.state_selected,
				-android.R.attr.state_focused, -android.R.attr.state_pressed },
				gd);

		this.setBackgroundDrawable(sld);

		this.setTextColor(Color.rgb(199, 199, 199));
	}
}
