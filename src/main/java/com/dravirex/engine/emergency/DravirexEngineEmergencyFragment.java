/*
 * Shows an emergency page in a WebView. A language-specific HTML asset is loaded, and its COORDS
 * placeholder is filled with the last known position or an unknown-position text. Links containing
 * call112 or call118 open a confirm dialog that hands the number to the dialer. onResume either
 * warns that GPS is off or registers locListener with the shared GPS module when no updated fix
 * exists yet. Each location update rebuilds the page through onActivityCreated, and the listener
 * is dropped on pause or once the module reports an updated fix.
 */
package com.dravirex.engine.emergency;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class DravirexEngineEmergencyFragment extends SherlockFragment {
	/**
	 * Created in onCreateView and filled in onActivityCreated; the location listener checks it for
	 * null before rebuilding the page.
	 */
	private WebView emergencyWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The white container shows behind the WebView while the page loads.
		LinearLayout llViewForFragment = new LinearLayout(
				getSherlockActivity());
		llViewForFragment.setBackgroundColor(Color.WHITE);

		emergencyWebView = new WebView(getSherlockActivity());
		llViewForFragment.addView(emergencyWebView);

		return llViewForFragment;
	}

	/**
	 * Registered in onResume and removed in onPause; every fix it receives triggers a full page
	 * rebuild.
	 */
	LocationListener locListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			DravirexEngineGPSModule module = DravirexEngineGPSModule
					.getInstance(getSherlockActivity());

			// Once the module reports an updated fix, the listener unregisters itself, so further
			// updates stop reaching this fragment.
			if (module.currentGPSLocationUpdated()) {
				module.removeListener(DravirexEngineEmergencyFragment.this.locListener);
			}

			if (DravirexEngineEmergencyFragment.this.emergencyWebView != null) {
				// Re-running onActivityCreated with a null bundle reinstalls the link handler and
				// reloads the asset with the new coordinates.
				onActivityCreated(null);
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		DravirexEngineGPSModule gpsModule = DravirexEngineGPSModule
				.getInstance(getSherlockActivity());
		// Unregistering here keeps the GPS module from calling into a paused fragment.
		gpsModule.removeListener(locListener);

	}

	@Override
	public void onResume() {
		Log.v("top21", "onResume Emergency");
		DravirexEngineGoogleAnalyticsManager.getInstance().trackView(getActivity(), "/emergency", getClass().getSimpleName());
		DravirexEngineGPSModule gpsModule = DravirexEngineGPSModule
				.getInstance(getSherlockActivity());

		// Nothing is registered when the module already has an updated fix; the page then uses the
		// position read in onActivityCreated.
		if (!gpsModule.currentGPSLocationUpdated()) {
			if (!gpsModule.isGPSEnabled()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				// Not cancelable, so the user must pick either dismiss or the system location
				// settings screen.
				builder.setMessage(R.string.no_gps_enabled_emergency)
						.setCancelable(false)
						.setNegativeButton(getString(R.string.okay),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.gpssettings),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										startActivity(new Intent(
												android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
									}
								});
				AlertDialog alert = builder.create();
				alert.show();

			} else {
				// GPS is on but no fix exists yet, so locListener will rebuild the page when one
				// arrives.
				gpsModule.addListener(getSherlockActivity(), locListener);
			}
		}

		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		emergencyWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Every link navigation ends here and returns true, so the WebView never loads the
				// URL itself. call118 is tested first, so a URL containing both markers dials 118.
				SherlockFragmentActivity act = getSherlockActivity();
				final Intent callIntent = new Intent(Intent.ACTION_DIAL);
				AlertDialog.Builder myDialog = new AlertDialog.Builder(act);
				myDialog.setMessage(act.getString(R.string.dialDialog));

				if (url.contains("call118")) {
					try {
						myDialog.setTitle(act.getString(R.string.dial) + " 118");
						callIntent.setData(Uri.parse("tel:118"));
					} catch (android.content.ActivityNotFoundException ex) {
						Log.v("EmergencyActivity", "Calling failed!");
					}
				} else if (url.contains("call112")) {
					try {
						myDialog.setTitle(act.getString(R.string.dial) + " 112");
						callIntent.setData(Uri.parse("tel:112"));
					} catch (android.content.ActivityNotFoundException ex) {
						Log.v("EmergencyActivity", "Calling failed!");
					}
				}
				// For a URL with neither marker the dialog still shows, without a title, and the
				// intent carries no number.
				myDialog.setPositiveButton(R.string.okay,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									// ACTION_DIAL only opens the dialer with the number filled in,
									// so the user still places the call; a device without a dialer
									// just logs the failure.
									getSherlockActivity().startActivity(callIntent);
								} catch (android.content.ActivityNotFoundException ex) {
									Log.v("EmergencyActivity", "Calling failed!");
								}
							}
						});
				myDialog.setNegativeButton(R.string.ABBRECHEN, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

				AlertDialog myAlert = myDialog.create();
				myAlert.show();
				return true;
			}
		});

		// Stays empty if reading the asset fails, leaving a blank page.
		String contentAsHTML = "";

		try {
			// Resolves to emergency/emergency-<value>.html under the app assets, where the value
			// comes from getSupportedLanguages.
			contentAsHTML = getAssetFile("emergency/emergency-"
					+ DravirexEngineCoreUtils.getSupportedLanguages() + ".html");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		DravirexEngineGPSModule gpsModule = DravirexEngineGPSModule
				.getInstance(getSherlockActivity());

		if (gpsModule.getLastKnownLocation() != null) {
			// The \b anchors match COORDS only as a whole word, so for example COORDSX stays
			// unchanged; every whole-word occurrence is replaced.
			contentAsHTML = contentAsHTML.replaceAll("\\bCOORDS\\b",
					DravirexEngineCoreUtils.locationToDMS(gpsModule.getLastKnownLocation(), getSherlockActivity()));
		} else {
			contentAsHTML = contentAsHTML.replaceAll("\\bCOORDS\\b",
					getString(R.string.emergency_positionunknown));
		}

		// The base URL lets relative links and images in the HTML resolve against the emergency
		// asset folder.
		emergencyWebView.loadDataWithBaseURL("file:///android_asset/emergency/",
				contentAsHTML, "text/html", "UTF-8", null);
	}

	/**
	 * Reads a whole asset as UTF-8 text; lines are concatenated without their line-break
	 * characters.
	 */
	private String getAssetFile(String name) throws IOException,
			UnsupportedEncodingException {
		InputStream vorsatzSeite = getSherlockActivity().getAssets().open(name);
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				vorsatzSeite, "UTF-8"));
		StringBuffer total = new StringBuffer();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				total.append(line);
			}
		} finally {
			// Closing the reader also closes the asset stream, and this runs even if reading
			// throws.
			reader.close();
		}
		return total.toString();
	}
}
