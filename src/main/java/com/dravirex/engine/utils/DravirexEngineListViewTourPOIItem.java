/*
 * A list row that shows a white background, switching to a highlight colour while selected or
 * pressed. It inflates one of three row layouts, chosen by static flags in DravirexEngineCommon,
 * and caches the text and image views it finds there. Every constructor stores the context and
 * colour before calling initLayout, which sets the icon glyphs and the bold or normal fonts.
 * Callers then fill the row through the setters and reach the images through the getters. Setters
 * for views that some layouts lack return quietly when the view is null; the duration, distance,
 * title and position setters assume their views exist.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravirex.engine.common.DravirexEngineCommon;

import de.torderen.tourguide.R;

public class DravirexEngineListViewTourPOIItem extends LinearLayout{

	/**
	 * Kept after construction because initLayout and the resource-id setters use it for inflation,
	 * font lookup and getString.
	 */
	Context c;
	
	TextView distance, durationIcon, distanceIcon, 
		duration, maxheightIcon, maxheight, heightIcon, height, title, position, description, difficultyLevelLabel;
	ImageView downloadInfoImageView, schneeflocke, sleephere, thumbnailView, markerView;	
	/**
	 * Highlight colour read by initLayout when it builds the background, so it must be assigned
	 * before initLayout runs.
	 */
	int color;
	/**
	 * A plain View whose background setDifficulty replaces with a filled oval.
	 */
	View difficultyLevelCircle;
	
	public DravirexEngineListViewTourPOIItem(Context context, AttributeSet attr){
		super(context, attr);
		this.c=context;
		this.color=DravirexEngineCommon.DRAVIREX_STANDARD_COLOR;
		
		initLayout();
	}

	public DravirexEngineListViewTourPOIItem(Context context) {
		super(context);
		this.c=context;
		this.color=DravirexEngineCommon.DRAVIREX_STANDARD_COLOR;
		
		initLayout();
	}
	
	/**
	 * Builds the row from code with a custom highlight colour instead of the standard one.
	 */
	public DravirexEngineListViewTourPOIItem(Context context, int color){
		super(context);
		this.c=context;
		this.color = color;
		
		initLayout();
	}

	private void initLayout() {
		// Entries are matched in the order they are added, so a selected row takes the highlight
		// before the pressed entry is checked. The white entry applies only when selected, focused
		// and pressed are all absent.
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(this.color));
		sld.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(this.color));
		sld.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed},
			              new ColorDrawable(Color.WHITE));
		
		this.setBackgroundDrawable(sld);
		
		//construct layout
		LayoutInflater inflater = (LayoutInflater) this.c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view;
		// The extra-large flag is checked first, so it wins when both flags are set; with neither
		// flag set, the oldest layout is used.
		if (DravirexEngineCommon.useNewExtraLargeLayoutForListView)
			view = inflater.inflate(R.layout.tour_poi_content_new_large, null);
		else if(DravirexEngineCommon.useNewLayoutForListView)
			view = inflater.inflate(R.layout.tour_poi_content_new, null);
		else
			view = inflater.inflate(R.layout.tour_poi_content, null);
		
		// One params object serves both the inflated child and this row: full width, height
		// wrapping the content.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// The layout was inflated without a parent, so its root params are dropped and these
		// params apply instead.
		addView(view, layoutParams);
		
		this.setLayoutParams(layoutParams);
		
		//construct content of layout
		duration = (TextView) view.findViewById(R.id.tour_poi_content_duration);
		// findViewById returns null for ids the chosen layout does not contain, which is why the
		// icon, height, maxheight and description views are null-checked later.
		durationIcon = (TextView) view.findViewById(R.id.tour_poi_content_duration_icon);
		distance = (TextView) view.findViewById(R.id.tour_poi_content_distance);
		distanceIcon = (TextView) view.findViewById(R.id.tour_poi_content_distance_icon);
		height = (TextView) view.findViewById(R.id.tour_poi_content_height);
		heightIcon = (TextView) view.findViewById(R.id.tour_poi_content_height_icon);
		
		maxheight = (TextView) view.findViewById(R.id.tour_poi_content_maxheight);
		maxheightIcon = (TextView) view.findViewById(R.id.tour_poi_content_maxheight_icon);
		
		title = (TextView) view.findViewById(R.id.tour_poi_content_title);
		description = (TextView) view.findViewById(R.id.tour_poi_content_description);
		position = (TextView) view.findViewById(R.id.tour_poi_content_position);
		
		thumbnailView = (ImageView) view.findViewById(R.id.tour_poi_content_image);
		markerView = (ImageView) view.findViewById(R.id.tour_poi_content_marker);
		downloadInfoImageView = (ImageView) view.findViewById(R.id.tour_poi_content_download);

		// These badges may be absent from a layout, so the two hide methods return early when they
		// are null.
		schneeflocke = (ImageView) view.findViewById(R.id.poi_schneeflocke);
		sleephere = (ImageView) view.findViewById(R.id.poi_overnight_accommodation);
		
		//get reference to difficulty
		difficultyLevelLabel = (TextView) view.findViewById(R.id.difficultyLevelLabel);
		difficultyLevelCircle = view.findViewById(R.id.difficultyLevelCircle);
		
		// Each icon view shows a single letter plus a space in the icon typeface, so the letter
		// selects the icon drawn; nothing is set when the layout lacks the view.
		if(this.durationIcon != null) {
			this.durationIcon.setTypeface(DravirexEngineTypefaces.get(c, "smg-trekking-icons.ttf"));
			this.durationIcon.setText("d ");
		}
		if(this.distanceIcon != null) {
			this.distanceIcon.setTypeface(DravirexEngineTypefaces.get(c, "smg-trekking-icons.ttf"));
			this.distanceIcon.setText("h ");
		}
		if(this.heightIcon != null) {
			this.heightIcon.setTypeface(DravirexEngineTypefaces.get(c, "smg-trekking-icons.ttf"));
			this.heightIcon.setText("m ");
		}
		if(this.maxheightIcon != null) {
			this.maxheightIcon.setTypeface(DravirexEngineTypefaces.get(c, "smg-trekking-icons.ttf"));
			this.maxheightIcon.setText("s ");
		}
		 
		// Title and position get their fonts without a null check, so every row layout must
		// contain those two views.
		Typeface boldFont = DravirexEngineTypefaces.get(c, DravirexEngineCommon.SANS_OT_BOLD);
		Typeface normalFont = DravirexEngineTypefaces.get(c, DravirexEngineCommon.SANS_OT);
		this.title.setTypeface(boldFont);
		
		if (this.description != null) {
			this.description.setTypeface(normalFont);
		}
		this.position.setTypeface(normalFont);

		if(this.difficultyLevelLabel != null) {
			this.difficultyLevelLabel.setTypeface(normalFont);
		}
		
		// For the two listed application package names, the value views get the normal font; for
		// any other package they get the bold font. Each link in the chain is null-checked before
		// the names are compared.
		if(c != null && c.getApplicationContext() != null && c.getApplicationContext().getPackageName() != null && (c.getApplicationContext().getPackageName().equals("com.mgm.eqab") || c.getApplicationContext().getPackageName().equals("it.bz.smg"))) {
			this.duration.setTypeface(normalFont);
			this.distance.setTypeface(normalFont);
			if (this.height != null) {
				this.height.setTypeface(normalFont);
			}
			if (this.maxheight != null) {
				this.maxheight.setTypeface(normalFont);
			}
		}
		else {
			this.duration.setTypeface(boldFont);
			this.distance.setTypeface(boldFont);
			if (this.height != null) {
				this.height.setTypeface(boldFont);
			}
			if (this.maxheight != null) {
				this.maxheight.setTypeface(boldFont);
			}
		}
		
		// The title labels are only styled here and never changed afterwards, so they stay local
		// instead of becoming fields.
		TextView durationTitle = (TextView) view.findViewById(R.id.tour_poi_content_duration_title);
		TextView distanceTitle = (TextView) view.findViewById(R.id.tour_poi_content_distance_title);
		TextView heightTitle = (TextView) view.findViewById(R.id.tour_poi_content_height_title);
		TextView maxheightTitle = (TextView) view.findViewById(R.id.tour_poi_content_maxheight_title);
		if (durationTitle != null) {
			durationTitle.setTypeface(normalFont);
		}
		if (distanceTitle != null) {
			distanceTitle.setTypeface(normalFont);
		}
		if (heightTitle != null) {
			heightTitle.setTypeface(normalFont);
		}
		if (maxheightTitle != null) {
			maxheightTitle.setTypeface(normalFont);
		}
		
	}

	/**
	 * No null check here, unlike the height setters, so the layout must provide the duration view.
	 */
	public void setDurationText(String text){
		this.duration.setText(text);
	}
	
	/**
	 * The resource-id variants resolve the string through the stored context before setting it.
	 */
	public void setDurationText(int resId){
		this.duration.setText(this.c.getString(resId));
	}
	
	public void setDistanceText(String text){
		this.distance.setText(text);
	}
	
	public void setDistanceText(int resId){
		this.distance.setText(this.c.getString(resId));
	}
	
	/**
	 * Height is missing from some layouts; the call then does nothing.
	 */
	public void setHeightText(String text){
		if(this.height == null) return;
		this.height.setText(text);
	}
	
	public void setHeightText(int resId){
		if(this.height == null) return;
		this.height.setText(this.c.getString(resId));
	}
	
	public void setMaxHeightText(String text){
		if(this.maxheight == null) return;
		this.maxheight.setText(text);
	}
	
	public void setMaxHeightText(int resId){
		if(this.maxheight == null) return;
		this.maxheight.setText(this.c.getString(resId));
	}
	
	public void setTitleText(String text){
		this.title.setText(text);
	}
	
	public void setTitleText(int resId){
		this.title.setText(this.c.getString(resId));
	}
	
	/**
	 * Returns the cached view, which is null when the inflated layout has no such id.
	 */
	public ImageView getThumImageView(){
		return this.thumbnailView;
	}
	
	public ImageView getMarkerImageView(){
		return this.markerView;
	}
	
	public ImageView getInfoImageView(){
		return this.downloadInfoImageView;
	}
	
	public void setDescriptionText(String text){
		if (this.description != null) {
			this.description.setText(text);
		}
	}
	
	public void setPositionText(String text){
		this.position.setText(text);
	}
	
	/**
	 * true removes the badge with GONE, so it takes no space; false shows it. Does nothing when
	 * the layout lacks the view.
	 */
	public void hideSchneeflocke(boolean hide) {
		if (schneeflocke == null) {
			return;
		}
		if (hide) {
			schneeflocke.setVisibility(View.GONE);
		} else {
			schneeflocke.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideOvernightAccommodation(boolean hide) {
		if (sleephere == null) {
			return;
		}
		if (hide) {
			sleephere.setVisibility(View.GONE);
		} else {
			sleephere.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides both difficulty views; setDifficulty makes them visible again.
	 */
	public void setDifficultyHidden(){
		if(difficultyLevelCircle != null) this.difficultyLevelCircle.setVisibility(View.GONE);
		if(difficultyLevelLabel != null) this.difficultyLevelLabel.setVisibility(View.GONE);
	}
	
	public void setDifficulty(String text, int diffColor){
		
		if(difficultyLevelCircle != null) this.difficultyLevelCircle.setVisibility(View.VISIBLE);
		if(difficultyLevelLabel != null) {
			this.difficultyLevelLabel.setVisibility(View.VISIBLE);
			this.difficultyLevelLabel.setText(text);

			// The label gets the colour as its background only when this global flag is on;
			// otherwise only the circle carries the colour.
			if (DravirexEngineCommon.difficultyLevelTextViewBackground) {
				this.difficultyLevelLabel.setBackgroundColor(diffColor);
			}
		}
		
		if(difficultyLevelCircle != null){
			// Both gradient stops use the same colour, which gives a solid fill. For example,
			// passing red twice gives a solid red oval, and a new drawable replaces the previous
			// one on each call.
			GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {diffColor, diffColor});
			shape.setShape(GradientDrawable.OVAL);
			difficultyLevelCircle.setBackgroundDrawable(shape);
		}
	}
	
	
}
