/*
 * Builds a single-line list header: a LinearLayout holding one bold TextView whose text is set
 * through either setText overload. Both constructors run makeLayout. It sets padding and minimum
 * height from dp values and gives the view a bordered background with black, shadowed text. When
 * the application's package name equals one specific value, it then overrides that with a flat
 * colour background, white centred unshadowed text, a smaller size and wider padding.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravirex.engine.common.DravirexEngineCommon;

import de.torderen.tourguide.R;

/**
 * This class is responsible to show the header text
 */

public class DravirexEngineListViewHeader extends LinearLayout {

	/**
	 * Kept for the dp conversions in makeLayout and for resolving string resources in
	 * setText(int).
	 */
	Context context;
    TextView headerText;
    
    public DravirexEngineListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
		this.context = context;
		makeLayout();
    }

    public DravirexEngineListViewHeader(Context context) {
        super(context);
		this.context = context;
		makeLayout();
    }
	
	private void makeLayout() {
		// The numbers passed to the converter are dp counts: 5 on the sides and 8 on top and
		// bottom, cast to int pixels.
		int padding = (int) DravirexEngineCoreUtils.dpToPixelConverter(context, 5);
		int paddingTop = (int) DravirexEngineCoreUtils.dpToPixelConverter(context, 8);
		setPadding(padding, paddingTop, padding, paddingTop);
		setMinimumHeight((int) DravirexEngineCoreUtils
								.dpToPixelConverter(context, 30));
		setBackgroundDrawable(context.getResources().getDrawable(
								R.drawable.top_bottom_border));
		
		headerText = new TextView(context);
		headerText.setId(565678);
		headerText.setLayoutParams(new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
		headerText.setTypeface(DravirexEngineTypefaces.get(context,
								DravirexEngineCommon.SANS_OT_BOLD));
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		headerText.setTextColor(Color.BLACK);
		headerText.setGravity(Gravity.CENTER_VERTICAL);
		// One line with END ellipsize cuts long text to a single line that ends in an ellipsis.
		headerText.setLines(1);

		headerText.setPadding(
		(int) DravirexEngineCoreUtils.dpToPixelConverter(context, 7),
		(int) DravirexEngineCoreUtils.dpToPixelConverter(context, 1),
		(int) DravirexEngineCoreUtils.dpToPixelConverter(context, 1),
		(int) DravirexEngineCoreUtils.dpToPixelConverter(context, 1));
		
		headerText.setEllipsize(TextUtils.TruncateAt.END);
        headerText.setShadowLayer(1, 0, 1, Color.LTGRAY);

		addView(headerText);

		// Each step is checked for null before the comparison, so a missing application context or
		// package name keeps the default style.
		if (context != null && context.getApplicationContext() != null
			&& context.getApplicationContext().getPackageName() != null
			&& context.getApplicationContext().getPackageName()
										.equals("it.bz.smg")){
			// The border drawable is cleared first so the plain colour is the only background, and
			// a zero shadow radius removes the shadow set above.
			setBackgroundDrawable(null);
			setBackgroundColor(android.graphics.Color.parseColor("#b5c8ac"));
			headerText.setTextColor(Color.WHITE);
			headerText.setGravity(Gravity.CENTER);
			headerText.setShadowLayer(0, 0, 0, 0);
			headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			headerText.setPadding(
			(int) DravirexEngineCoreUtils.dpToPixelConverter(context, 7),
			(int) DravirexEngineCoreUtils.dpToPixelConverter(context, 3),
			(int) DravirexEngineCoreUtils.dpToPixelConverter(context, 7),
			(int) DravirexEngineCoreUtils.dpToPixelConverter(context, 2));
		}
	}
	
	public void setText(String text) {
		this.headerText.setText(text);
	}
	
	/**
	 * Resolves the resource through the context saved in the constructor.
	 */
	public void setText(int stringResource) {
		this.headerText.setText(context.getString(stringResource));
	}
}
