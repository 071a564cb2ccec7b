/*
 * Resource proxy that answers every osmdroid bitmap or drawable request with the same
 * default_marker image, whatever id is asked for, so overlays built with it use that marker in
 * place of their own defaults.
 */
package com.dravirex.engine.map.ovlerays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import de.torderen.tourguide.R;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

public class DravirexEngineMarkerProxy extends DefaultResourceProxyImpl {

	private final Context mContext;
	
	public DravirexEngineMarkerProxy(Context pContext) {
		super(pContext);
		this.mContext = pContext;
	}
	@Override
	public Bitmap getBitmap(ResourceProxy.bitmap pResId) {
		// pResId is ignored, and a new Bitmap is decoded from resources on each call.
		return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_marker);
	}
	
	@Override
	public Drawable getDrawable(ResourceProxy.bitmap pResId) {
		return mContext.getResources().getDrawable(R.drawable.default_marker);
	}
	
}
