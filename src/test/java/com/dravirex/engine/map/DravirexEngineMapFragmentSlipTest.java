package com.dravirex.engine.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dravirex.SlipTestContent;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.map.ovlerays.DravirexEnginePoiDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.sqlite.database.sqlite.SQLiteDatabase;

/** The map opened from a tour list fits what it shows; on a tall screen a swapped fit cuts off east and west. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1100dp-port")
public class DravirexEngineMapFragmentSlipTest {

	@Test
	public void fitsTheMarkersOfTheListWestToEastAndTheirDialogShowsTwoDigitMinutes() throws Exception {
		SQLiteDatabase db = SlipTestContent.unpackWithRegion();
		SlipTestContent.tour(db, 1, "West end", 46.50, 11.00, 65);
		SlipTestContent.tour(db, 2, "East end", 46.51, 11.40, 60);
		db.close();

		MapView mapView = mapOfTheList();
		assertShowsWestToEast(mapView);

		mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
		Point pin = mapView.getProjection().toPixels(new GeoPoint(46.50, 11.00), null);
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pin.x, pin.y - 10, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pin.x, pin.y - 10, 0));
		SlipTestContent.await(() -> ShadowDialog.getLatestDialog() instanceof DravirexEnginePoiDialog);
		List<String> shown = SlipTestContent.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("1:05")));
	}

	@Test
	public void fitsTheTrackOfASingleTourWestToEast() throws Exception {
		SQLiteDatabase db = SlipTestContent.unpackWithRegion();
		SlipTestContent.tour(db, 1, "Long traverse", 46.50, 11.00, 60);
		db.close();
		File track = new File(DravirexEngineCommon.DRAVIREX_DOWNLOAD_TOURS + "/1/1.json");
		track.getParentFile().mkdirs();
		Files.write(track.toPath(), "{\"vertices\":[[46.50,11.00],[46.505,11.20],[46.51,11.40]]}".getBytes(StandardCharsets.UTF_8));

		assertShowsWestToEast(mapOfTheList());
	}

	private static void assertShowsWestToEast(MapView mapView) {
		BoundingBoxE6 box = mapView.getBoundingBox();
		assertTrue(box.toString(), box.getLonWestE6() <= 11000000 && box.getLonEastE6() >= 11400000);
		assertTrue(box.toString(), box.getLatSouthE6() <= 46500000 && box.getLatNorthE6() >= 46510000);
	}

	/** The map as the map button of the tour list opens it. */
	private static MapView mapOfTheList() throws Exception {
		DravirexEngineFragmentActivity list = SlipTestContent.tourList();
		shadowOf(list).clickMenuItem(2);

		DravirexEngineFragmentActivity map = Robolectric.buildActivity(DravirexEngineFragmentActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().visible().get();
		SlipTestContent.await(() -> false);
		return SlipTestContent.find(map.getWindow().getDecorView(), MapView.class);
	}
}
