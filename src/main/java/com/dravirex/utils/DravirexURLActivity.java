/*
 * Runs the app's value setup and main-folder rename before the engine URL activity initializes.
 */
package com.dravirex.utils;

import android.os.Bundle;

import com.dravirex.DravirexCommon;
import com.dravirex.engine.utils.DravirexEngineURLActivity;

public class DravirexURLActivity extends DravirexEngineURLActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both calls come before super.onCreate, so the engine activity's setup already sees their
		// effects.
		DravirexCommon.initValuesWhenOverride(this);
		DravirexCommon.renameMainFolder();

		super.onCreate(savedInstanceState);
	}

}
