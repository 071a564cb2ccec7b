/*
 * Shows an HTML file from the app's assets in a full-size WebView on a white background, for
 * subclasses that name the file, the asset folder and an analytics tracking name. onCreateView
 * builds the view and onActivityCreated then reads the file and loads it, so the WebView must
 * exist before loading. Every link the page opens is handed to an outside app instead of being
 * followed inside the WebView.
 */
package com.dravirex.engine.utils;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * WebView mit Inhalten aus dem Ordner "<b>assets</b>"
 */
public abstract class DravirexEngineContentWebView extends SherlockFragment {

	/** WebView zum anzeigen von HTML-Files */
	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LinearLayout view = new LinearLayout(getSherlockActivity());
		view.setBackgroundColor(Color.WHITE);

		// Kept in a field because onActivityCreated loads content into it after the view has been
		// built here.
		webView = new WebView(getSherlockActivity());
		view.addView(webView);

		return view;
	}

	@Override
	public void onResume() {
		// Reports a screen view each time the fragment resumes, using the subclass's tracking name
		// and this class's simple name.
		DravirexEngineGoogleAnalyticsManager.getInstance().trackView(
				getActivity(), getTrackingName(), getClass().getSimpleName());

		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Stays empty if reading fails, so the WebView then shows a blank page instead of the
		// fragment crashing.
		String htmlText = "";

		try {

			htmlText = getWebViewFile(getWebViewFileName());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				try {

					// Hands the URL to whatever app handles ACTION_VIEW; if no app can,
					// startActivity throws and the catch only logs it.
					Intent browse = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(browse);

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Returning true tells the WebView not to load the URL itself, so the page never
				// navigates away.
				return true;
			}
		});

		webView.loadDataWithBaseURL("file:///android_asset/"
				+ getWebViewBaseFolderName() + "/", htmlText, "text/html",
				"UTF-8", null);
	}

	/**
	 * 
	 * @param fileName
	 *            für Anzeige im WebView
	 * @return Inhalt des File als String
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	private String getWebViewFile(String fileName) throws IOException,
			UnsupportedEncodingException {

		InputStream is = getSherlockActivity().getAssets().open(fileName);

		BufferedReader reader = new BufferedReader(new InputStreamReader(is,
				"UTF-8"));

		StringBuffer htmlText = new StringBuffer();

		try {
			// readLine drops line endings, so the lines are joined with no newline between them:
			// "<p>a</p>" and "<p>b</p>" become "<p>a</p><p>b</p>".
			while (true) {

				String line = reader.readLine();

				if (line == null) {
					break;
				}
				htmlText.append(line);
			}
		} finally {
			// Closing the reader also closes the asset stream under it, and the finally block does
			// this even when reading fails.
			reader.close();
		}
		return htmlText.toString();
	}

	/** Methode zum Setzen des Google Analytics Trackings */
	public abstract String getTrackingName();

	/** Methode zum Setzen des Namens des HTML-Files */
	public abstract String getWebViewFileName();

	/** Methode zum setzen des Base Folder Names */
	public abstract String getWebViewBaseFolderName();

}
