package com.dravirex.engine.mainmenu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.widget.SearchView;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.nirhart.parallaxscroll.views.ParallaxScrollView;
import com.sbstrm.appirater.Appirater;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.DravirexEngineStartupListener;
import com.dravirex.engine.backpack.DravirexEngineBackpackFragment;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineCheckForUpdateTask;
import com.dravirex.engine.emergency.DravirexEngineEmergencyFragment;
import com.dravirex.engine.impressum.DravirexEngineImpressumFragment;
import com.dravirex.engine.info.DravirexEngineInfoFragment;
import com.dravirex.engine.loginactivity.DravirexEngineLoginActivity;
import com.dravirex.engine.map.DravirexEngineMapFragment;
import com.dravirex.engine.map.downloader.DravirexEngineDownloadManagerActivity;
import com.dravirex.engine.qrcode.DravirexEngineQrcodeScanner;
import com.dravirex.engine.regionactivity.DravirexEngineRegionActivity;
import com.dravirex.engine.settings.DravirexEngineSettingsFragment;
import com.dravirex.engine.subcategoryactivity.DravirexEngineSubCategoryActivity;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;
import com.dravirex.engine.weather.DravirexEngineWeatherFragment;

import de.torderen.tourguide.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements DravirexEngineStartupListener because this activity is passed to
 * DravirexEngineCheckForUpdateTask in onCreate; its importComplete callback only logs.
 */
public class DravirexEngineLaunchTilesActivity extends SherlockActivity implements DravirexEngineStartupListener {

    /**
     * Request code for the QR scanner. clickOnTag and onRequestPermissionsResult start the scanner
     * with it, and onActivityResult matches it to turn the scan into a link. The three codes must
     * stay distinct.
     */
    static int ACTIVITY_RESULT_QR = 1256;
    /**
     * Request code for the login screen; its result only refreshes the status bar text.
     */
    static int ACTIVITY_RESULT_LOGIN = 1234;
    /**
     * Request code for every screen that clickOnTag opens through DravirexEngineFragmentActivity;
     * a RESULT_OK carrying RESTART=true relaunches the app.
     */
    static int ACTIVITY_RESULT_FRAGMENT = 2222;

    /**
     * Stays null until generateLoginStatus runs with login enabled, or until updateLoginStateText
     * looks the view up to hide it.
     */
    TextView loginStatus = null;

    /**
     * try to give the GPS updates to check if it's working or not
     **/
    LocationListener locListener = new LocationListener() {
        // Registered in onCreate only while the GPS module has no updated location yet, and it
        // unregisters itself as soon as the module reports one. onPause also removes it, and
        // onResume does not add it back.
        public void onLocationChanged(Location location) {
            DravirexEngineGPSModule locManager = DravirexEngineGPSModule.getInstance(DravirexEngineLaunchTilesActivity.this);
            if (locManager.currentGPSLocationUpdated()) {
                locManager.removeListener(locListener);
            }
        }

        public void onProviderDisabled(String arg0) {
        }

        public void onProviderEnabled(String arg0) {
        }

        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
        }

    };

    /**
     * default actions
     **/
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The scan result is handled only with RESULT_OK; a cancelled scan does nothing.
        if (requestCode == ACTIVITY_RESULT_QR) {
            if (resultCode == Activity.RESULT_OK) {
                // With RESULT_OK the scanner is expected to set SCAN_RESULT, because matches()
                // below is called on it directly.
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                Log.d("EngineMoreActivity", "result = " + contents + " format = " + format);
                if (contents.matches("^http://www.tours.example/qr/(.*)")) {
                    contents = "dravirex://qr/" + contents.replaceFirst("http://www.tours.example/qr/", "");
                } else if (contents.matches("^https://www.tours.example/qr/(.*)")) {
                    contents = "dravirex://qr/" + contents.replaceFirst("https://www.tours.example/qr/", "");
                } else if (contents.matches("^http://region.tours.example/qr/(.*)")) {
                    contents = "dravirex://qr/" + contents.replaceFirst("http://region.tours.example/qr/", "");
                } else if (contents.matches("^http://(.*)") || contents.matches("^https://(.*)")) {

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DravirexEngineLaunchTilesActivity.this);
                    builder.setMessage(R.string.QR_ERROR).setCancelable(false)
                            .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                    // Returning here keeps text that is not a link from being parsed or launched.
                    return;
                }
                // Both rewritten and foreign links leave through the same ACTION_VIEW intent.
                Uri uri = Uri.parse(contents);
                Intent linkIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(linkIntent);
            }
        } else if (requestCode == ACTIVITY_RESULT_LOGIN) {
            // Refreshes the status bar whatever the result code, so both a completed login and a
            // cancel are reflected.
            updateLoginStateText();
        } else if (requestCode == ACTIVITY_RESULT_FRAGMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // A fragment screen asks for a restart by returning RESULT_OK with RESTART=true.
                // The activity then finishes and starts the package's launch intent with
                // CLEAR_TOP, which rebuilds the start screen from scratch.
                if (intent.getBooleanExtra("RESTART", false)) {
                    Log.v("top21", "Doing restart");
                    finish();
                    Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            }
        }
        // The superclass call comes last for every request code, including codes this method does
        // not handle.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // With showExitConfirmDialog set, back only leaves the screen after the user taps YES; NO
        // just closes the dialog.
        if (DravirexEngineCommon.showExitConfirmDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    DravirexEngineLaunchTilesActivity.this);
            builder.setTitle(R.string.EXIT_TITLE);
            builder.setMessage(R.string.EXIT_DIALOG);
            builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Calls the superclass's onBackPressed directly, because calling this class's
                    // version would open the dialog again.
                    DravirexEngineLaunchTilesActivity.super.onBackPressed();
                    finish();
                }
            });
            builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.create().show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Show an alert when the map were updated
     */
    void offlineMapAlert() {
        // The cleanup runs once per install. The flag is set at the end of every call, so later
        // calls return here straight away.
        boolean isDownloadstateUpdated = getSharedPreferences("dravirex",
                Context.MODE_PRIVATE).getBoolean("offline_map_update_verified_v4", false);
        if (isDownloadstateUpdated == true) {
            return;
        }
        // Every file directly inside the map folder is deleted. A missing folder gives a null list
        // and nothing is removed.
        String sdPath = DravirexEngineCommon.DRAVIREX_BASIC_DIR + File.separator + "map";
        File dir = new File(sdPath);
        File[] children = dir.listFiles();
        Boolean changed = false;
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                File f = children[i];
                // changed records that something was actually removed, so the alert below appears
                // only to users who had files or keys to clear.
                changed = true;
                Log.v("top21", "deleted file " + f.getAbsolutePath());
                f.delete();
            }
        }

        SharedPreferences sharedPref = getSharedPreferences("dravirex", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();
        // Also removes every preference in the dravirex file whose key contains
        // offlinemap_region_.
        for (Map.Entry<String, ?> entry : sharedPref.getAll().entrySet()) {
            String key = entry.getKey();
            if (key.contains("offlinemap_region_")) {
                changed = true;
                ed.remove(key);
            }
            ed.commit();
        }

        // The alert is not cancelable, so the user has to acknowledge it with OK.
        if (changed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.update_offline_map_alert)).setCancelable(false).setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        // The flag is set even when nothing was found, so a fresh install never runs the cleanup
        // later.
        getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().putBoolean("offline_map_update_verified_v4", true).commit();
    }

    /* (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockActivity#onPause()
     */
    @Override
    protected void onPause() {
        Log.v("top21", "onPause");

        // Removes the listener that onCreate may have added, stopping location callbacks while the
        // screen is not visible.
        DravirexEngineGPSModule locManager = DravirexEngineGPSModule.getInstance(DravirexEngineLaunchTilesActivity.this);
        locManager.removeListener(locListener);

        try {
            Log.v("top21", "manual dispatch done");
        } catch (Exception e) {
            Log.v("top21", "error dispatching");
        }

        super.onPause();
    }

    /* (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        //GoogleAnalytics
        DravirexEngineGoogleAnalyticsManager.getInstance().trackView(DravirexEngineLaunchTilesActivity.this, "/start", null);

        // Facebook app event activation runs only when the facebook_app_id string resource is set.
        if (!getString(R.string.facebook_app_id).equals(""))
            AppEventsLogger.activateApp(getApplicationContext(), getString(R.string.facebook_app_id));

        // Refreshes the status bar every time the screen returns, because the token preferences
        // may have changed while another screen was open.
        updateLoginStateText();
        try {
            // Exceptions from the search view setup are printed and ignored so they cannot stop
            // onResume.
            hideSearchBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the search field expanded but unfocused, so the soft keyboard does not open when the
     * screen returns. Does nothing when the layout has no searchView.
     */
    public void hideSearchBar() {
        SearchView searchView = (SearchView) findViewById(R.id.searchView);
        if (searchView != null) {
            searchView.setIconifiedByDefault(false);
            if (!searchView.isFocused()) {
                // hide keyboard despite soft input mode
                searchView.clearFocus();
            }
            searchView.clearFocus();
        }
    }

    /**
     * Gives the prefix of the title of the results screen that a search opens; a subclass can
     * override it to change that title.
     */
    protected String getSearchTitle() {
        return getString(R.string.search);
    }

    /**
     * Create the view
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.v("top21", "onCreate, savedInstance: " + savedInstanceState.toString());
        }

        // The layout must be set before any findViewById below. Views that a layout variant lacks
        // are skipped by the null checks.
        setContentView(R.layout.launch_tiles);

        // Runs before onResume, which also calls updateLoginStateText and needs loginStatus to be
        // set when login is enabled.
        generateLoginStatus();

        ParallaxScrollView scrollView = (ParallaxScrollView) findViewById(R.id.parallaxScrollView);
        if (scrollView != null) {
            scrollView.setPersistentDrawingCache(ParallaxScrollView.PERSISTENT_SCROLLING_CACHE);
            scrollView.setDrawingCacheBackgroundColor(0xffffffff);
            scrollView.setSmoothScrollingEnabled(true);

            TextView textView = (TextView) findViewById(R.id.exploreTheArea);
            if (textView != null) {
                textView.setTypeface(DravirexEngineTypefaces.get(DravirexEngineLaunchTilesActivity.this, DravirexEngineCommon.SANS_MED));
            }

            SliderLayout initSliderView = (SliderLayout) findViewById(R.id.backgroundImageView);
            if (initSliderView != null) {
                // The slider acts as a background: it shows no page indicator, fades with a 4000
                // ms transition, changes slides every 4000 ms and is disabled.
                initSliderView.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
                initSliderView.setPresetTransformer(SliderLayout.Transformer.Fade);
                initSliderView.setSliderTransformDuration(4000, null);
                initSliderView.setDuration(4000);
                initSliderView.setEnabled(false);
                // Loads the slides now from local files or from the bundled images;
                // RemoteImageLoader may replace them later.
                setImagesForSlider();
            }
        }

        SearchView searchView = (SearchView) findViewById(R.id.searchView);
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.search));
            searchView.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
            // The field is not focusable at start, so the keyboard does not pop up when the screen
            // opens.
            searchView.setFocusable(false);
            searchView.setIconifiedByDefault(false);
            searchView.requestFocusFromTouch();

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {
                    Log.v("breakdev", "Start Search: " + searchView.getQuery());
                    // The query is copied before setQuery clears the field. The field is reset and
                    // collapsed even when the query is blank.
                    String oldText = searchView.getQuery() + "";
                    searchView.setQuery("", false);

                    searchView.clearFocus();

                    searchView.onActionViewCollapsed();

                    // Blank queries stop here. Otherwise the trimmed text opens
                    // DravirexEngineInfoFragment in search mode: a query of "  castle " gives
                    // searchText castle and the title getSearchTitle() + ": castle".
                    if (oldText != null && !oldText.trim().equals("")) {
                        Intent intent = new Intent(DravirexEngineLaunchTilesActivity.this, DravirexEngineFragmentActivity.class);
                        intent.putExtra("fragmentClass", DravirexEngineInfoFragment.class.getName());
                        intent.putExtra("title", getSearchTitle() + ": " + oldText.trim());
                        intent.putExtra("selectionType", "search");
                        intent.putExtra("searchText", oldText.trim());
                        startActivity(intent);

                        // The tracked view path carries the trimmed query after
                        // /home/search?query=.
                        DravirexEngineGoogleAnalyticsManager.getInstance().trackView(DravirexEngineLaunchTilesActivity.this, "/home/search?query=" + oldText.trim(), "DravirexEngineLaunchTilesActivitySearchAction");
                    }
                    // Returning true marks the submit as handled here.
                    return true;
                }

                public boolean onQueryTextChange(String newText) {
                    // Returning false leaves typing to the default behaviour; nothing is filtered
                    // while the user types.
                    return false;
                }
            });

            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchView.isFocused() || !searchView.isIconified()) {

                    } else {
                        Log.v("breakdev", "open searchView");
                    }
                }
            });
        }

        // Tiles come from getMenuItemList and are laid out two per row in one container added to
        // scrollContainer. generateLayout iterates over the list, so the list must not be null.
        LinearLayout tmp = generateLayout(getMenuItemList());
        ((LinearLayout) findViewById(R.id.scrollContainer)).addView(tmp);

        // A null saved state means a fresh start rather than a recreation after rotation or
        // process restore, so the sync runs once per real start.
        if (savedInstanceState == null) {
            if (DravirexEngineCommon.backpackActive) {
                try {
                    // From HONEYCOMB on, AsyncTask.execute runs tasks one after another on a
                    // single thread. The pool executor lets this task run beside the update check
                    // and the image loader.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new DravirexEngineBackpackFragment.BackpackBackgroundPortalSyncTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new DravirexEngineBackpackFragment.BackpackBackgroundPortalSyncTask(getApplicationContext()).execute();
                    }
                } catch (Exception ex) {
                    // A sync that fails to start is printed and ignored so it cannot stop
                    // onCreate.
                    ex.printStackTrace();
                }
            }
        }


        if (savedInstanceState == null) {
            //Only check for updates once an hour, or always on WiFi
            long timestamp = System.currentTimeMillis() / 1000;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Timestamps are in seconds. The default of 0 makes the very first start always run
            // the check.
            long lastUpdateCheck = sharedPreferences.getLong("last_update_check", 0);
            Log.v("top21", "lastUpdateCheck: " + lastUpdateCheck);
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // No active network counts as not being on WiFi.
            boolean isWiFi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            // Example: a last check at 1000 and a time of 4000 give a gap of 3000, under 3600, so
            // the check runs only on WiFi. At 4600 the gap of 3600 triggers it on any network.
            if (timestamp - lastUpdateCheck >= 3600 || isWiFi) {
                Log.v("top21", "We need to check for updates: " + (timestamp - lastUpdateCheck) + " isWifi: " + isWiFi);
                SharedPreferences.Editor prefEditor = sharedPreferences.edit();
                // The stamp is written before the task starts. A check that fails therefore still
                // counts, and the next attempt waits another hour unless the device is on WiFi.
                prefEditor.putLong("last_update_check", timestamp);
                prefEditor.commit();


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The task receives this activity twice, as a context and through the
                    // DravirexEngineStartupListener type this class implements.
                    new DravirexEngineCheckForUpdateTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new DravirexEngineCheckForUpdateTask(this, this).execute();
                }

                //Lade das TopImage
                if (DravirexEngineCommon.topImageSliderActive) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // The slider image download sits behind the same hourly-or-WiFi gate, so
                        // it never starts on a recreation either.
                        new RemoteImageLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new RemoteImageLoader().execute();
                    }
                }
            }

            if (DravirexEngineCommon.enableAppRating) {
                // The rating prompt is counted on every fresh start, not only when an update check
                // runs.
                Appirater.appLaunched(this);
            }
        }

        DravirexEngineGPSModule locManager = DravirexEngineGPSModule.getInstance(DravirexEngineLaunchTilesActivity.this);
        // Listens only while the GPS module has no updated location; locListener removes itself
        // once the module has one.
        if (!locManager.currentGPSLocationUpdated()) {
            locManager.addListener(DravirexEngineLaunchTilesActivity.this, locListener);
        }

        // Runs on every creation but returns at once after its first completed run.
        offlineMapAlert();

        boolean fromBackClick = false;
        // An intent carrying fromBack=true skips the start-up permission request, as does a
        // recreation with saved state.
        if (getIntent().getExtras() != null) {
            fromBackClick = getIntent().getExtras().getBoolean("fromBack", false);
        }
        if (!fromBackClick && savedInstanceState == null) {
            DravirexEngineCoreUtils.requestPermissionsOnStart(this);
        }
    }

    /**
     * Generate a line with two objects
     *
     * @return
     */
    private LinearLayout generateLayout(ArrayList<DravirexEngineLaunchTilesModel> menuItemList) {
        // All spacing here is 5 dp converted to pixels: a 5 dp padding above the first row and a 5
        // dp margin below the grid.
        int border = (int) DravirexEngineCoreUtils.dpToPixelConverter(DravirexEngineLaunchTilesActivity.this, 5);

        LinearLayout parent = new LinearLayout(DravirexEngineLaunchTilesActivity.this);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, border);
        parent.setPadding(0, border, 0, 0);
        parent.setLayoutParams(layoutParams);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setClickable(false);
        parent.setBackgroundColor(getResources().getColor(R.color.launchTiles_backgroundColor));

        LinearLayout left = null;
        LinearLayout right = null;
        // Items are paired in order. The first item of a pair waits in left until the second
        // arrives, and then both go into one row. Five items give the rows (1,2), (3,4) and then 5
        // on its own.
        for (DravirexEngineLaunchTilesModel item : menuItemList) {
            if (left == null) {
                left = createSingleColumn(item, true);
            } else {
                right = createSingleColumn(item, false);

                LinearLayout line = new LinearLayout(DravirexEngineLaunchTilesActivity.this);
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                line.setOrientation(LinearLayout.HORIZONTAL);
                line.setLayoutParams(lineParams);
                // Baseline alignment is off so that tiles with different content are not shifted
                // vertically against each other.
                line.setBaselineAligned(false);
                // A weight sum of 2 with a weight of 1 per tile gives each tile half the width.
                line.setWeightSum(2);
                line.addView(left);
                line.addView(right);
                line.setClickable(false);
                // Each row is at least 100 dp high, however small the tile content is.
                line.setMinimumHeight((int) DravirexEngineCoreUtils.dpToPixelConverter(DravirexEngineLaunchTilesActivity.this, 100));
                parent.addView(line);

                // Clearing both fields starts the next pair.
                left = null;
                right = null;
            }
        }
        // With an odd number of tiles the last one gets a line of its own, one column wide.
        if (left != null) {
            LinearLayout line = new LinearLayout(DravirexEngineLaunchTilesActivity.this);
            line.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            line.setBaselineAligned(false);
            line.setWeightSum(2);
            line.addView(left);
            line.setClickable(false);
            line.setMinimumHeight((int) DravirexEngineCoreUtils.dpToPixelConverter(DravirexEngineLaunchTilesActivity.this, 100));
            parent.addView(line);
        }
        return parent;
    }

    /**
     * Builds one tile with zero width and a weight of 1, so the row's weightSum sets its width.
     * isLeft puts the wider 10 dp margin on the screen edge: a left tile gets margins of 10, 5, 5
     * and 5 dp (left, top, right, bottom), and a right tile gets 5, 5, 10 and 5. The gap between
     * the two tiles is then 5 + 5 = 10 dp, the same as at the outer edges.
     */
    private LinearLayout createSingleColumn(DravirexEngineLaunchTilesModel item, boolean isLeft) {
        int padding = (int) DravirexEngineCoreUtils.dpToPixelConverter(this, 5);
        int margin = (int) DravirexEngineCoreUtils.dpToPixelConverter(this, 10);
        float textSize = (int) DravirexEngineCoreUtils.dpToPixelConverter(this, 15);
        int color = item.backgroundColor;

        LinearLayout tile = new LinearLayout(DravirexEngineLaunchTilesActivity.this);
        tile.setBackgroundColor(color);
        tile.setBackgroundColor(getResources().getColor(color));
        // A height of MATCH_PARENT lets both tiles of a row fill the same row height.
        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        if (isLeft)
            tileParams.setMargins(margin, padding, padding, padding);
        else
            tileParams.setMargins(padding, padding, margin, padding);
        tileParams.weight = 1.0f;
        tile.setLayoutParams(tileParams);
        tile.setOrientation(LinearLayout.VERTICAL);

        // Titles use the launch menu font from DravirexEngineCommon; only the icon letters use the
        // separate dravirex-menu.ttf face.
        Typeface typeface = DravirexEngineTypefaces.get(this, DravirexEngineCommon.LAUNCH_MENU_FONT);

        Typeface typefaceSemplecity = DravirexEngineTypefaces.get(this, "dravirex-menu.ttf");

        // A negative iconDrawableRes means the tile shows a letter in the icon font
        // "dravirex-menu.ttf" with a title below it. Otherwise it shows only the image, scaled to
        // at most 80 dp high.
        if (item.iconDrawableRes < 0) {
            //no image, but font-letter
            String text = item.iconLetter;
            String title = item.iconTitle;

            TextView iconleft = new TextView(this);
            // The icon and the title both have a weight of 1, so they share the tile's spare
            // height. The icon's top and bottom margins come from the item in dp.
            LinearLayout.LayoutParams iconleftParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            iconleftParams.setMargins(margin, (int) DravirexEngineCoreUtils.dpToPixelConverter(this, item.defaultIconTopMargin), margin, (int) DravirexEngineCoreUtils.dpToPixelConverter(this, item.defaultIconBottomMargin));

            iconleft.setLayoutParams(iconleftParams);
            iconleft.setGravity(Gravity.CENTER);
            iconleft.setText(text);
            iconleft.setIncludeFontPadding(false);
            iconleft.setTextColor(getResources().getColor(R.color.launchTiles_tilesTextColor));
            // The icon font size comes from the item and is read as sp, so it follows the user's
            // text scaling.
            iconleft.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.defaultIconFontSize);
            iconleft.setTypeface(typefaceSemplecity);

            tile.addView(iconleft);

            TextView titleText = new TextView(this);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // The title keeps a 10 dp margin at the sides and bottom and none at the top, so it
            // sits close to the icon.
            titleParams.setMargins(margin, 0, margin, margin);
            titleText.setLayoutParams(titleParams);
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(title);
            titleText.setTextColor(getResources().getColor(R.color.launchTiles_tilesTextColor));

            // Titles have a fixed size of 18 sp whatever the item says.
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleText.setTypeface(typeface);
            tile.addView(titleText);
        } else {
            ImageView iconleft = new ImageView(this);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            iconParams.setMargins(margin, padding, margin, padding);
            iconleft.setLayoutParams(iconParams);
            // setMaxHeight takes effect only together with setAdjustViewBounds(true) below. With
            // CENTER_INSIDE the image shrinks to fit but is never enlarged.
            iconleft.setMaxHeight((int) DravirexEngineCoreUtils.dpToPixelConverter(this, 80));
            iconleft.setImageResource(item.iconDrawableRes);
            iconleft.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconleft.setAdjustViewBounds(true);
            // The image is not clickable, so taps reach the tile's listener.
            iconleft.setClickable(false);
            // Centers the image inside the tile, which may be taller than the image.
            tile.setGravity(Gravity.CENTER);
            tile.addView(iconleft);
        }
        // Each tile passes its own model to onClickButton, so a subclass can change the routing by
        // overriding that method.
        tile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButton(item);
            }
        });
        return tile;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 100 is the camera request that clickOnTag makes for a QR tile; other codes go
        // straight to the superclass.
        switch (requestCode) {

            case 100:
                // An empty grantResults means the request was interrupted, and that case is
                // treated as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A granted permission continues the QR tap without a second tap and opens the
                    // scanner for ACTIVITY_RESULT_QR.
                    Intent intent = new Intent(DravirexEngineLaunchTilesActivity.this, DravirexEngineQrcodeScanner.class);
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    startActivityForResult(intent, ACTIVITY_RESULT_QR);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DravirexEngineLaunchTilesActivity.this);
                    builder.setTitle(R.string.DRAVIREX_SOUTH)
                            .setMessage(R.string.no_camera_qr_permissions)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.appsettings), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Opens this app's system details page, where the camera
                                    // permission can be granted by hand; NEW_TASK starts that page
                                    // in its own task.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Routes a tile tag to its screen. Most tags open DravirexEngineFragmentActivity with a
     * fragment class and a selectionType. Tags that are not recognised do nothing. tag must not be
     * null, and categories, subcategories and bookIDs must not be null either.
     */
    public static void clickOnTag(DravirexEngineLaunchTilesModel item, final Activity activity) {
        Class fragmentClass = null;
        String tag = item.tag;
        String title = item.navigationTitle;
        Intent intent = null;
        Log.v("top21", "open item with tag=" + tag);

        // A QR tag needs a camera first and then the camera permission. Without the permission, a
        // request goes out with code 100 and the scan starts from onRequestPermissionsResult once
        // it is granted.
        if (tag.equals("qrcode") == true) {
            if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                //QR-Kamera vorhanden
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    Intent qrintent = new Intent(activity, DravirexEngineQrcodeScanner.class);
                    qrintent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    // Started from the given activity, so that activity's onActivityResult
                    // receives the scan under ACTIVITY_RESULT_QR.
                    activity.startActivityForResult(qrintent, ACTIVITY_RESULT_QR);
                } else {
                    // Permission is missing and must be requested
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.CAMERA},
                            100);
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.DRAVIREX_SOUTH).setMessage(R.string.no_camera_qr)
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.okay), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
            // Every QR path returns here, as do offlinemaps and adsponsor, so these three tags
            // never reach the fragment screen below.
            return;
        }
        if (tag.equals("offlinemaps") == true) {
            intent = new Intent(activity, DravirexEngineDownloadManagerActivity.class);
            activity.startActivity(intent);
            return;
        }
        // The sponsor screen class is named by a string in DravirexEngineCommon and loaded by
        // reflection. With no name set nothing happens, and a class that cannot be loaded or
        // started is only printed.
        if (tag.equals("adsponsor") == true) {
            try {
                if (DravirexEngineCommon.adsponsorClassName != null) {
                    Class<?> cls = Class.forName(DravirexEngineCommon.adsponsorClassName);
                    intent = new Intent(activity, cls);
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // magazin is the default selection type. Tags for plain screens set it to null, so no
        // selectionType extra is sent for them.
        String selectionType = "magazin";
        if (tag.equals("impressum") == true) {
            fragmentClass = DravirexEngineImpressumFragment.class;
            selectionType = null;
        } else if (tag.equals("settings") == true) {
            fragmentClass = DravirexEngineSettingsFragment.class;
            selectionType = null;
        } else if (tag.equals("emergency") == true) {
            fragmentClass = DravirexEngineEmergencyFragment.class;
            selectionType = null;
        } else if (tag.equals("weather") == true) {
            fragmentClass = DravirexEngineWeatherFragment.class;
            try {
                // A configured weather class replaces the default fragment. If that class cannot
                // be loaded, the default fragment stays and no message is shown.
                if (DravirexEngineCommon.weatherClassName != null) {
                    Class<?> cls = Class.forName(DravirexEngineCommon.weatherClassName);
                    fragmentClass = cls;
                }
            } catch (Exception e) {
            }
            selectionType = null;
        } else if (tag.equals("backpack") == true) {
            fragmentClass = DravirexEngineBackpackFragment.class;
            selectionType = null;
        } else if (tag.equals("map") == true) {
            // The map needs both fine location and storage write permission. If either is missing,
            // the permission helper runs and the tap ends, so the user has to tap again after
            // granting.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                DravirexEngineCoreUtils.checkHasPermissionsStorage(activity, true);
                return;
            }
            fragmentClass = DravirexEngineMapFragment.class;
            // Clears the static trip selection, so the map opens in showAll mode instead of
            // showing a trip set earlier.
            DravirexEngineMapFragment.showTrip = null;
            selectionType = "showAll";
        } else if (tag.equals("aroundme") == true) {
            DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(activity);
            // Around me needs GPS switched on. Otherwise the dialog offers OK or the location
            // settings page, and no screen opens.
            if (gps.isGPSEnabled() == false) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.no_gps_enabled).setCancelable(false)
                        .setNegativeButton(activity.getString(R.string.okay), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(activity.getString(R.string.gpssettings), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });
                builder.create().show();
                return;

            } else {
                fragmentClass = DravirexEngineInfoFragment.class;
                selectionType = "aroundMe";
            }
        } else if (tag.equals("regions") == true) {
            fragmentClass = DravirexEngineInfoFragment.class;
            selectionType = "regions";
        } else if (tag.equals("subregions") == true) {
            fragmentClass = DravirexEngineInfoFragment.class;
            selectionType = "subregions";
        } else if (tag.equals("tours") == true) {
            fragmentClass = DravirexEngineInfoFragment.class;
            selectionType = "tours";
        } else if (tag.equals("pois") == true) {
            fragmentClass = DravirexEngineInfoFragment.class;
            selectionType = "pois";
        } else if (tag.equals("magazin") == true) {
            // magazin keeps the default selection type set above.
            fragmentClass = DravirexEngineInfoFragment.class;
        }

        // Tags that matched nothing leave fragmentClass null, and the method ends without doing
        // anything.
        if (fragmentClass != null) {
            Intent fragmentIntent = new Intent(activity, DravirexEngineFragmentActivity.class);
            fragmentIntent.putExtra("fragmentClass", fragmentClass.getName());
            fragmentIntent.putExtra("title", title);
            // The fragment also receives the raw tag, besides the class name and the navigation
            // title.
            fragmentIntent.putExtra("tag", tag);
            if (item.objectType != null) {
                fragmentIntent.putExtra("selectionObjectType", item.objectType);
            }
            if (selectionType != null)
                fragmentIntent.putExtra("selectionType", selectionType);

            // Empty filter arrays are left out of the extras entirely.
            if (item.categories.length > 0)
                fragmentIntent.putExtra("categories", item.categories);
            if (item.subcategories.length > 0)
                fragmentIntent.putExtra("subcategories", item.subcategories);
            if (item.bookIDs.length > 0)
                fragmentIntent.putExtra("bookIDs", item.bookIDs);
            // Started for ACTIVITY_RESULT_FRAGMENT, so a RESTART result reaches the
            // onActivityResult of the activity passed in.
            activity.startActivityForResult(fragmentIntent, ACTIVITY_RESULT_FRAGMENT);
            return;
        }
    }

    /**
     * Open the other activities
     *
     * @param item
     */
    protected void onClickButton(DravirexEngineLaunchTilesModel item) {
        Log.v("top21", "Clicked on item: " + item.iconTitle);

        // A null trackingName is replaced in the model itself by a single space, so the tracked
        // path becomes "/home/ " and never contains null.
        if (item.trackingName == null) item.trackingName = " ";

        DravirexEngineGoogleAnalyticsManager.getInstance().trackView(this, "/home/" + item.trackingName, "DravirexEngineLaunchTilesActivityClickButton");

        // appCategory takes priority over the tag: any item with appCategory above 0 opens the
        // region screen whatever its tag. For example, appCategory 3 with tag pois sends
        // appCategory 3, while appCategory 0 with tag region sends the item's categories and
        // subcategories instead.
        if (item.appCategory > 0 || (item.tag != null && item.tag.equals("region"))) {
            Intent i = new Intent(this, DravirexEngineRegionActivity.class);
            if (item.appCategory <= 0) {
                i.putExtra("itemCategory", item.categories);
                i.putExtra("itemSubcategory", item.subcategories);
            } else {
                i.putExtra("appCategory", item.appCategory);
            }
            i.putExtra("title", item.iconTitle);
            startActivity(i);
        } else if (item.tag != null && item.tag.equals("subcategory")) {
            // A subcategory tag opens the subcategory screen with the item's category and
            // subcategory arrays.
            Intent i = new Intent(this, DravirexEngineSubCategoryActivity.class);
            i.putExtra("itemCategory", item.categories);
            i.putExtra("itemSubcategory", item.subcategories);
            i.putExtra("title", item.iconTitle);
            startActivity(i);
        } else if (item.tag != null) {
            clickOnTag(item, DravirexEngineLaunchTilesActivity.this);
        }
    }


    /**
     * Callback from DravirexEngineStartupListener; it only logs.
     */
    public void importComplete() {
        Log.v("top21", "importComplete StartupListener");
    }

    /**
     * Set the Images to the Top Image Slider
     */
    protected void setImagesForSlider() {
        // Reads the folder that RemoteImageLoader fills, whose file names start with the download
        // index.
        String sdPath = DravirexEngineCommon.DRAVIREX_BASIC_DIR + "startscreen_img/";
        File dir = new File(sdPath);

        boolean showLocalImages = false;

        SliderLayout initSliderView = (SliderLayout) findViewById(R.id.backgroundImageView);
        // Old slides are cleared first, so a reload after an update replaces them instead of
        // adding to them.
        initSliderView.removeAllSliders();
        // A missing or empty folder falls through to the four bundled images.
        if (dir.exists() && dir.listFiles().length > 0) {
            Log.v("breakdevImages", "add slides from remote");
            File[] imageFiles = dir.listFiles();

            // Files are sorted by path name, so the index prefix from RemoteImageLoader sets the
            // slide order.
            Arrays.sort(imageFiles);

            for (File fileEntry : imageFiles) {
                Log.v("breakdevImages", "add slides with path: " + fileEntry.getAbsolutePath());
                DefaultSliderView textSliderView = new DefaultSliderView(DravirexEngineLaunchTilesActivity.this);
                textSliderView
                        .image(fileEntry);
                textSliderView.setScaleType(BaseSliderView.ScaleType.CenterCrop);
                initSliderView.addSlider(textSliderView);
                showLocalImages = true;
            }
        }
        // The bundled fallback adds home_top1 to home_top4 in that order.
        if (showLocalImages == false) {
            Log.v("breakdevImages", "add default slides, no remote slides found");
            DefaultSliderView textSliderView1 = new DefaultSliderView(DravirexEngineLaunchTilesActivity.this);
            textSliderView1
                    .image(R.drawable.home_top1);
            textSliderView1.setScaleType(BaseSliderView.ScaleType.CenterCrop);
            initSliderView.addSlider(textSliderView1);
            DefaultSliderView textSliderView2 = new DefaultSliderView(DravirexEngineLaunchTilesActivity.this);
            textSliderView2
                    .image(R.drawable.home_top2);
            textSliderView2.setScaleType(BaseSliderView.ScaleType.CenterCrop);
            initSliderView.addSlider(textSliderView2);
            DefaultSliderView textSliderView3 = new DefaultSliderView(DravirexEngineLaunchTilesActivity.this);
            textSliderView3
                    .image(R.drawable.home_top3);
            textSliderView3.setScaleType(BaseSliderView.ScaleType.CenterCrop);
            initSliderView.addSlider(textSliderView3);
            DefaultSliderView textSliderView4 = new DefaultSliderView(DravirexEngineLaunchTilesActivity.this);
            textSliderView4
                    .image(R.drawable.home_top4);
            textSliderView4.setScaleType(BaseSliderView.ScaleType.CenterCrop);
            initSliderView.addSlider(textSliderView4);
        }
    }

    /**
     * Generate the Login button
     */
    private void generateLoginStatus() {
        // With login disabled, loginStatus stays null here; updateLoginStateText then looks the
        // view up only to hide it.
        if (DravirexEngineCommon.enableLoginFunction == false) return;
        loginStatus = (TextView) findViewById(R.id.login_status);
        loginStatus.setTextColor(0xffffffff);
        loginStatus.setTypeface(DravirexEngineTypefaces.get(DravirexEngineLaunchTilesActivity.this, DravirexEngineCommon.SANS_OT));
        loginStatus.setBackgroundColor(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR);


        loginStatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String token = getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "");
                // A token longer than two characters counts as logged in; any shorter or missing
                // token counts as logged out.
                if (token.length() > 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DravirexEngineLaunchTilesActivity.this);

                    builder.setMessage(getString(R.string.really_logout));
                    builder.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Logout clears the whole token preference file, including the stored
                            // name and username, logs out of Facebook through LoginManager and
                            // refreshes the text at once.
                            getSharedPreferences("token", Context.MODE_PRIVATE).edit().clear().commit();
                            LoginManager.getInstance().logOut();
                            updateLoginStateText();
                        }

                    });
                    builder.create().show();
                } else {
                    Intent intent = new Intent(DravirexEngineLaunchTilesActivity.this, DravirexEngineLoginActivity.class);
                    // Started for ACTIVITY_RESULT_LOGIN, so the text is refreshed when the login
                    // screen closes.
                    startActivityForResult(intent, ACTIVITY_RESULT_LOGIN);
                }
            }
        });
        // Sets the initial text right after the view is wired up.
        updateLoginStateText();
    }

    /**
     * Update the text of the Login button by calling this method
     */
    private void updateLoginStateText() {
        // With login disabled, the view is only hidden, and it is looked up here if
        // generateLoginStatus skipped it.
        if (DravirexEngineCommon.enableLoginFunction == false) {
            if (loginStatus == null) {
                loginStatus = (TextView) findViewById(R.id.login_status);
            }
            if (loginStatus != null) {
                loginStatus.setVisibility(View.GONE);
            }
            return;
        }
        String token = getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "");
        // Uses the same more-than-two-characters rule as the click handler, so the text and the
        // click action agree.
        if (token.length() > 2) {
            String logged_in = this.getString(R.string.logged_in);
            String tokenUsername = getSharedPreferences("token", Context.MODE_PRIVATE).getString("token_username", null);
            String tokenName = getSharedPreferences("token", Context.MODE_PRIVATE).getString("token_name", null);
            // Shows the stored name when there is one, else the username, else the plain logged-in
            // text. For example, an empty name and the username u1 give the logged_in_as text + ":
            // u1".
            if (tokenName != null && tokenName.length() > 0) {
                logged_in = this.getString(R.string.logged_in_as) + ": " + tokenName;
            } else if (tokenUsername != null && tokenUsername.length() > 0) {
                logged_in = this.getString(R.string.logged_in_as) + ": " + tokenUsername;
            }
            // setText runs only when the text actually changed.
            if (!loginStatus.getText().equals(logged_in)) {
                loginStatus.setText(logged_in);
            }
            loginStatus.setVisibility(View.VISIBLE);
        } else {
            String logged_in = this.getString(R.string.not_logged_in);
            if (!loginStatus.getText().equals(logged_in)) {
                loginStatus.setText(logged_in);
            }
            loginStatus.setVisibility(View.VISIBLE);
        }
    }

    //Override this method if you want to add your own Items
    protected ArrayList<DravirexEngineLaunchTilesModel> getMenuItemList() {
        return null;
    }

    /**
     * Ask the API for new start screen images and download them
     */
    private class RemoteImageLoader extends AsyncTask<Integer, Integer, Integer> {

        public RemoteImageLoader() {
        }

        @Override
        protected Integer doInBackground(Integer... v) {
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);
            DefaultHttpClient client = new DefaultHttpClient();
            // The credentials are offered only to the app's server; a port of -1 (none in the URL)
            // stands for any port on that host.
            Uri server = Uri.parse(DravirexEngineCommon.DRAVIREX_SERVER);
            client.getCredentialsProvider().setCredentials(new AuthScope(server.getHost(), server.getPort()), creds);
            HttpParams my_httpParams = client.getParams();
            // Both connecting and waiting for data are limited by CONNECTION_TIMEOUT.
            HttpConnectionParams.setConnectionTimeout(my_httpParams, DravirexEngineCommon.CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(my_httpParams, DravirexEngineCommon.CONNECTION_TIMEOUT);

            // The stamp of the last complete image swap, in yyyyMMddHHmm form, is sent as
            // updated_after; a default applies before the first swap.
            String lastUpdateDate = getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString("startscreen_update_date", "201403271820");
            String urlstring = String.format(DravirexEngineCommon.DRAVIREX_SERVER + "/api/v3/startscreen-update.json?updated_after=%s", lastUpdateDate);

            // Get the JSON
            HttpGet get = new HttpGet(urlstring);
            JSONObject jSONObject;
            // Execute the GET call and obtain the response
            jSONObject = null;
            try {
                HttpResponse getResponse = client.execute(get);
                HttpEntity responseEntity = getResponse.getEntity();

                // Only a 200 response is parsed. Any other status, or an exception, leaves
                // jSONObject null, and the task then ends with 0.
                if (getResponse.getStatusLine().getStatusCode() == 200) {

                    InputStream is = responseEntity.getContent();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Lines are joined without their line breaks, which the JSON parser does not
                    // need.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    jSONObject = new JSONObject(sb.toString());
                } else {
                    Log.v("breakdevImages", "Failedet JSON object");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (jSONObject == null) {
                    Log.e(DravirexEngineLaunchTilesActivity.class.toString(), "Issue for JSON Object");
                } else {
                    Log.v(DravirexEngineLaunchTilesActivity.class.toString(), "JSON String: " + jSONObject.toString());

                    // The response must carry a boolean updated and, when it is true, an array
                    // startscreen_urls. A missing key throws, the exception is caught below and
                    // the task returns 0.
                    if (jSONObject.getBoolean("updated")) {
                        Log.v("breakdevImages", "There ARE Updates for the Startscreen Images");
                        JSONArray urls = jSONObject.getJSONArray("startscreen_urls");
                        // Downloads go to a staging folder, so the slider keeps showing the old
                        // set until every image has arrived.
                        String sdPath = DravirexEngineCommon.DRAVIREX_BASIC_DIR + "startscreen_img_new/";
                        File dir = new File(sdPath);
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        // Counts down once for each image written; the swap below runs only when
                        // it reaches 0.
                        int itemsToDo = urls.length();
                        for (int i = 0; i < urls.length(); i++) {
                            String itemUrl = urls.getString(i);
                            // Each file name is the index, an underscore, the MD5 of the URL and
                            // then the text after the URL's last dot. For example, index 2 with a
                            // URL ending in b.jpg gives 2_<md5>.jpg.
                            String fileName = i + "_" + DravirexEngineCoreUtils.md5(itemUrl);
                            String[] list = itemUrl.split("\\.");
                            fileName = fileName + "." + list[list.length - 1];

                            File file = new File(sdPath, fileName);

                            Log.v("breakdevImages", "load image with URL: " + itemUrl + "; save to: " + file.getAbsolutePath());
                            FileOutputStream fo = null;
                            InputStream is = null;
                            try {
                                fo = new FileOutputStream(file);
                                HttpGet httpGet = new HttpGet(itemUrl);
                                HttpResponse getResponse2 = client.execute(httpGet);
                                HttpEntity responseEntity2 = getResponse2.getEntity();
                                is = responseEntity2.getContent();
                                // Copies the body in 1 KB chunks until the stream ends.
                                byte[] buffer = new byte[1024]; // Adjust if you want
                                int bytesRead;
                                while ((bytesRead = is.read(buffer)) > 0) {
                                    fo.write(buffer, 0, bytesRead);
                                }
                                fo.close();
                                // A file that exists after writing counts as done.
                                if (file.exists()) {
                                    itemsToDo = itemsToDo - 1;
                                } else {
                                    file.delete();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // On any download error the partial file is closed and deleted, so
                                // a failed image never counts. The input stream is closed in
                                // finally in every case.
                                IOUtils.closeQuietly(fo);
                                file.delete();
                            } finally {
                                IOUtils.closeQuietly(is);
                            }
                        }
                        Log.v("breakdevImages", "itemsToDo: " + itemsToDo);

                        // Once every image is done, the old folder's files and the folder itself
                        // are removed and the staging folder is renamed into its place. An empty
                        // URL list also reaches 0 here; it swaps in an empty folder, and
                        // setImagesForSlider then falls back to the bundled images.
                        if (itemsToDo <= 0) {
                            String sdPath_old = DravirexEngineCommon.DRAVIREX_BASIC_DIR + "startscreen_img/";
                            File dir_old = new File(sdPath_old);
                            Log.v("breakdevImages", "all was ok, so put it all on the right place: " + dir_old.getAbsolutePath());
                            if (dir_old.exists() && dir_old.isDirectory()) {
                                File[] list2 = dir_old.listFiles();
                                for (File f : list2) {
                                    f.delete();
                                }
                                dir_old.delete();
                            }
                            // If the rename fails, the stamp does not move forward, and the next
                            // run asks again with the old stamp.
                            boolean success = dir.renameTo(dir_old);
                            if (success) {
                                Log.v("breakdevImages", "folder renamed");
                                // The new stamp is written only after the rename succeeds, in the
                                // same yyyyMMddHHmm form as the request parameter.
                                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmm", Locale.GERMAN);
                                String modifydate = sdf2.format(new Date()) + "";
                                Log.v("breakdevImages", "set last startscreen update date to=" + modifydate);
                                //Jetzt dürfen wir aktualisieren
                                getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().putString("startscreen_update_date", modifydate).commit();

                                // Returning 1 tells onPostExecute to reload the slides.
                                return 1;
                            } else {
                                Log.v("breakdevImages", "issue renaming");
                            }
                        }
                    } else {
                        Log.v("breakdevImages", "There are no Updates for the Startscreen");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Every other path, including no update and a partial download, returns 0 and leaves
            // the slider as it is.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer value) {
            super.onPostExecute(value);
            // onPostExecute runs on the UI thread, so the slider can be rebuilt here from the new
            // folder.
            if (value == 1) {
                Log.v("breakdevImages", "There was an update, reload the slider on the ui thread");
                setImagesForSlider();
            }
        }
    }
}
