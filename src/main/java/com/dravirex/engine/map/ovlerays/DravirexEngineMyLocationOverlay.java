/*
 * My-location overlay that forwards each location fix to an optional extra LocationListener and
 * draws its own position image. drawMyLocation projects the last fix to screen pixels and centres
 * the testing2 bitmap there. When drawOrientationArrow is set, it first draws an arrow rotated to
 * getOrientation(), which is cached in rotatedBmp between rebuilds.
 */
package com.dravirex.engine.map.ovlerays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;

import de.torderen.tourguide.R;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;

public class DravirexEngineMyLocationOverlay  extends MyLocationOverlay {

	public boolean drawOrientationArrow = false;
	private int orientationDrawCounter = 0;
	
	private Bitmap arrowBitmap;
	private Bitmap rotatedBmp;
	
	/**
	 * Optional second receiver of fixes; any exception it throws is caught and ignored.
	 */
	private LocationListener locationListener = null;
	
	private Context mContext;
	
	public DravirexEngineMyLocationOverlay(Context context, MapView mapView, ResourceProxy resProxy) {
		super(context, mapView, resProxy);
		this.mContext = context;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The base overlay processes the fix before the extra listener sees it.
		super.onLocationChanged(location);
		if( locationListener != null ){
			try{
				this.locationListener.onLocationChanged(location);
			}catch(Exception e){}
				
		}
	}
	
	public void setLocationListener( LocationListener listener ){
		this.locationListener = listener;
		
	}
	
	@Override
	protected void drawMyLocation(final Canvas canvas, final MapView mapView, final Location lastFix) {
		GeoPoint myLocation = new GeoPoint(lastFix);
		Point screenCoords = mapView.getProjection().toPixels(myLocation, null);

		if (drawOrientationArrow) {
			// The arrow image is decoded once, on the first draw that needs it, and then kept.
			if(arrowBitmap == null){
				arrowBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
			}
			
			// the rotated arrow is only rebuilt every third draw
			if(rotatedBmp == null || orientationDrawCounter == 3){
				Matrix mat = new Matrix();
				mat.postRotate(getOrientation());
				
				// Bitmap.createBitmap rejects zero sizes; when it fails, the previous rotatedBmp
				// stays in use.
				if(arrowBitmap.getWidth() > 0 && arrowBitmap.getHeight() > 0){
					try{
						rotatedBmp = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight(), mat, true);
					}catch(IllegalArgumentException ex){
						ex.printStackTrace();
					}
				}
				
				// Trace: draw 1 builds the bitmap (rotatedBmp is null) and leaves the counter at
				// 1; draws 2 and 3 reuse it; draw 4 sees 3, rebuilds, and the counter is back at
				// 1.
				orientationDrawCounter = 0;
			}
			
			orientationDrawCounter++;
			// Centred on the fix by subtracting half the size: a 40x40 bitmap at (100,100) is
			// drawn from (80,80).
			canvas.drawBitmap(rotatedBmp, screenCoords.x-rotatedBmp.getWidth()/2, screenCoords.y-rotatedBmp.getHeight()/2, null);
			
	     
	         // Decoded and copied from resources on every draw, on top of the arrow.
	         Bitmap bitmap1 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.testing2);
	         Matrix matr = new Matrix();
	         matr.postRotate(0);
	         bitmap1 = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matr, true);
	         canvas.drawBitmap(bitmap1, screenCoords.x-bitmap1.getWidth()/2, screenCoords.y-bitmap1.getHeight()/2, null);
			
		} else {
	         // Without the arrow, only the centred position image is drawn.
	         Bitmap bitmap1 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.testing2);
	         Matrix matr = new Matrix();
	         matr.postRotate(0);
	         bitmap1 = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matr, true);
	         canvas.drawBitmap(bitmap1, screenCoords.x-bitmap1.getWidth()/2, screenCoords.y-bitmap1.getHeight()/2, null);
		}
	}
}
