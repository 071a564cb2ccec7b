/*
 * Builds a compound button in code. It is a LinearLayout holding a blue rounded cell with a short
 * white label and a drawn arrow on the left, followed by a white rounded area with a black caption
 * of up to two lines and a small black chevron on the right. Both constructors store the context
 * and call generateLayout, which creates every child view and keeps the two labels in fields so
 * the setArrowText and setButtonText overloads can change them later. The two inner TextView
 * subclasses draw their arrows with Paths rebuilt in onSizeChanged and filled in onDraw. The outer
 * background switches to a yellow-outlined gradient while pressed.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravirex.engine.common.DravirexEngineCommon;

public class DravirexEngineWhereWhatButton extends LinearLayout {
	
	/**
	 * Kept so that the inner views and the int overloads can convert dp sizes and resolve string
	 * resources after construction.
	 */
	Context context;
	/**
	 * This is the left label on the blue part. Both labels are created in generateLayout, so the
	 * setters and getButtonText work only after a constructor has run.
	 */
	TextView blueArrowCaptionView;
	TextView cellCaptionTextView;
	
	public DravirexEngineWhereWhatButton(Context context,
			 AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		generateLayout();
	}
	
	public DravirexEngineWhereWhatButton(final Context context) {
		super(context);
		this.context = context;
		
		generateLayout();
	}

	@SuppressWarnings("deprecation")
	private void generateLayout()
	{
		// add a sensitive area
		LinearLayout sensitiveArea = this;
   	 	// Each side gets the same padding, converted to pixels by getPixelsFromDP like every size
   	 	// here. This leaves a band around the cell where this layout's own background shows.
   	 	int margin = 3;
   	 	
        // The 50 dp minimum keeps the button at least that tall even when both labels are empty.
        sensitiveArea.setMinimumHeight(DravirexEngineCoreUtils.getPixelsFromDP(context, 50));
        sensitiveArea.setPadding(
   	    		DravirexEngineCoreUtils.getPixelsFromDP(context, margin),
   	    		DravirexEngineCoreUtils.getPixelsFromDP(context, margin),
   	    		DravirexEngineCoreUtils.getPixelsFromDP(context, margin),
   	    		DravirexEngineCoreUtils.getPixelsFromDP(context, margin));
        
        // prepare the special drawables
        GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, 
	            		new int[] {Color.rgb(255, 255, 255),Color.rgb(255, 255, 255)});
        // Both gradient colors are white, so gd is a plain white rounded rectangle, used behind
        // the middle part.
        gd.setCornerRadius(10f);
        
        // prepare highlight background
        GradientDrawable yellowGradient = new GradientDrawable(Orientation.TOP_BOTTOM, 
    		new int[] {Color.rgb(255, 255, 255),Color.rgb(255, 255, 255)});
	    yellowGradient.setCornerRadius(10f);
	    yellowGradient.setStroke(DravirexEngineCoreUtils.getPixelsFromDP(context, 5), Color.rgb(255, 250, 0));
	    
	    // prepare background in the standard color
        GradientDrawable blueGradient = new GradientDrawable(Orientation.TOP_BOTTOM, 
    		new int[] {DravirexEngineCommon.DRAVIREX_STANDARD_COLOR ,DravirexEngineCommon.DRAVIREX_STANDARD_COLOR});
	    // The cell uses this solid rounded background, so the standard color shows behind the
	    // spacer and the left label.
	    blueGradient.setCornerRadius(10f);
	    
	    
	    // prepare the content
	    LinearLayout cell = new LinearLayout(context);
        cell.setBackgroundDrawable(blueGradient);
	    // cell sets no orientation, so it lays out its children horizontally in the order they are
	    // added: spacer, label, arrow, then middle part.
	    LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    cell.setLayoutParams(cellLayoutParams);
	    
	    
	    // adding a margin
	    LinearLayout firstSpace = new LinearLayout(context);
	    // The 10 dp spacer has no background, so the blue of cell shows through it and keeps the
	    // label off the left edge.
	    firstSpace.setMinimumWidth(DravirexEngineCoreUtils.getPixelsFromDP(context, 10));
	    
	    LinearLayout.LayoutParams spaceLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	    firstSpace.setLayoutParams(spaceLayoutParam);
	    
	    cell.addView(firstSpace);
	    
	    // Arrow-left part
	    	// MID
	    	blueArrowCaptionView = new TextView(context);
	        Typeface customFont = DravirexEngineTypefaces.get(context, DravirexEngineCommon.WHERE_WHAT_BUTTON_FONT);
	        blueArrowCaptionView.setId(711);
	    	blueArrowCaptionView.setTypeface(customFont);
	    	blueArrowCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
	    	blueArrowCaptionView.setTextColor(Color.WHITE); // white for contrast
	    	
	    	
	    	LinearLayout.LayoutParams blueArrowCaptionViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	    	blueArrowCaptionView.setLayoutParams(blueArrowCaptionViewLayoutParam);
	    	// The label is at least 100 dp wide and its text is centered. While the text fits, the
	    	// arrow after it therefore starts at the same place.
	    	blueArrowCaptionView.setMinimumWidth(DravirexEngineCoreUtils.getPixelsFromDP(context, 100));
	        blueArrowCaptionView.setGravity ( Gravity.CENTER );
	    	
	    	cell.addView(blueArrowCaptionView);
	    	
	        // RIGHT
	    	
	    	DravirexBlueBackgroundArrowView rightArrowView = new DravirexBlueBackgroundArrowView(context);
	    	// With WRAP_CONTENT and no text, this view is as wide as its 20 dp minimum, so the
	    	// triangle from onSizeChanged spans its full width. The white background fills the
	    	// corners beside the triangle.
	    	rightArrowView.setMinimumWidth(DravirexEngineCoreUtils.getPixelsFromDP(context, 20));
	    	rightArrowView.setBackgroundColor(Color.WHITE);
	    	
	        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	        rightArrowView.setLayoutParams(layoutParams);
	    	cell.addView(rightArrowView);
	    
	    
	    
	    // Button middle part
	    
	    	// prepare the content
		    LinearLayout middlePart = new LinearLayout(context);
		    middlePart.setBackgroundDrawable(gd);
		    LinearLayout.LayoutParams middlePartLayoutParams = new LinearLayout.LayoutParams(
		    		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		    // A MATCH_PARENT child of a horizontal LinearLayout takes the width left after the
		    // children already measured, so middlePart fills the rest of the cell.
		    middlePart.setLayoutParams(middlePartLayoutParams);
		    
		    // space
		    LinearLayout middleSpace = new LinearLayout(context);
		    middleSpace.setBackgroundColor(Color.WHITE);
		    // This white strip, 7 dp wide, separates the arrow from the caption.
		    LinearLayout.LayoutParams middleSpaceLayoutParam = new LinearLayout.LayoutParams(DravirexEngineCoreUtils.getPixelsFromDP(context, 7), LayoutParams.MATCH_PARENT);	    
		    middleSpace.setLayoutParams(middleSpaceLayoutParam);
	    
	    middlePart.addView(middleSpace);
	    
   	   // Caption
   	   		cellCaptionTextView = new TextView(context);
		   	cellCaptionTextView.setId(1);
		   	LinearLayout.LayoutParams captionViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		   	cellCaptionTextView.setLayoutParams(captionViewLayoutParam);
		   	
		   	Typeface normalCellCaptionfont = DravirexEngineTypefaces.get(context, DravirexEngineCommon.WHERE_WHAT_BUTTON_FONT_RIGHT);
		   	cellCaptionTextView.setTypeface(normalCellCaptionfont);
		   	cellCaptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		   	cellCaptionTextView.setTextColor(Color.BLACK); 
		   	// A caption longer than two lines is cut in the middle with an ellipsis, and it is
		   	// centered vertically.
		   	cellCaptionTextView.setGravity(Gravity.CENTER_VERTICAL);
		   	cellCaptionTextView.setMaxLines(2);
		   	cellCaptionTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		   	
		   
		   	// Accessory view
		   	CellAccessoryView widget = new CellAccessoryView(context);
		   	RelativeLayout.LayoutParams widgetLayoutParams = new RelativeLayout.LayoutParams(
		   			LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		   	// The chevron is pinned to the right edge and is at least 50 dp wide. Its path lies 10
		   	// to 20 dp from its own right edge, so it ends up near the button's right edge.
		   	widgetLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		   	widget.setLayoutParams(widgetLayoutParams);
		   	widget.setMinimumWidth(DravirexEngineCoreUtils.getPixelsFromDP(context, 50));
		   	
		   	RelativeLayout captionRelLayout = new RelativeLayout(context);
		   	captionRelLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		   	
		   	captionRelLayout.addView(widget);
		   	
		   	RelativeLayout.LayoutParams captionRelativeLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		   	// The chevron starts 20 dp from the right edge, so the 22 dp right margin keeps the
		   	// caption text clear of it.
		   	captionRelativeLayoutParam.rightMargin = DravirexEngineCoreUtils.getPixelsFromDP(context, 22);
		   	
		   	// The caption is added after the widget, so it is drawn above it where the two
		   	// overlap.
		   	captionRelLayout.addView(cellCaptionTextView,
		   			captionRelativeLayoutParam); 
		   	
		   	middlePart.addView(captionRelLayout);
	   	
	   	cell.addView(middlePart);
	   	
	    // Create a gradient drawable
	    GradientDrawable accessoryGradient = new GradientDrawable(Orientation.BOTTOM_TOP, 
					new int[] {Color.rgb(255, 255, 255), Color.rgb(216, 216, 216)});
	    accessoryGradient.setCornerRadius(10f);
	    accessoryGradient.setStroke(DravirexEngineCoreUtils.getPixelsFromDP(context, 5), Color.rgb(255, 250, 0));

	    // set background
	    setBackgroundDrawable(accessoryGradient);
	    
	    // set selection state
	    StateListDrawable states = new StateListDrawable();
	    // A StateListDrawable uses its first matching entry. Pressed shows the yellow-outlined
	    // gradient. The second entry matches when the view is not selected, focused or pressed,
	    // and shows a transparent drawable. A selected or focused state that is not pressed
	    // matches neither entry, so no background is drawn.
	    states.addState(new int[] {android.R.attr.state_pressed},
    	    accessoryGradient);
	    states.addState(new int[] {
	    		-android.R.attr.state_selected,
	    		-android.R.attr.state_focused,
	    		-android.R.attr.state_pressed
	    },getResources().getDrawable(android.R.color.transparent));
	    setBackgroundDrawable(states);
        
	    // cell is the only direct child, and it fills the area inside the padding.
	    sensitiveArea.addView(cell);
	}
	
	public void setArrowText(String text)
	{
		blueArrowCaptionView.setText(text);
	}
	
	/**
	 * Resolves the string resource with the stored context, then sets the text as the String
	 * overload does.
	 */
	public void setArrowText(int id)
	{
		blueArrowCaptionView.setText(context.getString(id));
	}
	
	public void setButtonText(String txt) {
		this.cellCaptionTextView.setText(txt);
	}
	
	/**
	 * The CharSequence in the caption is converted to a String. An empty caption gives an empty
	 * string.
	 */
	public String getButtonText() {
		return this.cellCaptionTextView.getText().toString();
	}
	
	public void setButtonText(int id)
	{
		this.cellCaptionTextView.setText(context.getString(id));
	}
	
	/**
	 * Draws a black chevron near its right edge. As an inner class it can reach the outer context
	 * for dp conversion.
	 */
	class CellAccessoryView extends TextView {

		private Paint paint = new Paint();
		private Path arrowPath = new Path();
		
		public CellAccessoryView(Context context) {
			super(context);
			paint.setColor(Color.BLACK);
			paint.setDither(true);
			// With FILL, the open three-point path is filled as a triangle. The join, cap and
			// stroke width apply only to stroked drawing.
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeJoin(Paint.Join.MITER);
			paint.setStrokeCap(Paint.Cap.SQUARE);
			paint.setStrokeWidth(DravirexEngineCoreUtils.getPixelsFromDP(DravirexEngineWhereWhatButton.this.context, 5));
		}
		
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// The path is rebuilt on each size change.
			// Example: at w=200 px, h=100 px and density 1, the points are (180,40), (190,50) and
			// (180,60).
			arrowPath.reset();
			arrowPath.moveTo(w-DravirexEngineCoreUtils.getPixelsFromDP(DravirexEngineWhereWhatButton.this.context, 20), h/2-DravirexEngineCoreUtils.getPixelsFromDP(DravirexEngineWhereWhatButton.this.context, 10));
			arrowPath.lineTo(w-DravirexEngineCoreUtils.getPixelsFromDP(DravirexEngineWhereWhatButton.this.context, 10), h/2);
			arrowPath.lineTo(w-DravirexEngineCoreUtils.getPixelsFromDP(DravirexEngineWhereWhatButton.this.context, 20), h/2+DravirexEngineCoreUtils.getPixelsFromDP(DravirexEngineWhereWhatButton.this.context, 10));
		}
		
		@Override
		protected void onDraw(Canvas canvas) {		
			// Only the path is drawn and super.onDraw is not called, so text set on this view
			// would not appear.
			canvas.drawPath(arrowPath, paint);
		}
	}
	
	/**
	 * Draws a right-pointing triangle in the standard color that covers the view's full height.
	 */
	class DravirexBlueBackgroundArrowView extends TextView {
		
		Paint paint;
		
		
		Path arrowPath = new Path();
		public DravirexBlueBackgroundArrowView(Context context) {
			super(context);
			
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR);
			paint.setDither(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeJoin(Paint.Join.MITER);
			paint.setStrokeCap(Paint.Cap.SQUARE);
			paint.setStrokeWidth(DravirexEngineCoreUtils.getPixelsFromDP(DravirexEngineWhereWhatButton.this.context, 5));
			paint.setAlpha(255);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			arrowPath.reset();
			// For example, at w=20 px, h=50 px and density 1, the points are (0,0), (20,25) and
			// (0,50). The tip touches the right edge at half the height.
			arrowPath.moveTo(w-DravirexEngineCoreUtils.getPixelsFromDP(DravirexEngineWhereWhatButton.this.context, 20),0);
			arrowPath.lineTo(w,h/2);
			arrowPath.lineTo(w-DravirexEngineCoreUtils.getPixelsFromDP(DravirexEngineWhereWhatButton.this.context, 20),h);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {		
			canvas.drawPath(arrowPath, paint);
		}
	}
	

}
