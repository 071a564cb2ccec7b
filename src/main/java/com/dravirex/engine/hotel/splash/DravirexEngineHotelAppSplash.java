/*
 * Runs the startup work before the hotel main menu appears. afterOnCreate clears notification 1,
 * resets the sort order to NAME_ASC and drops the stored current list. It then starts SplashTimer,
 * or, when external storage is not mounted, shows a dialog whose button closes the screen.
 * SplashTimer calls initialize on a background thread, pauses about 400 ms, then opens
 * DravirexEngineHotelMainMenu and finishes this activity so Back does not return here. initialize
 * prepares preferences and the storage layout, extracting the bundled databases when absent and
 * creating the working folders.
 */
package com.dravirex.engine.hotel.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Environment;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.hotel.main.DravirexEngineHotelMainMenu;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import de.torderen.tourguide.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class DravirexEngineHotelAppSplash extends Activity {
    /**
     * Has to run on the UI thread, since it starts an AsyncTask and may show a dialog.
     */
    public void afterOnCreate() {

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);

        // reset the sort order and drop the current list on start
        getSharedPreferences("dravirex", MODE_PRIVATE).edit().putString("sort_key", "NAME_ASC").commit();
        // current_list is removed so that no list selection carries over into a new session.
        getSharedPreferences("dravirex", MODE_PRIVATE).edit().remove("current_list").commit();


        if (DravirexEngineCoreUtils.isSDCardMounted()) {
            (new SplashTimer()).execute();
        } else {
            Log.e("Splash Activity", "SD Card not Mounted: " + Environment.getExternalStorageState());
            // The app cannot continue without storage, so the dialog can't be dismissed except by
            // its button, which finishes the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.noSDCardAvailable))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // fires when pressing yes
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private class SplashTimer extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // initialize does its file and preference work here, off the UI thread.
            initialize();

            // wait an additional 0.4 seconds before moving on
            try {
                synchronized (this) {
                    // An interrupt ends the pause early and is ignored, so navigation still
                    // happens.
                    wait(400);
                }
            } catch (InterruptedException e) {
            }

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground; finishing removes the splash from the back
         * stack.
         */
        protected void onPostExecute(String result) {
            Intent intent = new Intent(DravirexEngineHotelAppSplash.this, DravirexEngineHotelMainMenu.class);
            startActivity(intent);
            finish();

        }
    }


    public void initialize() {
        // Clears every entry in the tab_change preferences, so they start empty on each launch.
        SharedPreferences tabSharedPrefs = getSharedPreferences("tab_change", MODE_PRIVATE);
        Editor tabHelperEditor = tabSharedPrefs.edit();
        tabHelperEditor.clear();
        tabHelperEditor.commit();

        // add a single default value for the sort_key preference
        SharedPreferences sortKeyPref = getSharedPreferences("dravirex", MODE_PRIVATE);
        // Writes NAME_ASC only when the key is missing or blank; a missing key reads as the empty
        // string.
        String sortKeyPrefValue = sortKeyPref.getString("sort_key", "");
        if (sortKeyPrefValue.trim().length() == 0) {
            getSharedPreferences("dravirex", MODE_PRIVATE).edit()
                    .putString("sort_key", "NAME_ASC").commit();
        }

        // Stores the device's language code on every start, so a changed system language is picked
        // up at the next launch.
        getSharedPreferences("dravirex", MODE_PRIVATE).edit()
                .putString("dravirex_current_languge",
                        Locale.getDefault().getLanguage()).commit();

        // set the current language for the OSM maps
        DravirexEngineCoreUtils.setOSMLanguage();


        // Storage is checked again here because its state can change between afterOnCreate and
        // this background run; when it is not mounted, nothing on disk is touched.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.v("Mount", "SD is mounted, create basic dirs");

            // check if basic skeleton dirs exist and if not create them
            File file_basic_dir = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR);
            if (file_basic_dir.exists() == false) {
                file_basic_dir.mkdirs();
            }

            // if the database doesn't exist unzip it from the assets and place it on the sd card
            Log.v("Splash SMG","------------------ "+DravirexEngineCommon.DRAVIREX_DB);
            File file_db = new File(DravirexEngineCommon.DRAVIREX_DB);


            // If extraction throws, the error is only printed and startup carries on.
            if (!file_db.exists()) {
                Log.v("Splash SMG","No uncompressed zip file exists - unzip database");
                try {
                    Log.v("Splash SMG","UNZIP");
                    DravirexEngineCoreUtils.decompressZipArchive(getAssets().open("dravirex_db/" + "dravirex.zip"), DravirexEngineCommon.DRAVIREX_BASIC_DIR);
                    Log.v("Splash SMG","UNZIP END");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.v("Splash SMG","No ZIP FILE");
            }

            // if none exists unzip the db from the assets and place them on the sd card
            if (!new File(DravirexEngineCommon.DRAVIREX_USER_DB).exists()) {
                try {
                    DravirexEngineCoreUtils.decompressZipArchive(getAssets().open("dravirex_db/" + "dravirex_user.zip"), DravirexEngineCommon.DRAVIREX_BASIC_DIR);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //Check if a .nomedia file is present
            File nomediaFile = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR, ".nomedia");

            System.out.println("nomedia File: " + nomediaFile.getAbsolutePath().toString());

            try {


                // A .nomedia file tells the Android media scanner to skip this folder; a directory
                // with that name is deleted first so a plain file can take its place.
                if (nomediaFile.isDirectory()) {
                    if (nomediaFile.exists()) {
                        nomediaFile.delete();
                    }
                }

                if (!nomediaFile.exists()) {

                    nomediaFile.createNewFile();
                }



                System.out.println(".nomedia File created...");
            } catch (IOException e) {
                e.printStackTrace();
            }

            // migration - remove old cache directories
            try {
                // Each old folder is deleted in its own try, so a failure on one doesn't skip the
                // rest; errors are ignored.
                FileUtils.deleteDirectory(new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR + File.separator + ".json"));
            } catch (Exception e) {
            }

            try {
                FileUtils.deleteDirectory(new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR + File.separator + ".db"));
            } catch (Exception e) {
            }

            try {
                FileUtils.deleteDirectory(new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR + File.separator + "image_cache"));
            } catch (Exception e) {
            }

            try {
                FileUtils.deleteDirectory(new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR + File.separator + "mapcache_de"));
            } catch (Exception e) {
            }

            try {
                FileUtils.deleteDirectory(new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR + File.separator + "mapcache_it"));
            } catch (Exception e) {
            }

           
            Log.v("debugJSON","Create JSON_LOCAL_PATH_FILE: "+DravirexEngineCommon.JSON_LOCAL_PATH);
            File file_JSON = new File(DravirexEngineCommon.JSON_LOCAL_PATH);
            if (file_JSON.exists() == false) {
                file_JSON.mkdirs();
            }


            // The tour and POI download folders are created when missing; mkdirs also creates any
            // missing parent folders.
            file_JSON = new File(DravirexEngineCommon.DRAVIREX_DOWNLOAD_TOURS);
            if (file_JSON.exists() == false) {
                file_JSON.mkdirs();
            }

            file_JSON = new File(DravirexEngineCommon.DRAVIREX_DOWNLOAD_POIS);
            if (file_JSON.exists() == false) {
                file_JSON.mkdirs();
            }



        } else {
            Log.e("top21","Failed to create basic directories: SD-Card not mounted");
            // if sd card is not mounted do nothing
        }
    }

}
