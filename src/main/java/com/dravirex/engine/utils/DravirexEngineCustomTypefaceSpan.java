package com.dravirex.engine.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Span that draws its range with a given Typeface object (for instance a symbol font loaded from
 * the assets) rather than with a font family name.
 */
public class DravirexEngineCustomTypefaceSpan extends TypefaceSpan {

	private final Typeface newType;

	/**
	 * Only TypefaceSpan keeps family. Both overrides below put type on the paint, so family never
	 * picks the font that is drawn or measured.
	 */
	public DravirexEngineCustomTypefaceSpan(String family, Typeface type) {
		super(family);
		newType = type;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		applyCustomTypeFace(ds, newType);
	}

	/**
	 * Measuring must use the same typeface as drawing, or the widths used for layout would not
	 * match the glyphs drawn.
	 */
	@Override
	public void updateMeasureState(TextPaint paint) {
		applyCustomTypeFace(paint, newType);
	}

	private static void applyCustomTypeFace(Paint paint, Typeface tf) {
		paint.setTypeface(tf);
	}
}
