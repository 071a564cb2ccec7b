/*
 * Stand-in for the Appirater library's com.sbstrm.appirater.Appirater (asks users to rate the app).
 * Why: not served by any reachable registry. It counts launches in its own SharedPreferences and,
 * once LAUNCHES_UNTIL_PROMPT is reached, asks the user to rate the app: "Rate" opens the store page
 * and never asks again, "Later" starts the count anew, "No, thanks" never asks again.
 * Its strings are plain English literals because it is outside code with no resources of its own.
 */
package com.sbstrm.appirater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public class Appirater {

    private static final int LAUNCHES_UNTIL_PROMPT = 10;
    private static final String PREFS = "appirater";
    private static final String KEY_LAUNCHES = "launch_count";
    private static final String KEY_DONT_SHOW = "dont_show_again";

    public static void appLaunched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW, false)) return;
        int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
        prefs.edit().putInt(KEY_LAUNCHES, launches).commit();
        // Only the launch count decides here; the library also waits a set number of days after
        // the first launch.
        if (launches >= LAUNCHES_UNTIL_PROMPT) showRateDialog(context, prefs);
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        new AlertDialog.Builder(context)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy using " + appName + ", would you mind taking a moment to rate it? Thanks for your support!")
                .setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.w("Appirater", "no store app to open " + intent.getData());
                        }
                    }
                })
                .setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt(KEY_LAUNCHES, 0).commit();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
                    }
                })
                .show();
    }
}
