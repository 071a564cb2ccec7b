package com.dravirex.engine.map.ovlerays;

import android.app.Activity;
import android.graphics.Canvas;

import com.dravirex.engine.map.DravirexEngineMapFragment;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws nothing itself: from the zoom level and the latitude of the map centre it works out a
 * round distance (1, 2 or 5 times a power of ten) that fits into MAX_WIDTH_DP, and hands its text
 * and pixel width to DravirexEngineMapFragment.updateScaleBar.
 */
public class DravirexEngineScaleBar extends Overlay {

	private static final int MAX_WIDTH_DP = 100;

	private final Activity activity;
	/**
	 * The values -1 and NaN make the first draw always compute: no zoom is -1, and a difference
	 * with NaN never compares below 0.1.
	 */
	private int lastZoom = -1;
	private double lastLatitude = Double.NaN;

	public DravirexEngineScaleBar(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		int zoom = mapView.getZoomLevel();
		double latitude = mapView.getMapCenter().getLatitude();
		// draw runs on every frame; the bar only changes with the zoom or a noticeable shift in
		// latitude (0.1 degrees changes the scale by well under one percent).
		if (zoom == lastZoom && Math.abs(latitude - lastLatitude) < 0.1) {
			return;
		}
		lastZoom = zoom;
		lastLatitude = latitude;

		double metersPerPixel = TileSystem.GroundResolution(latitude, zoom);
		double maxMeters = metersPerPixel * DravirexEngineCoreUtils.getPixelsFromDP(activity, MAX_WIDTH_DP);
		// Worked example: if 100 dp covers 347 m, power is 100 and leading is 3.47, so the bar
		// shows 200 m. Since meters never exceeds maxMeters, the bar never exceeds MAX_WIDTH_DP.
		double power = Math.pow(10, Math.floor(Math.log10(maxMeters)));
		double leading = maxMeters / power;
		double meters = (leading >= 5 ? 5 : leading >= 2 ? 2 : 1) * power;

		// From 1000 m on, meters is a multiple of at least 1000, so dividing by 1000 and rounding
		// loses nothing, e.g. "2 km".
		String text = meters >= 1000 ? Math.round(meters / 1000) + " km" : Math.round(meters) + " m";
		DravirexEngineMapFragment.updateScaleBar((int) Math.round(meters / metersPerPixel), text, this);
	}
}
