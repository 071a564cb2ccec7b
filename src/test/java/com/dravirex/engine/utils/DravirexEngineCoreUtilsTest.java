/*
 * Checks static helpers of DravirexEngineCoreUtils and two views that the lists draw with. Each
 * test builds its own input: locale defaults, zip archives built in memory and unpacked into a
 * JUnit temporary folder, an in-memory SQLite table sorted with the helper's ORDER BY expression,
 * and a list adapter fed a map of bean lists. The private helpers poi, zip and read build those
 * inputs and read files back as UTF-8 text.
 */
package com.dravirex.engine.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;

import com.dravirex.TestContent;
import com.dravirex.engine.info.DravirexEnginePOI;
import com.dravirex.engine.regionactivity.DravirexEngineRegion;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;

import de.torderen.tourguide.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The CoreUtils rules the screens rest on: content language, unpacking, the near-me box, title order;
 * and the utils views the lists draw with.
 */
@RunWith(RobolectricTestRunner.class)
public class DravirexEngineCoreUtilsTest {

	/**
	 * TemporaryFolder gives each test fresh directories and deletes them afterwards, so unpacked
	 * files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void contentLanguageIsTheDeviceLanguageIfTheAppSupportsItElseTheFallback() {
		// Locale.setDefault changes the JVM-wide default and is not restored here. Italian is
		// supported and comes back as "it"; French is not, so the fallback "en" is returned.
		Locale.setDefault(Locale.ITALIAN);
		assertEquals("it", DravirexEngineCoreUtils.getSupportedLanguages());
		Locale.setDefault(Locale.FRENCH);
		assertEquals("en", DravirexEngineCoreUtils.getSupportedLanguages());
	}

	@Test
	public void unpacksEntriesUnderTheirNamesOverwritingOrOnlyTheFirstUnderTheGivenName() throws Exception {
		File dir = tmp.newFolder("appdata");
		// Writing old content first shows that unpacking overwrites an existing file instead of
		// skipping it.
		Files.write(new File(dir, "dravirex.sqlite").toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// The destination ends in a separator and the entry names are appended to it; marker/7.png
		// shows that a subdirectory named in an entry is created.
		DravirexEngineCoreUtils.decompressZipArchive(zip("dravirex.sqlite", "new", "marker/7.png", "png"), dir + File.separator);
		assertEquals("new", read(new File(dir, "dravirex.sqlite")));
		assertEquals("png", read(new File(dir, "marker/7.png")));

		File update = tmp.newFolder("update");
		// When a target name is given, the first entry is written under that name and readme.txt
		// is not written, so the folder holds exactly one file.
		DravirexEngineCoreUtils.decompressZipArchive(zip("dravirex-db-all-provinces.sqlite", "db", "readme.txt", "x"), update + File.separator, "dravirex.sqlite");
		assertEquals(Arrays.asList("dravirex.sqlite"), Arrays.asList(update.list()));
		assertEquals("db", read(new File(update, "dravirex.sqlite")));
	}

	@Test
	public void destinationIsLatitudeThenLongitudeOnTheGreatCircle() {
		// This is the number of kilometres per degree of arc on a sphere of radius 6371 km: 6371 ×
		// π / 180 ≈ 111.19 km.
		double oneDegreeKm = 6371.0 * Math.PI / 180;
		// Going one degree of arc east (course 90) from 0,0 ends at 0,1, which also fixes the
		// order of the result as latitude first.
		assertArrayEquals(new double[] {0, 1}, DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(0, 0, 90, oneDegreeKm), 1e-9);
		// the near-me box of a 10 km radius: its north-west corner lies 5 km north and 5 km west
		double[] northWest = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(46.5, 11.3667, 315, 10 / Math.sqrt(2));
		// Latitude rises by 5 / 111.19 ≈ 0.045 degrees. A degree of longitude shrinks by cos 46.5°
		// ≈ 0.688, so 5 km west is about 0.0654 degrees. The 1e-4 tolerance absorbs the gap
		// between the great-circle result and this flat estimate.
		assertArrayEquals(new double[] {46.5 + 5 / oneDegreeKm, 11.3667 - 5 / (oneDegreeKm * Math.cos(Math.toRadians(46.5)))}, northWest, 1e-4);
	}

	@Test
	public void titlesSortAlphabeticallyWhateverTheirCase() throws Exception {
		// The helper's sort expression runs in a real SQLite engine over JDBC; try-with-resources
		// closes both the statement and the connection.
		try (Connection db = DriverManager.getConnection("jdbc:sqlite::memory:"); Statement st = db.createStatement()) {
			st.execute("CREATE TABLE ST (TITLE TEXT)");
			st.execute("INSERT INTO ST VALUES ('berg'), ('Zirm'), ('Alm'), ('ahorn')");
			List<String> titles = new ArrayList<String>();
			// The helper's return value is spliced into ORDER BY as an expression over the
			// qualified column, so it must be valid SQLite for a name such as ST.TITLE.
			try (ResultSet rs = st.executeQuery("SELECT TITLE FROM ST ORDER BY " + DravirexEngineCoreUtils.getSqliteSortName("ST.TITLE") + " ASC")) {
				while (rs.next()) {
					titles.add(rs.getString(1));
				}
			}
			// Plain binary order would put Alm and Zirm ahead of ahorn and berg, because capitals
			// sort first; the expected list orders by letter alone.
			assertEquals(Arrays.asList("ahorn", "Alm", "berg", "Zirm"), titles);
		}
	}

	/**
	 * A list row recycled from a region for a POI shows the POI's marker and drops the region's
	 * thumbnail; a POI without category shows no marker.
	 */
	@Test
	public void recycledListRowShowsOnlyTheNewItemsMarkerAndThumbnail() throws Exception {
		TestContent.install();
		TreeMap<String, ArrayList<DravirexEngineBean>> pois = new TreeMap<String, ArrayList<DravirexEngineBean>>();
		// The three rows under one key cover the rebinding cases: a region, a POI with subcategory
		// and category, and a POI with neither.
		pois.put("a", new ArrayList<DravirexEngineBean>(Arrays.asList(new DravirexEngineRegion("1", "Isarco Valley"), poi("Hotel Odle", "27", "3"), poi("Unsorted", null, null))));
		HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>> models = new HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>>();
		// The tour map is left empty, so positions 0 to 2 are expected to be the three rows of the
		// POI map in list order.
		models.put("Touren", new TreeMap<String, ArrayList<DravirexEngineBean>>());
		models.put("POI", pois);
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		DravirexEngineTourListAdapter adapter = new DravirexEngineTourListAdapter(screen, models);
		ListView parent = new ListView(screen);

		// A null convertView makes the adapter build a fresh row; the later calls pass that row
		// back to exercise recycling.
		View row = adapter.getView(0, null, parent);
		DravirexEngineListViewTourPOIItem item = (DravirexEngineListViewTourPOIItem) row.findViewById(R.id.list_item_item);
		// The thumbnail gets a 4×4 bitmap here, so the next bind can be checked for clearing it.
		item.getThumImageView().setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		adapter.getView(1, row, parent);
		assertEquals(View.VISIBLE, item.getMarkerImageView().getVisibility());
		assertNotNull(item.getMarkerImageView().getDrawable());
		// After rebinding to the POI, the thumbnail no longer holds a BitmapDrawable, so the
		// region's bitmap was replaced.
		assertFalse(item.getThumImageView().getDrawable() instanceof BitmapDrawable);
		adapter.getView(2, row, parent);
		// The POI without a category must clear the marker left by the previous bind instead of
		// keeping it.
		assertNull(item.getMarkerImageView().getDrawable());
	}

	/** The arrow text view shows its text besides the arrow at its right edge. */
	@Test
	public void arrowTextViewDrawsItsText() {
		DravirexEngineArrowTextView view = new DravirexEngineArrowTextView(RuntimeEnvironment.getApplication());
		view.setText("Where");
		// Exact 400×80 specs and a matching layout give the view its size before drawing; without
		// measure and layout it would draw at zero size.
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 80);
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 80, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		// Robolectric's shadow canvas records draw calls instead of painting pixels, so the test
		// counts the text draws and checks that a path was drawn.
		assertEquals(1, shadowOf(canvas).getTextHistoryCount());
		assertEquals("Where", shadowOf(canvas).getDrawnTextEvent(0).text);
		assertTrue(shadowOf(canvas).hasDrawnPath());
	}

	private static DravirexEnginePOI poi(String title, String subCategory, String category) {
		DravirexEnginePOI poi = new DravirexEnginePOI();
		poi.setTitle(title);
		poi.setSubCategory(subCategory);
		poi.setCategory(category);
		return poi;
	}

	/**
	 * Takes entry names and contents in turn; an odd number of arguments throws at i + 1. The zip
	 * stream is closed before toByteArray, so the archive's trailing directory is already written.
	 */
	private static ByteArrayInputStream zip(String... namesAndContents) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
