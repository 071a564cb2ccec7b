/*
 * A base activity on ActionBarSherlock that passes each base context through
 * DravirexEngineContextWrapper.wrap with the fixed argument "it" before attaching it.
 */
package com.dravirex.engine.utils;

import android.content.Context;

import com.actionbarsherlock.app.SherlockActivity;

public class DravirexSherlockActivity extends SherlockActivity {

	@Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(DravirexEngineContextWrapper.wrap(base, "it"));
    }
}
