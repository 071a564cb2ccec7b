/*
 * Stand-in for the account side of the app's server that the app's login, backpack sync and
 * offline-map manager call: log in with a registered account (table USERS of ServiceRoutes), keep
 * each account's backpack (table BACKPACK in server.sqlite), and offer one offline map per
 * province as a small MBTiles file (SQLite with a "tiles" table) that it makes itself in
 * offline_maps/ of the data folder.
 */
package standin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AccountRoutes {

	/** id, province id, centre lat/lon, names de/it/en. */
	static final Object[][] MAPS = {
			{1, 7, 46.65, 11.35, "Südtirol", "Alto Adige", "South Tyrol"},
			{2, 1, 46.07, 11.12, "Trentino", "Trentino", "Trentino"},
			{3, 70, 46.14, 12.22, "Belluno", "Belluno", "Belluno"}};

	/**
	 * Each brace pair with no braces inside counts as one backpack item, so the array brackets and
	 * anything between the objects are ignored rather than parsed.
	 */
	private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
	/**
	 * The key goes to group 1, and the value to group 2 when quoted (escapes stay as sent) or to
	 * group 3 when it is an integer; values such as true or null don't match, so their fields are
	 * skipped.
	 */
	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))");

	static void register(StandInServer s) throws Exception {
		// Every route below locks the same shared connection object, so statements from concurrent
		// requests never interleave on it.
		synchronized (s.db()) {
			try (Statement st = s.db().createStatement()) {
				st.executeUpdate("CREATE TABLE IF NOT EXISTS USERS (LOGIN TEXT UNIQUE, PASSWORD TEXT, EMAIL TEXT, FIRSTNAME TEXT, LASTNAME TEXT, AUTH_TOKEN TEXT)");
				st.executeUpdate("CREATE TABLE IF NOT EXISTS BACKPACK (LOGIN TEXT, ITEM_ID TEXT, ITEM_TYPE TEXT, MODIFIED_AT TEXT, STATUS INTEGER, PRIMARY KEY (LOGIN, ITEM_ID, ITEM_TYPE))");
			}
		}
		// Map files are made only when absent, so files already in the data folder are kept, and
		// the size listed below is read from whatever file is there.
		for (Object[] m : MAPS) {
			File f = mapFile(s, (Integer) m[0]);
			if (!f.isFile()) {
				makeMbtiles(f, (Double) m[2], (Double) m[3]);
			}
		}

		// <user><auth_token/><login/><name/></user>, or 422 <errors><error/></errors>
		s.route("POST", "/api/v3/user/login\\.xml", true, r -> {
			Map<String, String> f = r.form();
			synchronized (s.db()) {
				try (PreparedStatement st = s.db().prepareStatement("SELECT LOGIN, FIRSTNAME, LASTNAME, AUTH_TOKEN FROM USERS WHERE LOGIN = ? AND PASSWORD = ?")) {
					// The login is trimmed but the password is compared exactly; a missing field
					// becomes an empty string.
					st.setString(1, f.getOrDefault("user[login]", "").trim());
					st.setString(2, f.getOrDefault("user[password]", ""));
					try (ResultSet rs = st.executeQuery()) {
						if (!rs.next()) {
							r.send(422, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<errors><error>Invalid login or password</error></errors>");
							return;
						}
						// Null name parts count as empty and the result is trimmed, so FIRSTNAME
						// null with LASTNAME "Rossi" gives "Rossi" without a leading space.
						String name = (nz(rs.getString(2)) + " " + nz(rs.getString(3))).trim();
						r.send(200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<user><login>" + escape(rs.getString(1))
								+ "</login><name>" + escape(name) + "</name><auth_token>" + rs.getString(4) + "</auth_token></user>");
					}
				}
			}
		});

		// form auth_token, backpack=[{id,type,modified_at,status}]; the newer change of an item wins
		// (status 0 removes it); the answer is {"backpack":[{id,type,modified_at}]} of the account.
		s.route("POST", "/api/v4/user/backpack\\.json", true, r -> {
			Map<String, String> f = r.form();
			synchronized (s.db()) {
				Connection db = s.db();
				String login = null;
				try (PreparedStatement st = db.prepareStatement("SELECT LOGIN FROM USERS WHERE AUTH_TOKEN = ?")) {
					st.setString(1, f.getOrDefault("auth_token", ""));
					try (ResultSet rs = st.executeQuery()) {
						if (rs.next()) {
							login = rs.getString(1);
						}
					}
				}
				// A missing or unknown token stores nothing and answers 403.
				if (login == null) {
					r.send(403, "application/json", "{\"error\":\"unknown auth_token\"}");
					return;
				}
				Matcher o = OBJECT.matcher(f.getOrDefault("backpack", "[]"));
				while (o.find()) {
					// An item sent without status is treated as status 1 (kept); one without
					// modified_at gets the empty string, which sorts before any other time.
					String id = null, type = null, modified = "", status = "1";
					Matcher m = FIELD.matcher(o.group());
					while (m.find()) {
						String v = m.group(2) != null ? m.group(2) : m.group(3);
						switch (m.group(1)) {
							case "id": id = v; break;
							case "type": type = v; break;
							case "modified_at": modified = v; break;
							case "status": status = v; break;
							default: break;
						}
					}
					if (id == null || type == null) {
						continue;
					}
					// A new item is inserted, while an existing one is overwritten only when the
					// incoming MODIFIED_AT is not older as text, so times must share one lexically
					// sortable format; on an equal time the incoming change wins.
					try (PreparedStatement st = db.prepareStatement("INSERT INTO BACKPACK VALUES (?,?,?,?,?) ON CONFLICT (LOGIN, ITEM_ID, ITEM_TYPE) "
							+ "DO UPDATE SET MODIFIED_AT = excluded.MODIFIED_AT, STATUS = excluded.STATUS WHERE excluded.MODIFIED_AT >= BACKPACK.MODIFIED_AT")) {
						st.setString(1, login);
						st.setString(2, id);
						st.setString(3, type);
						st.setString(4, modified);
						// Status may arrive quoted or bare; a value that isn't an integer throws
						// NumberFormatException here.
						st.setInt(5, Integer.parseInt(status));
						st.executeUpdate();
					}
				}
				StringBuilder json = new StringBuilder("{\"backpack\":[");
				// Only status 1 rows are answered, oldest change first; removed items stay in the
				// table as status 0, so a later request carrying an older change cannot bring them
				// back.
				try (PreparedStatement st = db.prepareStatement("SELECT ITEM_ID, ITEM_TYPE, MODIFIED_AT FROM BACKPACK WHERE LOGIN = ? AND STATUS = 1 ORDER BY MODIFIED_AT")) {
					st.setString(1, login);
					try (ResultSet rs = st.executeQuery()) {
						while (rs.next()) {
							// No comma is added while the last character is still the opening
							// bracket, that is, before the first item.
							json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"id\":\"").append(rs.getString(1))
									.append("\",\"type\":\"").append(rs.getString(2)).append("\",\"modified_at\":\"").append(nz(rs.getString(3))).append("\"}");
						}
					}
				}
				r.send(200, "application/json", json.append("]}").toString());
			}
		});

		// [{id,name_de,name_it,name_en,province_id,size (bytes),url}], for ?province_id= or all
		s.route("GET", "/api/v4/offline_maps\\.json", true, r -> {
			// The filter is compared as text with the province id, so "7" matches South Tyrol but
			// "07" matches nothing; without the parameter every map is listed.
			String province = r.query("province_id");
			StringBuilder json = new StringBuilder("[");
			for (Object[] m : MAPS) {
				if (province != null && !province.equals("" + m[1])) {
					continue;
				}
				// size is the map file's current length in bytes, sent as a JSON string, and url
				// is built on the server's base URL so the download route below serves it.
				json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(m[0]).append(",\"name_de\":\"").append(m[4])
						.append("\",\"name_it\":\"").append(m[5]).append("\",\"name_en\":\"").append(m[6]).append("\",\"province_id\":")
						.append(m[1]).append(",\"size\":\"").append(mapFile(s, (Integer) m[0]).length()).append("\",\"url\":\"")
						.append(s.baseUrl()).append("/api/v4/offline_maps/").append(m[0]).append(".mbtiles\"}");
			}
			r.send(200, "application/json", json.append("]").toString());
		});

		s.route("GET", "/api/v4/offline_maps/(\\d+)\\.mbtiles", true, r -> r.sendFile("offline_maps/" + r.group(1) + ".mbtiles"));
	}

	static File mapFile(StandInServer s, int id) {
		return new File(s.dataDir(), "offline_maps/" + id + ".mbtiles");
	}

	/** An MBTiles file with the tile holding the centre at zoom 8 to 12 (tile_row in TMS order). */
	static void makeMbtiles(File f, double lat, double lon) throws Exception {
		f.getParentFile().mkdirs();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f);
				Statement st = c.createStatement()) {
			// The tables are created without IF NOT EXISTS; register calls this only when the file
			// is absent.
			st.executeUpdate("CREATE TABLE metadata (name TEXT, value TEXT)");
			st.executeUpdate("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
			st.executeUpdate("INSERT INTO metadata VALUES ('name', 'dravirex'), ('format', 'png')");
			try (PreparedStatement ins = c.prepareStatement("INSERT INTO tiles VALUES (?,?,?,?)")) {
				for (int z = 8; z <= 12; z++) {
					int n = 1 << z;
					int x = (int) Math.floor((lon + 180) / 360 * n);
					double rad = Math.toRadians(lat);
					// Web Mercator tile row counted from the top; for South Tyrol (46.65, 11.35)
					// at zoom 8 this gives x 136 and y 90.
					int y = (int) Math.floor((1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * n);
					ins.setInt(1, z);
					ins.setInt(2, x);
					// MBTiles counts rows from the bottom (TMS), so y 90 at zoom 8 is stored as
					// 256 - 1 - 90 = 165.
					ins.setInt(3, n - 1 - y);
					// The last argument grows by one per zoom level, so each level's tile differs
					// from the others.
					ins.setBytes(4, StandInServer.png(256, 256, 0x88aa66 + z));
					ins.executeUpdate();
				}
			}
		}
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static String escape(String s) {
		// Ampersands are replaced first so the ampersands of the entities added afterwards are not
		// escaped again; quotes are left alone, which element text allows.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
