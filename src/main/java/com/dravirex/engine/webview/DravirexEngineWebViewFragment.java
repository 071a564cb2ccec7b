/*
 * Builds a white LinearLayout holding a full-size WebView with JavaScript on. Its client turns the
 * host activity's indeterminate progress indicator on at each page start and off at each page
 * finish. onDestroyView turns the indicator off and stops loading, so it does not stay on once the
 * view is gone.
 */
package com.dravirex.engine.webview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Shows the page named by the "webviewURL" argument; links stay inside the WebView. The host's
 * progress spinner runs while a page loads.
 */
public class DravirexEngineWebViewFragment extends SherlockFragment {

	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LinearLayout view = new LinearLayout(getSherlockActivity());
		view.setBackgroundColor(Color.WHITE);

		webView = new WebView(getSherlockActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		// Every page start, including a tapped link or a redirect, shows the indicator, and the
		// matching finish hides it.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showProgress(true);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				showProgress(false);
			}
		});
		view.addView(webView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Without arguments or a URL, the view stays blank and nothing is loaded.
		if (getArguments() != null && getArguments().getString("webviewURL") != null) {
			webView.loadUrl(getArguments().getString("webviewURL"));
		}
		return view;
	}

	private void showProgress(boolean visible) {
		// Client callbacks can arrive after the fragment is detached, when getSherlockActivity
		// returns null.
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(visible);
		}
	}

	@Override
	public void onDestroyView() {
		// Hides the indicator directly rather than waiting on a finish callback for the stopped
		// load; webView was set in onCreateView.
		showProgress(false);
		webView.stopLoading();
		super.onDestroyView();
	}
}
