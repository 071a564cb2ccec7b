/*
 * Stand-in for the service side of the app's server: the POI font and marker updates, the
 * start-screen update and its images, the weather (meteo.xml and the weather maps), votes and
 * account registration. Data folder: font/dravirex-font.otf (copied from the app's asset font
 * when missing), startscreen/, weather/, and the tables USERS and VOTES in server.sqlite.
 */
package standin;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ServiceRoutes {

	static final String ASSET_FONT = "src/main/assets/font/sentrespoi-webfont.otf";

	static void register(StandInServer s) throws Exception {
		File font = new File(s.dataDir(), "font/dravirex-font.otf");
		if (!font.isFile() && new File(ASSET_FONT).isFile()) {
			font.getParentFile().mkdirs();
			Files.copy(new File(ASSET_FONT).toPath(), font.toPath());
		}
		for (int i = 0; i < 3; i++) {
			s.writePngIfMissing("startscreen/" + i + ".png", 1080, 720, ContentRoutes.color("start" + i));
		}
		for (String name : new String[] {"today-de", "today-it", "tomorrow-de", "tomorrow-it"}) {
			s.writePngIfMissing("weather/" + name + "-original.png", 640, 480, ContentRoutes.color(name));
		}
		try (Statement st = s.db().createStatement()) {
			st.executeUpdate("CREATE TABLE IF NOT EXISTS USERS (LOGIN TEXT UNIQUE, PASSWORD TEXT, EMAIL TEXT, FIRSTNAME TEXT, LASTNAME TEXT, AUTH_TOKEN TEXT)");
			st.executeUpdate("CREATE TABLE IF NOT EXISTS VOTES (ITEM TEXT, DEVICE_ID TEXT, VOTE INTEGER, VOTED_AT TEXT)");
		}

		File markers = new File(s.dataDir(), "content/dravirex-marker.zip");
		s.route("GET", "/api/v3/font-update\\.xml", true, r -> {
			Long after = stamp14(r.query("updated_after"));
			if (after == null) {
				r.send(400, "text/xml", "<errors><error>updated_after must be yyyyMMddHHmm or yyyyMMddHHmmss</error></errors>");
				return;
			}
			boolean newer = font.isFile() && markers.isFile() && after < newest(font, markers);
			r.send(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<are_there_updates type=\"boolean\">" + newer + "</are_there_updates>");
		});
		s.route("GET", "/api/v3/dravirex-font\\.otf", true, r -> r.sendFile("font/dravirex-font.otf"));
		s.route("GET", "/api/v3/dravirex-marker\\.zip", true, r -> r.sendFile("content/dravirex-marker.zip"));

		s.route("GET", "/api/v3/startscreen-update\\.json", true, r -> {
			Long after = stamp14(r.query("updated_after"));
			if (after == null) {
				r.send(400, "application/json", "{\"error\":\"updated_after must be yyyyMMddHHmm\"}");
				return;
			}
			File[] images = new File(s.dataDir(), "startscreen").listFiles();
			Arrays.sort(images);
			if (images.length == 0 || after >= newest(images)) {
				r.send(200, "application/json", "{\"updated\":false}");
				return;
			}
			StringBuilder urls = new StringBuilder();
			for (File f : images) {
				urls.append(urls.length() > 0 ? "," : "").append('"').append(s.baseUrl()).append("/startscreen/").append(f.getName()).append('"');
			}
			r.send(200, "application/json", "{\"updated\":true,\"startscreen_urls\":[" + urls + "]}");
		});
		s.route("GET", "/(startscreen/[^/]+)", false, r -> r.sendFile(r.group(1)));

		s.route("GET", "/api/v3/meteo\\.xml", true, r -> r.send(200, "text/xml", meteo(LocalDate.now())));
		s.route("GET", "/api/weather/((today|tomorrow)-(de|it)-original\\.png)", false, r -> r.sendFile("weather/" + r.group(1)));

		s.route("POST", "/api/v4/(.+)/votes\\.json", true, r -> {
			Map<String, String> f = r.form();
			String device = f.getOrDefault("device_id", "");
			if (f.get("vote") == null || !f.get("vote").matches("[1-5]")) {
				r.send(422, "application/json", "{\"errors\":[\"vote must be 1 to 5\"]}");
				return;
			}
			synchronized (s.db()) {
				if (count(s.db(), "SELECT COUNT(*) FROM VOTES WHERE ITEM = ? AND DEVICE_ID = ?", r.group(1), device) > 0) {
					r.send(405, "application/json", new byte[0]);
					return;
				}
				update(s.db(), "INSERT INTO VOTES VALUES (?,?,?,?)", r.group(1), device, Integer.parseInt(f.get("vote")), f.getOrDefault("voted_at", ""));
			}
			r.send(200, "application/json", new byte[0]);
		});
		s.route("GET", "/api/v4/(.+)/votes\\.json", true, r -> {
			int n;
			synchronized (s.db()) {
				n = count(s.db(), "SELECT COUNT(*) FROM VOTES WHERE ITEM = ?", r.group(1));
			}
			r.send(200, "application/json", "{\"votes\":{\"vote_count\":" + n + "}}");
		});

		s.route("POST", "/api/v3/user/register\\.xml", true, r -> {
			Map<String, String> f = r.form();
			String login = f.getOrDefault("user[login]", "").trim();
			String password = f.getOrDefault("user[password]", "");
			String email = f.getOrDefault("user[email]", "").trim();
			List<String> errors = new ArrayList<String>();
			synchronized (s.db()) {
				if (login.isEmpty()) {
					errors.add("Login can't be blank");
				} else if (count(s.db(), "SELECT COUNT(*) FROM USERS WHERE LOGIN = ?", login) > 0) {
					errors.add("Login has already been taken");
				}
				if (password.length() < 6) {
					errors.add("Password is too short (minimum is 6 characters)");
				}
				if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					errors.add("Email is invalid");
				} else if (count(s.db(), "SELECT COUNT(*) FROM USERS WHERE EMAIL = ?", email) > 0) {
					errors.add("Email has already been taken");
				}
				if (!errors.isEmpty()) {
					StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<errors>");
					for (String e : errors) {
						xml.append("<error>").append(escape(e)).append("</error>");
					}
					r.send(422, "application/xml", xml.append("</errors>").toString());
					return;
				}
				byte[] bytes = new byte[20];
				new SecureRandom().nextBytes(bytes);
				StringBuilder token = new StringBuilder();
				for (byte b : bytes) {
					token.append(String.format("%02x", b & 0xff));
				}
				update(s.db(), "INSERT INTO USERS VALUES (?,?,?,?,?,?)", login, password, email,
						f.getOrDefault("user[user_profile_attributes][firstname]", ""),
						f.getOrDefault("user[user_profile_attributes][lastname]", ""), token.toString());
				r.send(201, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<user><login>" + escape(login)
						+ "</login><auth_token>" + token + "</auth_token></user>");
			}
		});
	}

	/** The weather of today and tomorrow with a four-day forecast from the day after, as the app reads it. */
	static String meteo(LocalDate today) {
		String[] symbols = {"a", "b", "c", "d", "e", "f", "g"};
		int d = today.getDayOfYear();
		StringBuilder forecast = new StringBuilder();
		for (int i = 1; i <= 4; i++) {
			forecast.append("<forecast date=\"").append(today.plusDays(i)).append("\"><forecast_symbol_code>")
					.append(symbols[(d + i) % symbols.length]).append("</forecast_symbol_code><temp_max>").append(18 + (d + i) % 5)
					.append("</temp_max><temp_min>").append(6 + (d + i) % 4).append("</temp_min></forecast>");
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weather>"
				+ "<today><symbol_code>" + symbols[d % symbols.length] + "</symbol_code>"
				+ "<current>" + texts("Heute sonnig, am Nachmittag Quellwolken.", "Oggi soleggiato, nel pomeriggio nubi cumuliformi.")
				+ "</current>" + mountain(2600, 3100, d) + "<four_days_forecast>" + forecast + "</four_days_forecast></today>"
				+ "<tomorrow><symbol_code>" + symbols[(d + 1) % symbols.length] + "</symbol_code>"
				+ "<forecast>" + texts("Morgen wechselnd bewölkt, einzelne Schauer.", "Domani variabile, qualche rovescio.")
				+ "</forecast>" + mountain(2400, 2900, d + 1) + "</tomorrow></weather>";
	}

	private static String texts(String de, String it) {
		return "<conditions><de>" + de + "</de><it>" + it + "</it></conditions>"
				+ "<weather><de>Schwacher Wind aus Nordwest.</de><it>Vento debole da nord-ovest.</it></weather>"
				+ "<temperatures><de>Höchstwerte 18 bis 24 Grad.</de><it>Massime tra 18 e 24 gradi.</it></temperatures>";
	}

	private static String mountain(int snow, int zero, int d) {
		return "<mountain_weather><weather><de>In den Bergen gute Fernsicht, am Nachmittag Gewitterneigung.</de>"
				+ "<it>In montagna buona visibilità, nel pomeriggio possibili temporali.</it></weather>"
				+ "<snowlimit>" + snow + "</snowlimit><zerolimit>" + zero + "</zerolimit>"
				+ "<temp1000>" + (16 + d % 3) + "</temp1000><temp2000>" + (9 + d % 3) + "</temp2000><temp3000>" + (2 + d % 3)
				+ "</temp3000><temp4000>" + (-5 + d % 3) + "</temp4000></mountain_weather>";
	}

	/** yyyyMMddHHmm or yyyyMMddHHmmss as a 14-digit number, else null. */
	private static Long stamp14(String v) {
		return v == null || !v.matches("\\d{12}(\\d{2})?") ? null : Long.parseLong(v.length() == 12 ? v + "00" : v);
	}

	/** Newest modification time of the files as yyyyMMddHHmm00 (the app stores minutes). */
	private static long newest(File... files) {
		long t = 0;
		for (File f : files) {
			t = Math.max(t, f.lastModified());
		}
		return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date(t)) + "00");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static int count(Connection c, String sql, Object... args) throws Exception {
		try (PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				st.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = st.executeQuery()) {
				return rs.getInt(1);
			}
		}
	}

	private static void update(Connection c, String sql, Object... args) throws Exception {
		try (PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				st.setObject(i + 1, args[i]);
			}
			st.executeUpdate();
		}
	}
}
