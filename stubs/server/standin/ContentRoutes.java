/*
 * Stand-in for the content side of the app's server: it builds the content database
 * dravirex.sqlite from the app's schema (src/main/db/dravirex.sql) plus its own sample content,
 * zips it, answers the update check and the download, and serves what the content's URLs name
 * (photos, track JSON, height-profile images), the map tiles and the marker set.
 * Data folder: content/ (dravirex.sqlite, dravirex-db.zip, dravirex-marker.zip), media/, tracks/,
 * heightprofiles/.
 */
package standin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ContentRoutes {

	static final String SCHEMA = "src/main/db/dravirex.sql";
	static final String[] LANGS = {"de", "it", "en"};

	// id, icon glyph, colour, sort, title de/it/en
	static final Object[][] CATEGORIES = {
		{1, "a", "#2E7D32", 1, "Wandern", "Escursionismo", "Hiking"},
		{2, "b", "#1565C0", 2, "Radfahren", "Ciclismo", "Cycling"},
		{3, "c", "#9C2F39", 3, "Unterkünfte", "Alloggi", "Accommodation"},
		{4, "d", "#0097A7", 4, "Winter", "Inverno", "Winter"},
		{5, "e", "#EF6C00", 5, "Essen & Trinken", "Mangiare e bere", "Food & drink"},
		{6, "f", "#6A1B9A", 6, "Kultur", "Cultura", "Culture"}};
	// id (as used by the home tiles), icon glyph, category, title de/it/en
	static final Object[][] SUBCATEGORIES = {
		{1, "g", 1, "Wanderungen", "Escursioni", "Hikes"},
		{2, "h", 1, "Bergtouren", "Alpinismo", "Mountain tours"},
		{9, "i", 2, "Mountainbike", "Mountain bike", "Mountain biking"},
		{12, "j", 4, "Skitouren", "Scialpinismo", "Ski tours"},
		{22, "k", 5, "Restaurants", "Ristoranti", "Restaurants"},
		{27, "l", 3, "Hotels", "Hotel", "Hotels"},
		{28, "m", 3, "Hütten", "Rifugi", "Mountain huts"},
		{53, "n", 6, "Museen", "Musei", "Museums"}};
	// id, province, title de/it/en
	static final Object[][] REGIONS = {
		{1, 7, "Eisacktal", "Valle Isarco", "Isarco Valley"},
		{2, 7, "Vinschgau", "Val Venosta", "Venosta Valley"},
		{3, 1, "Fassatal", "Val di Fassa", "Fassa Valley"},
		{4, 70, "Cadore", "Cadore", "Cadore"}};
	// id, region, title de/it/en
	static final Object[][] SUBREGIONS = {
		{11, 1, "Villnöss", "Val di Funes", "Funes Valley"},
		{12, 2, "Martelltal", "Val Martello", "Martello Valley"},
		{13, 3, "Canazei", "Canazei", "Canazei"},
		{14, 4, "Ampezzo", "Ampezzo", "Ampezzo"}};
	// id, subcategory, subregion, region, lat, lng, minutes, km, ascent m, highest point m,
	// difficulty, recommended months (Jan..Dec), title de/it/en
	static final Object[][] TOURS = {
		{101, 1, 11, 1, 46.6325, 11.7240, 180, 8.5, 650, 2280, 1, "000011111100", "Adolf-Munkel-Weg", "Sentiero Adolf Munkel", "Adolf Munkel Trail"},
		{102, 2, 11, 1, 46.6080, 11.7780, 360, 12.0, 1200, 3025, 3, "000001111000", "Sass Rigais", "Sass Rigais", "Sass Rigais ascent"},
		{103, 9, 12, 2, 46.5420, 10.7570, 240, 34.5, 1100, 2420, 2, "000011111100", "Martell Runde", "Giro della Val Martello", "Martello loop"},
		{104, 1, 13, 3, 46.4770, 11.7700, 150, 6.2, 480, 2470, 1, "000001111100", "Viel dal Pan", "Viel dal Pan", "Bread Path"},
		{105, 12, 14, 4, 46.5400, 12.1350, 300, 11.0, 1300, 2900, 3, "111100000001", "Skitour Forcella", "Scialpinistica Forcella", "Forcella ski tour"}};
	// id, subregion, region, lat, lng, altitude, winter operation, overnight, primary subcategory,
	// title de/it/en
	static final Object[][] POIS = {
		{201, 11, 1, 46.6400, 11.7100, 1340, 1, 1, 27, "Hotel Geisler", "Hotel Odle", "Hotel Odle"},
		{202, 12, 2, 46.5500, 10.7400, 1850, 0, 0, 22, "Gasthaus Zum Gletscher", "Trattoria al Ghiacciaio", "Glacier Inn"},
		{203, 13, 3, 46.4700, 11.7800, 2300, 0, 1, 28, "Rifugio Viel dal Pan", "Rifugio Viel dal Pan", "Viel dal Pan Hut"},
		{204, 14, 4, 46.5370, 12.1380, 1224, 1, 0, 53, "Museum Ampezzo", "Museo d'Ampezzo", "Ampezzo Museum"},
		{205, 11, 1, 46.6200, 11.7500, 2100, 0, 1, 28, "Schlüterhütte", "Rifugio Genova", "Genova Hut"}};
	static final int[][] POI_SECONDARY_SUBCATEGORY = {{201, 22}};
	static final int[][] TOURS_POIS = {{101, 201}, {102, 205}, {104, 203}, {105, 204}};
	static final int[][] POIS_POIS = {{201, 205}};
	static final int[][] BOOKS_TOUR = {{1, 101}, {1, 102}, {2, 104}};
	static final String[] MONTHS = {"JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY",
		"AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER"};

	private static long lastStamp;

	static void register(StandInServer s) throws Exception {
		publish(s);
		s.route("GET", "/api/v4/database_update(_all_provinces)?\\.json", true, r -> {
			String after = r.query("updated_after");
			if (after == null || !after.matches("\\d{1,18}")) {
				r.send(400, "application/json", "{\"error\":\"updated_after must be a number\"}");
				return;
			}
			r.send(200, "application/json", "{\"are_there_updates\":" + (Long.parseLong(after) < lastUpdate(s)) + "}");
		});
		s.route("GET", "/api/v3/dravirex-db(-all-provinces)?\\.zip", true, r -> r.sendFile("content/dravirex-db.zip"));
		s.route("GET", "/((media|tracks|heightprofiles)/.+)", false, r -> r.sendFile(r.group(1)));
		s.route("GET", "/tiles/(\\d{1,2})/(\\d+)/(\\d+)\\.png", false, r -> {
			int z = Integer.parseInt(r.group(1));
			long x = Long.parseLong(r.group(2));
			long y = Long.parseLong(r.group(3));
			if (z > 20 || x >= 1L << z || y >= 1L << z) {
				r.send(404, "text/plain", "No such tile");
				return;
			}
			r.send(200, "image/png", StandInServer.png(256, 256, 0xC8D8B0 ^ (int) ((x * 37 + y * 17 + z * 5) & 0x0F0F0F)));
		});
	}

	/** LAST_UPDATE of the content database being served. */
	public static long lastUpdate(StandInServer s) throws Exception {
		File f = new File(s.dataDir(), "content/dravirex.sqlite");
		if (!f.isFile()) {
			throw new FileNotFoundException(f.toString());
		}
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f);
				Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT LAST_UPDATE FROM DRAVIREX_UPDATE")) {
			return rs.getLong(1);
		}
	}

	/**
	 * Builds a new content database with a newer LAST_UPDATE and its zip, with URLs on this server,
	 * and writes the files they name. Returns the new LAST_UPDATE.
	 */
	public static synchronized long publish(StandInServer s) throws Exception {
		long stamp;
		while ((stamp = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()))) <= lastStamp) {
			Thread.sleep(200);
		}
		lastStamp = stamp;
		File dir = new File(s.dataDir(), "content");
		dir.mkdirs();
		File build = new File(dir, "build.sqlite");
		build.delete();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + build)) {
			c.setAutoCommit(false);
			try (Statement st = c.createStatement()) {
				st.executeUpdate(new String(Files.readAllBytes(new File(SCHEMA).toPath()), StandardCharsets.UTF_8));
			}
			fill(s, c, stamp);
			c.commit();
		}
		File zip = new File(dir, "build.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("dravirex.sqlite"));
			Files.copy(build.toPath(), out);
			out.closeEntry();
		}
		Files.move(build.toPath(), new File(dir, "dravirex.sqlite").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.move(zip.toPath(), new File(dir, "dravirex-db.zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
		writeMarkersIfMissing(s, new File(dir, "dravirex-marker.zip"));
		return stamp;
	}

	private static void fill(StandInServer s, Connection c, long stamp) throws Exception {
		String base = s.baseUrl();
		ins(c, "DRAVIREX_UPDATE", stamp);
		for (Object[] cat : CATEGORIES) {
			ins(c, "DRAVIREX_CATEGORY", cat[0], cat[1], cat[2], cat[3]);
			translations(c, "DRAVIREX_CATEGORY_TRANSLATION", cat, 4, false);
		}
		for (Object[] sub : SUBCATEGORIES) {
			ins(c, "DRAVIREX_SUBCATEGORY", sub[0], sub[1]);
			ins(c, "DRAVIREX_CATEGORY_SUBCATEGORY", sub[2], sub[0]);
			translations(c, "DRAVIREX_SUBCATEGORY_TRANSLATION", sub, 3, false);
		}
		int photoId = 1;
		for (Object[] reg : REGIONS) {
			ins(c, "DRAVIREX_REGION", reg[0], reg[1]);
			ins(c, "DRAVIREX_PROVINCE_REGION", reg[1], reg[0]);
			translations(c, "DRAVIREX_REGION_TRANSLATION", reg, 2, true);
			photos(s, c, photoId++, "Region", (Integer) reg[0], 1, stamp);
		}
		for (Object[] sub : SUBREGIONS) {
			ins(c, "DRAVIREX_SUBREGION", sub[0]);
			ins(c, "DRAVIREX_SUBREGION_TYPES", sub[0], "valley");
			ins(c, "DRAVIREX_REGION_SUBREGION", sub[1], sub[0]);
			translations(c, "DRAVIREX_SUBREGION_TRANSLATION", sub, 2, true);
			photos(s, c, photoId++, "Subregion", (Integer) sub[0], 1, stamp);
		}
		for (Object[] t : TOURS) {
			int id = (Integer) t[0];
			String track = track(t);
			Object[] row = new Object[24];
			Object[] head = {id, t[1], t[2], "tour", t[4], t[5], t[6], t[7], t[8], t[9], t[10], track};
			System.arraycopy(head, 0, row, 0, head.length);
			for (int m = 0; m < 12; m++) {
				row[12 + m] = ((String) t[11]).charAt(m) - '0';
			}
			ins(c, "DRAVIREX_TOURS", row);
			ins(c, "DRAVIREX_TOUR_REGION", id, t[3]);
			for (int l = 0; l < LANGS.length; l++) {
				ins(c, "DRAVIREX_TOURS_TRANSLATION", id, LANGS[l], t[12 + l], new String[] {"Tour im Gebiet ", "Tour in zona ", "Tour in "}[l] + title(REGIONS, t[3], l));
				ins(c, "DRAVIREX_TOUR_SEARCH", id, LANGS[l], t[12 + l] + " " + title(SUBCATEGORIES, t[1], l) + " " + title(REGIONS, t[3], l));
			}
			photos(s, c, photoId++, "Tour", id, 1, stamp);
			photos(s, c, photoId++, "Tour", id, 2, stamp);
			Files.createDirectories(new File(s.dataDir(), "tracks").toPath());
			Files.write(new File(s.dataDir(), "tracks/" + id + ".json").toPath(), track.getBytes(StandardCharsets.UTF_8));
			s.writePngIfMissing("heightprofiles/" + id + ".png", 600, 200, color("profile" + id));
			ins(c, "DRAVIREX_GPX", id, id, base + "/tracks/" + id + ".json", base + "/heightprofiles/" + id + ".png", stamp);
			double[] box = box(t);
			ins(c, "DRAVIREX_RTREE_TOURS", id, box[0], box[1], box[2], box[3]);
		}
		for (Object[] p : POIS) {
			int id = (Integer) p[0];
			ins(c, "DRAVIREX_POIS", id, p[1], p[3], p[4], p[5], 0, p[6], p[7], "poi");
			ins(c, "DRAVIREX_POI_REGION", id, p[2]);
			ins(c, "DRAVIREX_POI_SUBCATEGORY", id, p[8], 1);
			for (int l = 0; l < LANGS.length; l++) {
				ins(c, "DRAVIREX_POIS_TRANSLATION", id, LANGS[l], p[9 + l], p[9 + l] + ", " + title(REGIONS, p[2], l));
				ins(c, "DRAVIREX_POI_SEARCH", id, LANGS[l], p[9 + l] + " " + title(SUBCATEGORIES, p[8], l) + " " + title(REGIONS, p[2], l));
			}
			photos(s, c, photoId++, "POI", id, 1, stamp);
			ins(c, "DRAVIREX_RTREE_POIS", id, p[4], p[4], p[3], p[3]);
		}
		for (int[] x : POI_SECONDARY_SUBCATEGORY) {
			ins(c, "DRAVIREX_POI_SUBCATEGORY", x[0], x[1], 0);
		}
		for (int[] x : TOURS_POIS) {
			ins(c, "DRAVIREX_TOURS_POIS", x[0], x[1]);
		}
		for (int[] x : POIS_POIS) {
			ins(c, "DRAVIREX_POIS_POIS", x[0], x[1]);
		}
		for (int[] x : BOOKS_TOUR) {
			ins(c, "DRAVIREX_BOOKS_TOUR", x[0], x[1]);
		}
	}

	/** One row per language from columns first..first+2, with a teaser "Holidays in <title>" if asked. */
	private static void translations(Connection c, String table, Object[] row, int first, boolean teaser) throws Exception {
		String[] more = {"Urlaub in ", "Vacanze in ", "Holidays in "};
		for (int l = 0; l < LANGS.length; l++) {
			if (teaser) {
				ins(c, table, row[0], LANGS[l], row[first + l], more[l] + row[first + l]);
			} else {
				ins(c, table, row[0], LANGS[l], row[first + l]);
			}
		}
	}

	private static String title(Object[][] table, Object id, int lang) {
		for (Object[] row : table) {
			if (row[0].equals(id)) {
				return (String) row[row.length - 3 + lang];
			}
		}
		return "";
	}

	/** A photo row with its four sizes, drawn as solid PNGs below media/. */
	private static void photos(StandInServer s, Connection c, int photoId, String type, int itemId, int position, long stamp) throws Exception {
		String[] kinds = {"retina", "landscape", "thumb", "thumb_large"};
		int[][] sizes = {{1200, 800}, {800, 533}, {160, 120}, {480, 320}};
		Object[] row = new Object[9];
		row[0] = photoId;
		row[1] = itemId;
		row[2] = type;
		row[3] = position;
		for (int k = 0; k < kinds.length; k++) {
			String path = "media/" + type.toLowerCase(Locale.US) + "/" + itemId + "/" + position + "_" + kinds[k] + ".png";
			s.writePngIfMissing(path, sizes[k][0], sizes[k][1], color(type + itemId + "/" + position));
			row[4 + k] = s.baseUrl() + "/" + path;
		}
		row[8] = stamp;
		ins(c, "DRAVIREX_PHOTOS", row);
	}

	/** Track and height-profile JSON of a tour: a loop from the start point up to its highest point and back. */
	private static String track(Object[] t) {
		double lat = (Double) t[4], lng = (Double) t[5], km = (Double) t[7];
		int ascent = (Integer) t[8], top = (Integer) t[9], low = top - ascent, width = 600, height = 200;
		StringBuilder vertices = new StringBuilder(), perPixel = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			double a = 2 * Math.PI * i / 39;
			vertices.append(i > 0 ? "," : "").append(String.format(Locale.US, "[%.5f,%.5f]", lat + 0.012 * Math.sin(a), lng + 0.009 * (1 - Math.cos(a))));
		}
		for (int px = 0; px < width; px++) {
			double a = 2 * Math.PI * px / (width - 1);
			perPixel.append(px > 0 ? "," : "").append(String.format(Locale.US, "[%.5f,%.5f,%d]",
					lat + 0.012 * Math.sin(a), lng + 0.009 * (1 - Math.cos(a)), low + Math.round(ascent * Math.sin(a / 2))));
		}
		String x = String.format(Locale.US, "[0,0.0],[150,%.1f],[300,%.1f],[450,%.1f],[599,%.1f]", km / 4, km / 2, km * 3 / 4, km);
		String y = "[" + (height - 1) + "," + low + "],[" + height / 2 + "," + (low + ascent / 2) + "],[0," + top + "]";
		return "{\"vertices\":[" + vertices + "],\"elevation_per_pixel\":[" + perPixel + "],\"axis\":{\"km\":{\"x\":[" + x + "],\"y\":[" + y + "]}}}";
	}

	/** minX, maxX, minY, maxY (X longitude, Y latitude) of the track of track(t). */
	private static double[] box(Object[] t) {
		double lat = (Double) t[4], lng = (Double) t[5];
		return new double[] {lng, lng + 0.018, lat - 0.012, lat + 0.012};
	}

	/** Map markers, one PNG per subcategory named <subcategory id>.png, in its category's colour. */
	private static void writeMarkersIfMissing(StandInServer s, File zip) throws IOException {
		if (zip.isFile()) {
			return;
		}
		File tmp = new File(zip.getParentFile(), "markers.tmp");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
			for (Object[] sub : SUBCATEGORIES) {
				out.putNextEntry(new ZipEntry(sub[0] + ".png"));
				out.write(StandInServer.png(36, 36, Integer.parseInt(((String) CATEGORIES[(Integer) sub[2] - 1][2]).substring(1), 16)));
				out.closeEntry();
			}
		}
		Files.move(tmp.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	static int color(String key) {
		return 0x305070 + (key.hashCode() & 0x7F7F7F);
	}

	private static void ins(Connection c, String table, Object... values) throws Exception {
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			marks.append(i > 0 ? ",?" : "?");
		}
		try (PreparedStatement st = c.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
			for (int i = 0; i < values.length; i++) {
				st.setObject(i + 1, values[i]);
			}
			st.executeUpdate();
		}
	}
}
