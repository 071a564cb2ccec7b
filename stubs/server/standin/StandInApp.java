/*
 * Points the app at the stand-in of its server (see StandInServer) instead of the real addresses.
 * DravirexCommon.initValuesWhenOverride (run by DravirexApplication.onCreate and again by
 * DravirexURLActivity.onCreate) rewrites DRAVIREX_DB_URL from DRAVIREX_SERVER and resets TILESERVER,
 * so call point() after it has run.
 */
package standin;

import com.dravirex.engine.common.DravirexEngineCommon;

import java.nio.file.Files;

public final class StandInApp {

	private static StandInServer server;

	private StandInApp() {
	}

	/**
	 * Starts the stand-in once per JVM (data in a new temporary folder), sets DRAVIREX_SERVER,
	 * DRAVIREX_DB_URL and TILESERVER to it, and returns it.
	 */
	public static synchronized StandInServer point() throws Exception {
		if (server == null) {
			server = StandInServer.start(Files.createTempDirectory("standin").toFile(),
					DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);
		}
		String base = server.baseUrl();
		DravirexEngineCommon.DRAVIREX_SERVER = base;
		DravirexEngineCommon.DRAVIREX_DB_URL = base + "/api/v3/dravirex-db-all-provinces.zip";
		DravirexEngineCommon.TILESERVER = new String[] {base + "/tiles/"};
		return server;
	}
}
