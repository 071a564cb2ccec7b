/*
 * Robolectric tests of the map fragment, run on a 360 by 640 dp xhdpi screen with the test content
 * installed before each test. One test opens each marker's dialog from a list map and follows its
 * button to the detail screen. Another replaces a marker's drawable with one that records where it
 * is drawn. The last reads the scale bar at two zoom levels and compares its distance with the
 * ground span measured across the map.
 */
package com.dravirex.engine.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.map.ovlerays.DravirexEngineItemOverlayFocus;
import com.dravirex.engine.map.ovlerays.DravirexEngineOverlayItem;
import com.dravirex.engine.map.ovlerays.DravirexEnginePoiDialog;

import de.torderen.tourguide.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DravirexEngineMapFragmentTest {

	@Before
	public void setUp() throws Exception {
		TestContent.install();
	}

	@Test
	public void listMapShowsMarkersWhoseDialogOpensDetails() throws Exception {
		Activity list = UserSteps.wholeProvinceList(1, 27).get();
		shadowOf(list).clickMenuItem(2);
		Activity map = UserSteps.next(list);
		// Waits until the overlay exists and holds at least one marker, since loading finishes
		// after setup.
		Screen.until(() -> Screen.markers(map) != null && Screen.markers(map).size() > 0);
		DravirexEngineItemOverlayFocus<DravirexEngineOverlayItem> markers = Screen.markers(map);
		assertEquals(2, markers.size());

		for (int i = 0; i < markers.size(); i++) {
			DravirexEngineOverlayItem marker = markers.getItem(i);
			// Taps at the marker's own point, so the dialog that opens belongs to that marker.
			UserSteps.tapOnMap(Screen.find(map.findViewById(android.R.id.content), MapView.class), marker.getPoint());
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof DravirexEnginePoiDialog && dialog.isShowing());
			String shown = Screen.texts(dialog.findViewById(R.id.poi_dialog_message)).toString();
			assertTrue(shown, shown.contains(marker.getTitle()));
			View table = dialog.findViewById(R.id.poi_dialog_table);
			// The table is hidden for POIs and shown for tours; a tour's table must contain
			// "3:00".
			assertEquals(marker.isPoi() ? View.GONE : View.VISIBLE, table.getVisibility());
			assertTrue(marker.isPoi() || Screen.texts(table).toString().contains("3:00"));
			// The dialog button starts the detail screen, with the marker id as a string and
			// detail_type 2 for a POI or 1 for a tour.
			dialog.findViewById(R.id.poi_dialog_button).performClick();
			Intent detail = shadowOf(map).getNextStartedActivity();
			assertEquals(DravirexEngineDetailFragmentManager.class.getName(), detail.getComponent().getClassName());
			assertEquals("" + marker.getId(), detail.getStringExtra("id"));
			assertEquals(marker.isPoi() ? 2 : 1, detail.getIntExtra("detail_type", 0));
		}
	}

	/** The focused marker is drawn where its item is drawn. */
	@Test
	public void drawsTheFocusedMarkerAtItsItem() throws Exception {
		// selectionType "showAll" loads every marker without a tour list.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DravirexEngineFragmentActivity.class)
				.putExtra("fragmentClass", DravirexEngineMapFragment.class.getName()).putExtra("tag", "map").putExtra("selectionType", "showAll");
		Activity map = Robolectric.buildActivity(DravirexEngineFragmentActivity.class, intent).setup().get();
		Screen.until(() -> Screen.markers(map) != null);
		List<Rect> drawnAt = new ArrayList<Rect>();
		DravirexEngineOverlayItem item = Screen.markers(map).getItem(0);
		// The drawable records a copy of its bounds at each draw instead of painting.
		item.setMarker(new ColorDrawable(Color.RED) {
			@Override
			public void draw(Canvas canvas) {
				drawnAt.add(new Rect(getBounds()));
			}
		});
		// The item is made visible and focused, so one draw pass should draw it twice, once as an
		// item and once as the focus.
		item.setVisible(true);
		Screen.markers(map).setFocusedItem(0);

		Screen.draw(Screen.find(map.findViewById(android.R.id.content), MapView.class));
		assertEquals(2, drawnAt.size());
		// Both recorded rectangles must be equal, meaning the focus is drawn on the item.
		assertEquals(drawnAt.get(0), drawnAt.get(1));
	}

	/** The bar stands for a round distance, 1, 2 or 5 times a power of ten, that it spans on the map at each zoom. */
	@Test
	public void scaleBarShowsARoundDistanceItSpansOnTheMap() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DravirexEngineFragmentActivity.class)
				.putExtra("fragmentClass", DravirexEngineMapFragment.class.getName()).putExtra("tag", "map").putExtra("selectionType", "showAll");
		Activity map = Robolectric.buildActivity(DravirexEngineFragmentActivity.class, intent).setup().get();
		Screen.until(() -> Screen.markers(map) != null);
		MapView mapView = Screen.find(map.findViewById(android.R.id.content), MapView.class);
		String last = null;
		// Zooms 10 and 14 must give different bar labels, and each must match the map.
		for (int zoom : new int[] {10, 14}) {
			mapView.getController().setZoom(zoom);
			Screen.draw(mapView);
			TextView bar = (TextView) map.findViewById(42);
			// The bar's label is taken from the texts under its parent, for example "500 m" or "2
			// km".
			String text = String.join(" ", Screen.texts((View) bar.getParent())).trim();
			// The pattern accepts 1, 2 or 5 followed by zeros and a unit, so "200 m" and "5 km"
			// pass but "300 m" does not.
			assertTrue(text, text.matches("[125]0* k?m") && !text.equals(last));
			last = text;
			// The label is converted to metres: "2 km" gives 2 × 1000 = 2000.
			double meters = Double.parseDouble(text.split(" ")[0]) * (text.endsWith("km") ? 1000 : 1);
			float[] span = new float[1];
			// Ground distance across the map's full width, measured along its vertical middle.
			IGeoPoint left = mapView.getProjection().fromPixels(0, mapView.getHeight() / 2);
			IGeoPoint right = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight() / 2);
			Location.distanceBetween(left.getLatitude(), left.getLongitude(), right.getLatitude(), right.getLongitude(), span);
			int width = bar.getLayoutParams().width;
			// Bar width times metres per pixel must match the label within 2%. For example, a 720
			// px map spanning 10000 m with a 144 px bar gives 144 × 10000 / 720 = 2000 m, accepted
			// within ±40 m.
			assertEquals(meters, width * span[0] / mapView.getWidth(), meters * 0.02);
			// The bar's width must stay between 80 and 200 px.
			assertTrue(width + " px", width >= 80 && width <= 200);
		}
	}
}
