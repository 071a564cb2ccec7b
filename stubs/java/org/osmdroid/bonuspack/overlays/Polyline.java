/*
 * Stand-in for OSMBonusPack's org.osmdroid.bonuspack.overlays.Polyline.
 * Why: OSMBonusPack is not served by any reachable registry. An osmdroid 4.3 overlay that draws
 * its points, in order, as one line in the set colour and width, placed through the map's
 * projection like the app's own overlays.
 */
package org.osmdroid.bonuspack.overlays;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class Polyline extends Overlay {

    private final Paint paint = new Paint();
    private List<GeoPoint> points = new ArrayList<GeoPoint>();
    private final Path path = new Path();
    private final Point screen = new Point();

    public Polyline(Context context) {
        super(context);
        paint.setColor(0xff000000);
        paint.setStrokeWidth(10.0f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setPoints(List<GeoPoint> points) {
        this.points = new ArrayList<GeoPoint>(points);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setWidth(float width) {
        paint.setStrokeWidth(width);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Tapping does nothing and there is no info window, unlike OSMBonusPack's Polyline.
        if (shadow || points.size() < 2) return;
        Projection projection = mapView.getProjection();
        path.rewind();
        for (int i = 0; i < points.size(); i++) {
            projection.toPixels(points.get(i), screen);
            if (i == 0) path.moveTo(screen.x, screen.y);
            else path.lineTo(screen.x, screen.y);
        }
        canvas.drawPath(path, paint);
    }
}
