/*
 * Robolectric tests, on a narrow tall portrait screen, of the map opened for a list of tours. Each
 * test seeds tours into the shipped database, and some also write a track file or clear a
 * position. The map is reached either through the list's map button or by starting the map
 * fragment directly with a comma-separated tourList. The tests check the bounding box, the marker
 * dialog's duration, that a tour without position is skipped, and that a cancelled dialog does not
 * block the next one.
 */
package com.dravirex.engine.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.map.ovlerays.DravirexEngineItemOverlayFocus;
import com.dravirex.engine.map.ovlerays.DravirexEngineOverlayItem;
import com.dravirex.engine.map.ovlerays.DravirexEnginePoiDialog;

import de.torderen.tourguide.R;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.sqlite.database.sqlite.SQLiteDatabase;

/** The map opened from a tour list fits what it shows; on a tall screen a swapped fit cuts off east and west. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1100dp-port")
public class DravirexEngineMapFragmentListTest {

	@Test
	public void fitsTheMarkersOfTheListWestToEastAndTheirDialogShowsTwoDigitMinutes() throws Exception {
		SQLiteDatabase db = TestContent.unpackShippedWithRegion();
		// The two tours lie 0.40 degrees of longitude apart but only 0.01 of latitude, so the span
		// is mostly east to west, the hard case on a tall screen.
		TestContent.tour(db, 1, "West end", 46.50, 11.00, 65);
		// A duration of 65 minutes is shown in the marker dialog as "1:05".
		TestContent.tour(db, 2, "East end", 46.51, 11.40, 60);
		db.close();

		MapView mapView = mapOfTheList();
		assertShowsWestToEast(mapView);

		// Tapping at the west tour's position opens its POI dialog, whose texts must include a
		// duration starting with "1:05".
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
		// The track goes in the tour's download folder as 1.json; its vertices run from 11.00 to
		// 11.40 degrees east while the tour's own position is at 11.00, so a correct fit comes
		// from the track.
		File track = new File(DravirexEngineCommon.DRAVIREX_DOWNLOAD_TOURS + "/1/1.json");
		track.getParentFile().mkdirs();
		Files.write(track.toPath(), "{\"vertices\":[[46.50,11.00],[46.505,11.20],[46.51,11.40]]}".getBytes(StandardCharsets.UTF_8));

		assertShowsWestToEast(mapOfTheList());
	}

	@Test
	public void showsTheToursAfterOneWithoutPosition() throws Exception {
		SQLiteDatabase db = TestContent.unpackShippedWithRegion();
		TestContent.tour(db, 1, "No position", 46.50, 11.00, 60);
		TestContent.tour(db, 2, "East end", 46.51, 11.40, 60);
		ContentValues noPosition = new ContentValues();
		// Clearing LAT leaves tour 1 without a position; the map must skip it and still show tour
		// 2 as its only marker.
		noPosition.putNull("LAT");
		db.update("DRAVIREX_TOURS", noPosition, "ID = ?", new String[] {"1"});
		db.close();

		// Tour ids are passed comma-separated; here tour 1 comes first, so the test checks that
		// later tours still load.
		DravirexEngineItemOverlayFocus<DravirexEngineOverlayItem> markers = Screen.markers(mapOf("1,2"));
		assertEquals(1, markers.size());
		assertEquals("East end", markers.getItem(0).getTitle());
	}

	/** Cancelling the dialog that a long press on an entry of the marker list opens lets the next marker dialog show. */
	@Test
	public void aCancelledDialogFromTheMarkerListLetsTheNextOneShow() throws Exception {
		SQLiteDatabase db = TestContent.unpackShippedWithRegion();
		// Both tours share one point, so a tap there opens a marker list rather than a single
		// dialog.
		TestContent.tour(db, 1, "North face", 46.50, 11.00, 60);
		TestContent.tour(db, 2, "South face", 46.50, 11.00, 60);
		db.close();
		MapView mapView = Screen.find(mapOf("1,2").findViewById(android.R.id.content), MapView.class);

		UserSteps.tapOnMap(mapView, new GeoPoint(46.50, 11.00));
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.marker_lv);
		// The long-click listener is called directly for entry 0 with no view, which opens a POI
		// dialog.
		choices.getOnItemLongClickListener().onItemLongClick(choices, null, 0, 0);
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first instanceof DravirexEnginePoiDialog && first.isShowing());
		// Cancelling and then idling lets the dialog's cancel handling run before the next tap.
		first.cancel();
		shadowOf(Looper.getMainLooper()).idle();

		UserSteps.tapOnMap(mapView, new GeoPoint(46.50, 11.00));
		choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.marker_lv);
		// The second choice is an ordinary click; it must open a new showing dialog, not the
		// cancelled one.
		choices.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog next = ShadowDialog.getLatestDialog();
		assertTrue(next instanceof DravirexEnginePoiDialog && next != first && next.isShowing());
	}

	/** The map screen of the given tours, once it has its markers. */
	private static Activity mapOf(String tourList) throws Exception {
		// The map fragment is started directly with the "map" tag and the given tour ids.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DravirexEngineFragmentActivity.class)
				.putExtra("fragmentClass", DravirexEngineMapFragment.class.getName()).putExtra("tag", "map").putExtra("tourList", tourList);
		Activity map = Robolectric.buildActivity(DravirexEngineFragmentActivity.class, intent).setup().get();
		Screen.until(() -> Screen.markers(map) != null);
		return map;
	}

	private static void assertShowsWestToEast(MapView mapView) {
		BoundingBoxE6 box = mapView.getBoundingBox();
		// Coordinates are in millionths of a degree: 11000000 is 11.0 and 11400000 is 11.4, so
		// both tours' longitudes must lie in the box.
		assertTrue(box.toString(), box.getLonWestE6() <= 11000000 && box.getLonEastE6() >= 11400000);
		// 46500000 and 46510000 are latitudes 46.50 and 46.51, the tours' south and north bounds.
		assertTrue(box.toString(), box.getLatSouthE6() <= 46500000 && box.getLatNorthE6() >= 46510000);
	}

	/** The map as the map button of the tour list opens it. */
	private static MapView mapOfTheList() throws Exception {
		DravirexEngineFragmentActivity list = UserSteps.wholeProvinceList(10).get();
		// Menu item 2 of the list opens its map.
		shadowOf(list).clickMenuItem(2);

		Activity map = UserSteps.next(list);
		// The map is only read after Screen.settle(10000) returns.
		Screen.settle(10000);
		return Screen.find(map.getWindow().getDecorView(), MapView.class);
	}
}
