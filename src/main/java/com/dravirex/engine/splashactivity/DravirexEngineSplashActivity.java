/*
 * Shows the splash layout, then runs initialize() and a one-second wait on a background thread. It
 * then starts DravirexEngine on the UI thread and finishes itself. initialize() is empty here, and
 * a subclass override would run off the UI thread, before the wait.
 */
package com.dravirex.engine.splashactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dravirex.engine.DravirexEngine;

import de.torderen.tourguide.R;

/**
 * Activity to show a splashscreen.
 * 
 */
@Deprecated
public class DravirexEngineSplashActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		new SplashTimer().execute();
	}

	public void initialize() {
	}

	private class SplashTimer extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... args) {
			DravirexEngineSplashActivity.this.initialize();
			try {
				// wait() needs the monitor of the object it is called on, here the task itself.
				// Nothing notifies it, so it returns after 1000 ms or on interrupt.
				synchronized (this) {
					wait(1000);
				}
			} catch (InterruptedException e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			Intent intent = new Intent(DravirexEngineSplashActivity.this,
					DravirexEngine.class);
			DravirexEngineSplashActivity.this.startActivity(intent);
			// Finishing removes the splash, so Back from the next screen does not return to it.
			finish();
		}
	}
}
