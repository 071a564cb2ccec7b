package com.dravirex.engine.heightprofile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.view.View;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.heightprofile.objects.DravirexEngineLocateMePoint;

import java.util.ArrayList;

/**
 * Transparent layer over the height-profile bitmap. heightsPerPixel has one [lat, lng, height]
 * point per pixel column of the bitmap; the legends are [pixel, km] for the x axis and [pixel, m]
 * for the y axis, in bitmap pixels. The view takes the size its parent offers, i.e. the size of the
 * shown bitmap, which keeps its aspect ratio; so bitmap pixels are multiplied by getWidth() /
 * number of columns on both axes. It draws the legends, the marker at the x set by setPosX with
 * its height, and, when the fragment shows the location, the profile point closest to it.
 */
public class DravirexEngineHeightProfileCanvasView extends View {

	/** A location farther than this from every profile point counts as not on the tour. */
	private static final float MAX_LOCATION_DISTANCE_METERS = 1000;

	private final DravirexEngineHeightProfileFragment fragment;
	private final ArrayList<DravirexEngineLocateMePoint> heightsPerPixel;
	private final String[][] xAxisLegend;
	private final String[][] yAxisLegend;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint locationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	/** Marker position in view pixels; -1 until the user drags the marker. */
	private int posX = -1;
	/** Column of the profile point closest to the last location, or -1. */
	private int locationColumn = -1;

	public DravirexEngineHeightProfileCanvasView(Context context, DravirexEngineHeightProfileFragment fragment,
			ArrayList<DravirexEngineLocateMePoint> heightsPerPixel, String[][] xAxisLegend, String[][] yAxisLegend) {
		super(context);
		this.fragment = fragment;
		this.heightsPerPixel = heightsPerPixel;
		this.xAxisLegend = xAxisLegend;
		this.yAxisLegend = yAxisLegend;
		density = context.getResources().getDisplayMetrics().density;
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(11 * density);
		markerPaint.setColor(DravirexEngineCommon.STANDARD_COLOR);
		markerPaint.setStrokeWidth(2 * density);
		markerPaint.setTextSize(13 * density);
		locationPaint.setColor(Color.RED);
		locationPaint.setStrokeWidth(2 * density);
	}

	public void setPosX(int x) {
		posX = x;
		invalidate();
	}

	/**
	 * Finds the profile point closest to the location. A null location, a profile without points
	 * or a location farther than MAX_LOCATION_DISTANCE_METERS tells the fragment that it failed.
	 */
	public void onLocationChanged(Location location) {
		locationColumn = -1;
		if (location != null && heightsPerPixel != null) {
			// Linear scan over every column, keeping the nearest point.
			float best = Float.MAX_VALUE;
			float[] result = new float[1];
			for (int i = 0; i < heightsPerPixel.size(); i++) {
				DravirexEngineLocateMePoint p = heightsPerPixel.get(i);
				// distanceBetween writes the distance in metres into result[0].
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), p.getGeoPoint().getLatitude(), p.getGeoPoint().getLongitude(), result);
				if (result[0] < best) {
					best = result[0];
					locationColumn = i;
				}
			}
			// Even the nearest point is too far away, so the location is not shown.
			if (best > MAX_LOCATION_DISTANCE_METERS) {
				locationColumn = -1;
			}
		}
		if (locationColumn < 0) {
			// Also reached for a null location or an empty or null profile.
			fragment.locationFailed();
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float scale = scale();

		if (xAxisLegend != null) {
			for (String[] entry : xAxisLegend) {
				// An entry that does not parse yields 0, so its label is drawn at the left edge.
				float x = parse(entry[0]) * scale;
				canvas.drawText(entry[1].trim() + " km", x + 2 * density, getHeight() - 4 * density, textPaint);
			}
		}
		if (yAxisLegend != null) {
			for (String[] entry : yAxisLegend) {
				float y = parse(entry[0]) * scale;
				// The text sits 2 dp above the legend's pixel row.
				canvas.drawText(entry[1].trim() + " m", 2 * density, y - 2 * density, textPaint);
			}
		}

		int columns = columns();
		if (posX >= 0 && columns > 0) {
			// Converts view pixels to a column, capped at the last one. For example, with width
			// 1080 and 540 columns the scale is 2, so posX 1079 gives column 539, drawn at x =
			// 1078.
			int column = Math.min(columns - 1, (int) (posX / scale));
			float x = column * scale;
			canvas.drawLine(x, 0, x, getHeight(), markerPaint);
			String height = heightsPerPixel.get(column).getHhm() + " m";
			// The text stays inside the view near the right end of the profile.
			float textX = Math.min(x + 4 * density, getWidth() - markerPaint.measureText(height) - 4 * density);
			canvas.drawText(height, textX, 16 * density, markerPaint);
		}

		if (DravirexEngineHeightProfileFragment.showMyLocation && locationColumn >= 0 && locationColumn < columns) {
			float x = locationColumn * scale;
			canvas.drawLine(x, 0, x, getHeight(), locationPaint);
			canvas.drawCircle(x, 24 * density, 5 * density, locationPaint);
		}
	}

	private int columns() {
		return heightsPerPixel == null ? 0 : heightsPerPixel.size();
	}

	/** View pixels per bitmap pixel. */
	private float scale() {
		int columns = columns();
		// Before layout or without points this falls back to 1, so nothing divides by zero.
		return columns > 0 && getWidth() > 0 ? getWidth() / (float) columns : 1f;
	}

	private static float parse(String value) {
		try {
			// A null or non-numeric value ends in the catch and gives 0.
			return Float.parseFloat(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
