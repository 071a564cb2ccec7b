/*
 * Stand-in for the app's content server (DravirexEngineCommon.DRAVIREX_SERVER, its tile server
 * TILESERVER and the content URLs in the database), which cannot be reached here. It runs
 * in-process on 127.0.0.1 with an ephemeral port and does the real work from its own data folder:
 * the content database it builds and serves, images, tracks, tiles, weather, votes and accounts.
 * API requests need HTTP Basic auth, asked for with a 401 challenge as the app's client expects;
 * images, tracks and tiles are served without auth.
 *
 * Adding endpoints: write a class with a method "static void register(StandInServer s)" that
 * calls s.route(...) for each endpoint (state: s.dataDir(), s.db(), s.baseUrl()), then add
 * "YourClass::register" to MODULES below - one line.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class StandInServer {

	private static final List<Module> MODULES = List.of(
			ContentRoutes::register,
			ServiceRoutes::register,
			AccountRoutes::register);

	/** A group of endpoints; register sets up its data and calls route. */
	public interface Module {
		void register(StandInServer s) throws Exception;
	}

	/** Answers one request; an exception becomes a 500 answer. */
	public interface Handler {
		void handle(Request r) throws Exception;
	}

	private static final class Route {
		final String method;
		final Pattern path;
		final boolean auth;
		final Handler handler;

		Route(String method, Pattern path, boolean auth, Handler handler) {
			this.method = method;
			this.path = path;
			this.auth = auth;
			this.handler = handler;
		}
	}

	private final List<Route> routes = new ArrayList<Route>();
	private final File dataDir;
	private final String expectedAuth;
	private final HttpServer http;
	private final ExecutorService pool;
	private final Connection db;

	private StandInServer(File dataDir, String user, String password) throws IOException, SQLException {
		this.dataDir = dataDir;
		this.expectedAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
		dataDir.mkdirs();
		db = DriverManager.getConnection("jdbc:sqlite:" + new File(dataDir, "server.sqlite"));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::dispatch);
	}

	/** Starts a server working from dataDir that accepts the given Basic credentials on its API. */
	public static StandInServer start(File dataDir, String user, String password) throws Exception {
		StandInServer s = new StandInServer(dataDir, user, password);
		for (Module module : MODULES) {
			module.register(s);
		}
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		try {
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** For example http://127.0.0.1:41234 (no trailing slash). */
	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public File dataDir() {
		return dataDir;
	}

	/** The server's own database (accounts, votes); callers synchronize on it. */
	public Connection db() {
		return db;
	}

	/**
	 * Registers a handler for method ("GET", "POST", or null for any) and a path regex whose groups
	 * are available as {@link Request#group}. With auth, requests without the credentials get a 401
	 * challenge.
	 */
	public void route(String method, String pathRegex, boolean auth, Handler handler) {
		routes.add(new Route(method, Pattern.compile(pathRegex), auth, handler));
	}

	private void dispatch(HttpExchange ex) throws IOException {
		Request r = new Request(ex);
		try {
			for (Route route : routes) {
				Matcher m = route.path.matcher(ex.getRequestURI().getPath());
				if (!m.matches() || (route.method != null && !route.method.equals(ex.getRequestMethod()))) {
					continue;
				}
				if (route.auth && !expectedAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"dravirex\"");
					r.send(401, "text/plain", "Unauthorized");
					return;
				}
				r.matcher = m;
				route.handler.handle(r);
				return;
			}
			r.send(404, "text/plain", "Not found");
		} catch (Exception e) {
			e.printStackTrace();
			r.send(500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	/** One request: its path groups, query and form parameters, and the answer. */
	public final class Request {
		public final HttpExchange exchange;
		Matcher matcher;

		Request(HttpExchange exchange) {
			this.exchange = exchange;
		}

		public String group(int i) {
			return matcher.group(i);
		}

		/** Query parameter or null. */
		public String query(String name) {
			return decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8).get(name);
		}

		/** Form fields of an x-www-form-urlencoded body; the app's client encodes them in ISO-8859-1. */
		public Map<String, String> form() throws IOException {
			try (InputStream in = exchange.getRequestBody()) {
				return decode(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
			}
		}

		public void send(int status, String contentType, String body) throws IOException {
			send(status, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		}

		public void send(int status, String contentType, byte[] body) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
		}

		/** Sends a file below the data folder, or 404. */
		public void sendFile(String relativePath) throws IOException {
			File f = new File(dataDir, relativePath);
			if (relativePath.contains("..") || !f.isFile()) {
				send(404, "text/plain", "Not found");
				return;
			}
			String name = f.getName();
			String type = name.endsWith(".png") ? "image/png" : name.endsWith(".json") ? "application/json"
					: name.endsWith(".zip") ? "application/zip" : "application/octet-stream";
			send(200, type, Files.readAllBytes(f.toPath()));
		}
	}

	private static Map<String, String> decode(String raw, Charset cs) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs));
				}
			}
		}
		return map;
	}

	/** A w x h PNG of one colour. */
	public static byte[] png(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] row = new int[w];
		Arrays.fill(row, rgb);
		for (int y = 0; y < h; y++) {
			img.setRGB(0, y, w, 1, row, 0, w);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** Writes a solid PNG below the data folder unless it is already there. */
	public void writePngIfMissing(String relativePath, int w, int h, int rgb) throws IOException {
		File f = new File(dataDir, relativePath);
		if (!f.isFile()) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), png(w, h, rgb));
		}
	}
}
