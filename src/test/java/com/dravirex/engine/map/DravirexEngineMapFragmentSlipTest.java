package com.dravirex.engine.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dravirex.SlipTestContent;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.regionactivity.DravirexEngineRegionActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.sqlite.database.sqlite.SQLiteDatabase;

/** The map opened from a tour list fits what it shows; a landscape screen shows a swapped fit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DravirexEngineMapFragmentSlipTest {

	@Test
	public void fitsTheMarkersOfTheListNorthToSouth() throws Exception {
		SQLiteDatabase db = SlipTestContent.unpackWithRegion();
		SlipTestContent.tour(db, 1, "South end", 46.30, 11.20, 60);
		SlipTestContent.tour(db, 2, "North end", 46.70, 11.21, 60);
		db.close();

		assertShowsNorthToSouth(mapOfTheList());
	}

	@Test
	public void fitsTheTrackOfASingleTourNorthToSouth() throws Exception {
		SQLiteDatabase db = SlipTestContent.unpackWithRegion();
		SlipTestContent.tour(db, 1, "Long climb", 46.30, 11.20, 60);
		db.close();
		File track = new File(DravirexEngineCommon.DRAVIREX_DOWNLOAD_TOURS + "/1/1.json");
		track.getParentFile().mkdirs();
		Files.write(track.toPath(), "{\"vertices\":[[46.30,11.20],[46.50,11.205],[46.70,11.21]]}".getBytes(StandardCharsets.UTF_8));

		assertShowsNorthToSouth(mapOfTheList());
	}

	private static void assertShowsNorthToSouth(MapView mapView) {
		BoundingBoxE6 box = mapView.getBoundingBox();
		System.out.println("BOX " + box + " zoom " + mapView.getZoomLevel() + " size " + mapView.getWidth() + "x" + mapView.getHeight());
		assertTrue(box.toString(), box.getLatSouthE6() <= 46300000 && box.getLatNorthE6() >= 46700000);
		assertTrue(box.toString(), box.getLonWestE6() <= 11200000 && box.getLonEastE6() >= 11210000);
	}

	/** Opens the region's whole-province list of sub-category 10, then its map button. */
	private static MapView mapOfTheList() throws Exception {
		DravirexEngineRegionActivity regions = Robolectric.buildActivity(DravirexEngineRegionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DravirexEngineRegionActivity.class)
						.putExtra("itemCategory", new int[0]).putExtra("itemSubcategory", new int[] {10})).setup().get();
		regions.findViewById(de.torderen.tourguide.R.id.wholeSouthTyrolButton).performClick();
		DravirexEngineFragmentActivity list = Robolectric.buildActivity(DravirexEngineFragmentActivity.class,
				shadowOf(regions).getNextStartedActivity()).setup().get();
		ListView listView = SlipTestContent.find(list.getWindow().getDecorView(), ListView.class);
		SlipTestContent.await(() -> listView.getAdapter() != null && listView.getAdapter().getCount() > 0);
		shadowOf(list).clickMenuItem(2);

		DravirexEngineFragmentActivity map = Robolectric.buildActivity(DravirexEngineFragmentActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().visible().get();
		SlipTestContent.await(() -> false);
		return SlipTestContent.find(map.getWindow().getDecorView(), MapView.class);
	}
}
