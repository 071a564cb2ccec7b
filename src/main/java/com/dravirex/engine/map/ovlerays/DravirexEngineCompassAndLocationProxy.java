/*
 * Resource proxy that answers every osmdroid bitmap or drawable request with the same
 * location_transparent image, whatever id is asked for, so overlays built with it draw that image
 * in place of their defaults.
 */
package com.dravirex.engine.map.ovlerays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import de.torderen.tourguide.R;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

public class DravirexEngineCompassAndLocationProxy extends DefaultResourceProxyImpl {

	private final Context mContext;
	
	public DravirexEngineCompassAndLocationProxy(Context pContext) {
		super(pContext);
		this.mContext = pContext;
	}
	@Override
	public Bitmap getBitmap(ResourceProxy.bitmap pResId) {
		// pResId is ignored, and a new Bitmap is decoded from resources on each call.
		return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.location_transparent);
	}
	
	@Override
	public Drawable getDrawable(ResourceProxy.bitmap pResId) {
		return mContext.getResources().getDrawable(R.drawable.location_transparent);
	}
	
}
