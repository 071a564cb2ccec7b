package com.dravirex;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;

import standin.StandInApp;
import standin.StandInServer;

/**
 * Puts the device in the state of a returning user of South Tyrol whose content is the stand-in
 * server's: its content database where the app reads it, the bundled user database, the province.
 */
public final class TestContent {

	private TestContent() {
	}

	public static StandInServer install() throws Exception {
		StandInServer server = StandInApp.point();
		// the connectors are process-wide and may still hold a database of an earlier test
		DravirexEngineDatabaseConnector.getInstance().closeDB();
		DravirexEngineUserDatabaseConnector.getInstance().closeDB();
		Context app = RuntimeEnvironment.getApplication();
		new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR).mkdirs();
		Files.copy(new File(server.dataDir(), "content/dravirex.sqlite").toPath(),
				new File(DravirexEngineCommon.DRAVIREX_DB).toPath(), StandardCopyOption.REPLACE_EXISTING);
		if (!new File(DravirexEngineCommon.DRAVIREX_USER_DB).exists()) {
			DravirexEngineCoreUtils.decompressZipArchive(app.getAssets().open("dravirex_db/dravirex_user.zip"),
					DravirexEngineCommon.DRAVIREX_BASIC_DIR);
		}
		app.getSharedPreferences("dravirex", 0).edit().putInt("PROVINCE_ID", 7)
				.putString("PROVINCE_NAME", app.getString(R.string.south_tyrol)).commit();
		// a returning user's database has been migrated, so the update check keeps this content
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dravirex_database_migration_v1", true).commit();
		return server;
	}
}
