package com.dravirex.engine.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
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
		SQLiteDatabase db = TestContent.unpackShippedWithRegion();
		TestContent.tour(db, 1, "West end", 46.50, 11.00, 65);
		TestContent.tour(db, 2, "East end", 46.51, 11.40, 60);
		db.close();

		MapView mapView = mapOfTheList();
		assertShowsWestToEast(mapView);

		UserSteps.tapOnMap(mapView, new GeoPoint(46.50, 11.00));
		Screen.until(() -> ShadowDialog.getLatestDialog() instanceof DravirexEnginePoiDialog);
		List<String> shown = Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("1:05")));
	}

	@Test
	public void fitsTheTrackOfASingleTourWestToEast() throws Exception {
		SQLiteDatabase db = TestContent.unpackShippedWithRegion();
		TestContent.tour(db, 1, "Long traverse", 46.50, 11.00, 60);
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
		DravirexEngineFragmentActivity list = UserSteps.wholeProvinceList(10).get();
		shadowOf(list).clickMenuItem(2);

		Activity map = UserSteps.next(list);
		Screen.settle(10000);
		return Screen.find(map.getWindow().getDecorView(), MapView.class);
	}
}
