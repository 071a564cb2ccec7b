/*
 * Shows a tour's height profile: a bitmap of the profile, tour title, length and altitudes, and a
 * canvas overlay that marks a touched position or the user's GPS position. onCreate takes the tour
 * id from the host activity or from saved state. onResume forces landscape and, unless data is
 * already cached in fields, starts the getJSON task. That task fills the metadata, per-pixel
 * heights, axis legends and bitmap fields on a background thread, then on the UI thread either
 * calls switchToNormalLayout or shows an error dialog. Location display is switched by
 * toggleLocation, which registers the fragment with the GPS module; the static showMyLocation flag
 * gates forwarding of fixes to the canvas.
 */
package com.dravirex.engine.heightprofile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.heightprofile.objects.DravirexEngineLocateMePoint;
import com.dravirex.engine.heightprofile.provider.DravirexEngineHeightProfilJSONProvider;
import com.dravirex.engine.heightprofile.provider.DravirexEngineHeightProfileBitmapProvider;
import com.dravirex.engine.map.provider.DravirexEngineTourProvider;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.util.ArrayList;

/**
 * Implements LocationListener so the GPS module can deliver fixes here; only onLocationChanged has
 * a body.
 */
public class DravirexEngineHeightProfileFragment extends SherlockFragment implements LocationListener {
    private DravirexEngineHeightProfileCanvasView canvasView = null;

    /**
     * The four text fields are written by doInBackground on a worker thread and read by
     * switchToNormalLayout on the UI thread once onPostExecute has run.
     */
    private String title = "";
    private String length = "";
    private String altitude = "";
    private String maxAltitude = "";

    /**
     * Becomes true only after a task returns the success result, so later resumes redraw from the
     * cached fields instead of loading again.
     */
    private Boolean fetched = false;

    /**
     * Both legend arrays come from the JSON provider and are passed only to the canvas view
     * constructor.
     */
    private String[][] xAxisLegend;

    private String[][] yAxisLegend;

    /**
     * Copy of detail_id, read by the background task.
     */
    private int tourID;

    private ArrayList<DravirexEngineLocateMePoint> heightsPerPixel;

    private int detail_id;

    private int detail_type;

    /**
     * Kept after a successful fetch so a later resume can show it again without reloading.
     */
    private Bitmap heightProfile = null;

    /**
     * Static, so its value is shared by every instance of this fragment; each full onResume resets
     * it to false.
     */
    public static boolean showMyLocation = false;

    /**
     * Stays null until onResume starts a task; onPause depends on that for its null case.
     */
    getJSON jsonTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout
        return inflater.inflate(R.layout.heightprofile, container, false);

    }

    /**
     * On first creation the host activity is cast to DravirexEngineDetailFragmentManager, so any
     * other host throws ClassCastException here; on recreation the id and type come from the
     * bundle written by onSaveInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {

            DravirexEngineDetailFragmentManager activity = (DravirexEngineDetailFragmentManager) getSherlockActivity();
            detail_id = activity.getID();
            detail_type = activity.getDetailType();

        } else {
            detail_id = savedInstanceState.getInt("id");
            detail_type = savedInstanceState.getInt("type");
        }

        tourID = detail_id;

    }

    /**
     * "id" and "type" are the keys onCreate reads back when the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("title", "" + getSherlockActivity().getSupportActionBar().getTitle());
        savedInstanceState.putInt("type", detail_type);
        savedInstanceState.putInt("id", detail_id);
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {


        // Landscape is requested on every resume, so the profile is shown only in that
        // orientation.
        getSherlockActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // While the device is still in portrait, the requested change will recreate the activity.
        // So the method only calls super.onResume, which the Fragment lifecycle requires, and
        // returns early: no analytics call, no load, and no reset of the location state in this
        // pass.
        if (getSherlockActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.v("tourguide", "heightprofilefragment: we're port. switch to landscape");
            getSherlockActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            super.onResume();

            return;
        }



        // Google Analytics

        DravirexEngineGoogleAnalyticsManager sgam = DravirexEngineGoogleAnalyticsManager.getInstance();
        sgam.trackView(getActivity(), "/height_profile", getClass().getSimpleName());

        // A fetched instance rebuilds the layout from its fields; otherwise a new task loads them.
        if (fetched) {

            switchToNormalLayout(heightsPerPixel, xAxisLegend, yAxisLegend, heightProfile);

        } else {

            // With a detail_id of 0 no task starts, so switchToNormalLayout is never reached and
            // the profile layout is never made visible.
            if (detail_id != 0) {
                jsonTask = new getJSON();

                // From Honeycomb on, plain execute() runs AsyncTasks one after another on a single
                // thread; the thread-pool executor lets this task run alongside others.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    jsonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{tourID});
                } else {
                    jsonTask.execute(new Integer[]{tourID});
                }

            }

        }

        // Each full resume starts with location display off: the flag, the icon and the GPS
        // registration are reset together so they agree.
        showMyLocation = false;
        ((ImageView) getView().findViewById(R.id.hp_locateme)).setImageResource(R.drawable.locate_me_android_inaktiv);
        DravirexEngineGPSModule.getInstance(getSherlockActivity()).removeListener(this);

        if (canvasView != null) {
            canvasView.invalidate();
        }

        super.onResume();

    }

    @Override
    public void onPause() {

        // jsonTask is null when nothing was started (detail_id 0 or already fetched). The catch
        // absorbs the NullPointerException from that case. A cancelled task skips onPostExecute,
        // so its progress dialog is dismissed here; the next onResume starts a new task.
        try {

            jsonTask.cancel(true);
            jsonTask.progressDialog.dismiss();

        } catch (Exception e) {
        }

        // Unregister when paused
        DravirexEngineGPSModule.getInstance(getSherlockActivity()).removeListener(this);
        super.onPause();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.v("tourguide", "HeightProfile: Location changed");

        if (showMyLocation) {

            try {
                canvasView.onLocationChanged(location);
                canvasView.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The three provider callbacks are empty because the interface requires them.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * The result string picks what onPostExecute does: "" for success, "no_profile_available",
     * "profile_loading_error", or "ignore". "ignore" matches no branch there, so only the progress
     * dialog is dismissed.
     */
    private class getJSON extends AsyncTask<Integer, String, String> {

        /**
         * The dialog cannot be cancelled, so the user waits until onPostExecute (or onPause)
         * dismisses it.
         */
        private ProgressDialog progressDialog;
        /**
         * The first provider is built with false; it is replaced by one built with true only when
         * the first has no JSON string and the network check passes.
         */
        private DravirexEngineHeightProfilJSONProvider jsonProvider;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is visible for the whole
            // load.
            progressDialog = new ProgressDialog(getSherlockActivity());
            progressDialog.setTitle(getString(R.string.pleaseWait));
            progressDialog.setMessage(getString(R.string.generatingHP));
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            try {

                DravirexEngineHeightProfileBitmapProvider bitmapProvider;
                DravirexEngineTourProvider tp = new DravirexEngineTourProvider(getSherlockActivity());

                title = tp.getTitle(tourID);
                length = tp.getTrackLength(tourID);
                altitude = tp.getAltitude(tourID);
                maxAltitude = tp.getMaxAltitude(tourID);

                // For subcategories 7 and 8 the task stops after the metadata, and no height data
                // or bitmap is loaded.
                if (tp.getSubcategory(tourID) == 7 || tp.getSubcategory(tourID) == 8) {
                    return "ignore";
                }

                // A parsing exception is stored in e and loading continues with the bitmap, so the
                // height and legend fields keep whatever was assigned before the failure.
                Exception e;
                jsonProvider = new DravirexEngineHeightProfilJSONProvider(tourID, false);
                if (jsonProvider.getJsonString() != null) {
                    try {
                        heightsPerPixel = jsonProvider.getHeightPerPixel();
                        xAxisLegend = jsonProvider.getdistanceKm();
                        yAxisLegend = jsonProvider.getHeightMeter();
                    } catch (Exception ex) {
                        e = ex;
                    }
                } else if (!DravirexEngineCoreUtils.checkNetworkState(getSherlockActivity())) {
                    return "no_profile_available";
                } else {
                    jsonProvider = new DravirexEngineHeightProfilJSONProvider(tourID, true);
                    if (jsonProvider.getJsonString() == null) {
                        return "profile_loading_error";
                    } else {
                        try {
                            heightsPerPixel = jsonProvider.getHeightPerPixel();
                            xAxisLegend = jsonProvider.getdistanceKm();
                            yAxisLegend = jsonProvider.getHeightMeter();
                        } catch (Exception ex) {
                            e = ex;
                        }
                    }
                }

                // The bitmap follows the same pattern: offline copy first, then online only with
                // network. Example: cached JSON present, no offline bitmap, network down gives
                // "no_profile_available"; network up but the online bitmap is null gives
                // "profile_loading_error".
                bitmapProvider = new DravirexEngineHeightProfileBitmapProvider(tourID);

                Bitmap b = bitmapProvider.getOfflineBitmap();
                if (b != null) {
                    heightProfile = b;
                } else if (DravirexEngineCoreUtils.checkNetworkState(getSherlockActivity())) {

                    b = bitmapProvider.getOnlineBitmap();
                    if (b != null) {
                        heightProfile = b;
                    } else {
                        return "profile_loading_error";
                    }
                } else {
                    return "no_profile_available";
                }

                if (heightProfile == null) {
                    return "profile_loading_error";
                }

            } catch (Exception e) {
                e.printStackTrace();
                return "profile_loading_error";
            }

            // The empty string is the success code tested first in onPostExecute.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                progressDialog.dismiss();

                if (result.contentEquals("")) {
                    // fetched is set before the layout is built, so a later resume reuses the
                    // fields even if this call throws.
                    fetched = true;
                    switchToNormalLayout(heightsPerPixel, xAxisLegend, yAxisLegend, heightProfile);

                } else if (result.contentEquals("no_profile_available")) {
                    // In both error dialogs the positive button selects action-bar tab 1 and the
                    // negative one selects tab 0; only the message differs between the two.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                    builder.setMessage(R.string.noProfile);
                    builder.setPositiveButton(getSherlockActivity().getString(R.string.map), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getSherlockActivity().getSupportActionBar().selectTab(getSherlockActivity().getSupportActionBar().getTabAt(1));
                        }
                    });
                    builder.setNegativeButton(getSherlockActivity().getString(R.string.details), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getSherlockActivity().getSupportActionBar().selectTab(getSherlockActivity().getSupportActionBar().getTabAt(0));
                        }
                    });
                    builder.create().show();

                } else if (result.contentEquals("profile_loading_error")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                    builder.setMessage(R.string.json_error_height_profile);
                    builder.setPositiveButton(getSherlockActivity().getString(R.string.map), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getSherlockActivity().getSupportActionBar().selectTab(getSherlockActivity().getSupportActionBar().getTabAt(1));
                        }
                    });
                    builder.setNegativeButton(getSherlockActivity().getString(R.string.details), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getSherlockActivity().getSupportActionBar().selectTab(getSherlockActivity().getSupportActionBar().getTabAt(0));
                        }
                    });
                    builder.create().show();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }

    }

    /**
     * Title and the three numbers come from the fields, not the parameters. The parameters are
     * used only for the bitmap and, on the first call, to build the canvas view.
     */
    private void switchToNormalLayout(ArrayList<DravirexEngineLocateMePoint> heightsPerPixel2, String[][] xAxisLegend2, String[][] yAxisLegend2, Bitmap heightProfile2) {

        getView().findViewById(R.id.linLayHeightProf).setVisibility(View.VISIBLE);

        TextView tV = (TextView) getView().findViewById(R.id.hp_title);
        tV.setText(title);
        tV.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT_BOLD));

        tV = (TextView) getView().findViewById(R.id.hp_length);
        tV.setText(getString(R.string.DISTANCE_TITLE) + ":  " + length + "  " + getString(R.string.tour_distance_unit));
        tV.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));

        tV = (TextView) getView().findViewById(R.id.hp_alti);
        tV.setText(getString(R.string.ALTITUDE_TITLE_CAP) + ":  " + altitude + "  " + getString(R.string.tour_height_unit));
        tV.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));

        tV = (TextView) getView().findViewById(R.id.hp_maxalti);
        tV.setText(getString(R.string.ELEVATION_MAX_TITLE) + ":  " + maxAltitude + "  " + getString(R.string.tour_height_unit));
        tV.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));

        ImageView profileView = (ImageView) getView().findViewById(R.id.heightprofileimage);
        profileView.setBackgroundColor(getResources().getColor(android.R.color.white));
        // With a null bitmap the ImageView keeps its previous image over the white background.
        if (heightProfile2 != null) {

            profileView.setImageBitmap(heightProfile2);
        }

        // A View can have only one parent, so canvasView is detached before being added again;
        // otherwise addView throws IllegalStateException. The catch absorbs the
        // NullPointerException when canvasView is null or has no parent yet.
        try {
            ((ViewGroup) canvasView.getParent()).removeView(canvasView);
        } catch (Exception e) {
        }

        // The canvas view is created once per fragment instance and reused on later calls, so
        // later legend or height arguments do not reach it.
        if (canvasView == null) {
            canvasView = new DravirexEngineHeightProfileCanvasView(getSherlockActivity(), this, heightsPerPixel2, xAxisLegend2, yAxisLegend2);
        }

        final LinearLayout layout = (LinearLayout) getView().findViewById(R.id.hp_layout);
        layout.addView(canvasView);

        // A long press turns on position tracking. From then on, layout touches set the canvas x
        // directly. The grandparent of the pressed view is cast to HorizontalScrollView, so the
        // layout must sit two levels under one.
        layout.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View longClickedView) {
                Log.d("tourguide", "long klick");

                layout.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {
                        Log.d("tourguide", "linear Layout touched");

                        float imageX = event.getX();
                        Log.d("tourguide", "linearlayout x: " + imageX);
                        canvasView.setPosX((int) imageX);

                        return false;
                    }
                });

                final HorizontalScrollView sv = (HorizontalScrollView) longClickedView.getParent().getParent();

                // The scroll view reports x relative to its visible area, so scrollX is added to
                // get the content x. Example: touch at 120 with scrollX 300 gives posX 420.
                sv.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {

                        float imageX = event.getX() + sv.getScrollX();

                        canvasView.setPosX((int) imageX);

                        // ACTION_UP removes this listener, so dragging moves the marker only until
                        // the finger is lifted after the long press.
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            Log.d("tourguide", "touch up");
                            HorizontalScrollView sv_ = (HorizontalScrollView) v;
                            sv_.setOnTouchListener(null);
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            float imgX = event.getX() + sv.getScrollX();
                            canvasView.setPosX((int) imgX);
                            Log.d("tourguide", "bild coords  " + imgX);
                        }

                        // Returning true consumes the events, so the scroll view does not scroll
                        // while the marker is dragged.
                        return true;
                    }
                });

                // Returning false means the long click is not reported as consumed.
                return false;
            }

        });

        // A View holds a single OnTouchListener, so each setOnTouchListener call replaces the
        // previous one. This listener only logs, removes itself on the first ACTION_UP, and
        // returns false so normal scrolling goes on.
        HorizontalScrollView sv = (HorizontalScrollView) getView().findViewById(R.id.scrollview);

        sv.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                Log.d("tourguide", "scollview touch event");

                if(event.getAction() == MotionEvent.ACTION_UP){
                    Log.d("tourguide", "touch up event");
                    HorizontalScrollView sv_ = (HorizontalScrollView) v;
                    sv_.setOnTouchListener(null);
                }

                return false;
            }
        });

        getView().findViewById(R.id.hp_locateme).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                toggleLocation(v);
            }
        });

    }

    /**
     * Switches location display on or off. v must be an ImageView, because its icon is swapped on
     * each change.
     */
    public void toggleLocation(View v) {

        Log.v("tourguide", "Toggle Location View HeightProfile");

        if (showMyLocation) {

            showMyLocation = false;

            ((ImageView) v).setImageResource(R.drawable.locate_me_android_inaktiv);

            DravirexEngineGPSModule.getInstance(getSherlockActivity()).removeListener(this);
            canvasView.invalidate();

        } else if (!showMyLocation) {

            // With the second argument true, the permission check may ask the user; if it returns
            // false, nothing changes and the display stays off.
            if (!DravirexEngineCoreUtils.checkHasPermissionsGPS(getSherlockActivity(), true)) {
                return;
            }

            DravirexEngineGPSModule gpsm = DravirexEngineGPSModule.getInstance(getSherlockActivity());
            // With GPS off, the dialog offers the location settings screen and returns without
            // setting the flag, so the user has to tap again after enabling GPS.
            if (!gpsm.isGPSEnabled()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                builder.setMessage(R.string.no_gps_enabled).setCancelable(false)
                        .setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.gpssettings), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

                return;
            }

            showMyLocation = true;

            ((ImageView) v).setImageResource(R.drawable.locate_me_android_aktiv);

            // The last known location is drawn at once, before the listener is registered and live
            // fixes arrive.
            canvasView.onLocationChanged(gpsm.getLastKnownLocation());
            gpsm.addListener(getSherlockActivity(), this);
            canvasView.invalidate();
        }

    }

    /**
     * Resets the same three pieces of state as turning location off in toggleLocation, but without
     * invalidating the canvas, so any marker already drawn stays until the next redraw.
     */
    public void locationFailed() {

        Log.v("tourguide", "DravirexHeightProfile: locationFailed");

        showMyLocation = false;

        ((ImageView) getView().findViewById(R.id.hp_locateme)).setImageResource(R.drawable.locate_me_android_inaktiv);
        DravirexEngineGPSModule.getInstance(getSherlockActivity()).removeListener(this);

    }

}
