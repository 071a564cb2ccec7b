/*
 * Builds the hotel start screen: a parallax list whose header is a hotel photo with a translucent
 * welcome box, followed by the four tiles supplied by DravirexEngineHotelMainMenuAdapter. Tapping
 * a tile opens the POI detail view, one of two topic lists, or the main application class, and
 * this relies on the adapter keeping its tiles in a fixed order. On a fresh start the screen also
 * seeds a preference default. It then launches the background update check if the last check was
 * at least an hour ago or the device is on Wi-Fi, passing itself as the startup listener.
 */
package com.dravirex.engine.hotel.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nirhart.parallaxscroll.views.ParallaxListView;
import com.dravirex.engine.DravirexEngineStartupListener;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineCheckForUpdateTask;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.maintopics.DravirexEngineMainTopicsActivity;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;

import de.torderen.tourguide.R;

public class DravirexEngineHotelMainMenu extends Activity implements DravirexEngineStartupListener {

    @Override
    protected void onResume() {
        super.onResume();

        // Reports the "/start" screen on every resume, so returning from a child screen is counted
        // again, not only the first creation.
        DravirexEngineGoogleAnalyticsManager.getInstance().trackView(this,"/start",null);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hotel_mainmenu_layout);

		ParallaxListView listView = (ParallaxListView) findViewById(R.id.hotel_list_view);
        listView.setBackgroundColor(DravirexEngineCommon.STANDARD_COLOR);

        LayoutInflater inflater = LayoutInflater.from(DravirexEngineHotelMainMenu.this);
        DravirexEngineHotelMainMenuAdapter adapter = new DravirexEngineHotelMainMenuAdapter(
                DravirexEngineHotelMainMenu.this, inflater);

        // Converts 10 dp and 5 dp to pixels and truncates them; on a screen with density 2.0,
        // padding is 20 px and smallPadding is 10 px.
        float pxpadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        int padding = (int)pxpadding;
        pxpadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        int smallPadding = (int)pxpadding;

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);


        TextView textViewTop = new TextView(this);
        textViewTop.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        textViewTop.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textViewTop.setTextColor(Color.WHITE);
        textViewTop.setGravity(Gravity.CENTER);
        textViewTop.setText(getString(R.string.welcome_in));
        // The smaller bottom padding keeps the welcome line close to the hotel name below it,
        // which supplies its own bottom padding.
        textViewTop.setPadding(padding,padding, padding,smallPadding);
        mainLayout.addView(textViewTop);

        TextView textView = new TextView(this);
        textView.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
        textView.setTextColor(DravirexEngineCommon.HOTELMAIN_HOTELNAME_COLOR);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.hotel_name));
        textView.setTypeface(null, Typeface.BOLD);
        textView.setPadding(padding,0, padding,padding);

        mainLayout.addView(textView);

		// These params take effect because mainLayout is added to the RelativeLayout header: the
		// box sits at the bottom of the photo, inset by padding on both sides.
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.leftMargin = padding;
        params.rightMargin = padding;
		mainLayout.setLayoutParams(params);
		mainLayout.setBackgroundResource(R.drawable.border_corner_all_sides);
		// The cast needs the border background to be a shape drawable; its fill is replaced with
		// light gray at 80% alpha so the photo shows through.
		GradientDrawable shape = (GradientDrawable) mainLayout.getBackground();
		shape.setColor(DravirexEngineCoreUtils.adjustColorAlpha(Color.LTGRAY, 0.8f));

        // shift the welcome box up by one and a half paddings
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
            // With 20 px padding this moves the box 30 px up from the bottom edge of the photo.
            mainLayout.setTranslationY((float) ((padding*1.5)*-1));
        }else{
            // Older platforms lack setTranslationY, so a zero-duration animation with fillAfter
            // keeps the box drawn at the shifted spot; this moves only the drawing, not the view's
            // layout bounds.
            TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float)((padding*1.5)*-1));
            animation.setFillAfter(true);
            animation.setDuration(0);
            mainLayout.startAnimation(animation);
        }



        RelativeLayout headerLayout = new RelativeLayout(this);
        ImageView headerImage = new ImageView(this);
        headerImage.setImageResource(R.drawable.welcome_hotel);

        headerImage.setScaleType(ScaleType.CENTER_CROP);
        headerImage.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        headerLayout.addView(headerImage);
        // keep the welcome box out of the parallax effect
        mainLayout.setTag("noparallax");
        // Added after the image so it is drawn on top of it.
        headerLayout.addView(mainLayout);

        // The header becomes list position 0, which is why the click handler subtracts one.
        listView.addParallaxedHeaderView(headerLayout);


        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Skips the header: the first tile arrives as 1, so after this, 0 to 3 match the
                // adapter's tile order, and a header tap gives -1, which matches no branch.
                position = position-1;
                Log.v("breakdevParallax","onItemClick:"+position);
                if(position == 0){
                    Intent intent=new Intent(DravirexEngineHotelMainMenu.this, DravirexEngineDetailFragmentManager.class);
                    // Sends the shared static currentPOI as a string extra, together with the POI
                    // detail type code.
                    intent.putExtra("id", DravirexEngineCommon.currentPOI+"");
                    intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.POI.getCode());
                    // CLEAR_TOP reuses an existing detail activity in the task and closes the
                    // activities above it, instead of stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                } else if(position == 1){
                    Intent nextScreen = new Intent(DravirexEngineHotelMainMenu.this,
                            DravirexEngineMainTopicsActivity.class);
                    // Positions 1 and 2 open the same topics activity and differ only in this
                    // "type" extra.
                    nextScreen.putExtra("type", "rooms_and_kitchen");
                    startActivity(nextScreen);

                } else if(position == 2){
                    Intent nextScreen = new Intent(DravirexEngineHotelMainMenu.this,
                            DravirexEngineMainTopicsActivity.class);
                    nextScreen.putExtra("type", "recreation");
                    startActivity(nextScreen);

                } else if(position == 3){
                    // Writes 2 into the shared static filterActive before launching the configured
                    // main application class; the value stays set for any later reader.
                    DravirexEngineCommon.filterActive = 2;
                    Intent intent = new Intent(DravirexEngineHotelMainMenu.this, DravirexEngineCommon.mainApplicationClassName);
                    startActivity(intent);
                }


            }

        });

        listView.setAdapter(adapter);



        // add a single default value for the aroundMeListView preference
        if (getSharedPreferences("dravirex", MODE_PRIVATE).getInt("aroundMeListView", -1) == -1) {
            // -1 marks the key as unset, so any stored value, including 0, is left alone; commit
            // writes synchronously.
            getSharedPreferences("dravirex", MODE_PRIVATE).edit().putInt("aroundMeListView", 10).commit();
        }




        // Runs only on a fresh creation: not after a state restore, and not when the launching
        // intent carries fromBack=true; a missing extras bundle counts as false.
        if(savedInstanceState == null && !(getIntent().getExtras() != null ? getIntent().getExtras().getBoolean("fromBack",false) : false)){
            // Times are in seconds; a missing last_update_check reads as 0, so the first launch
            // always checks.
            long now = System.currentTimeMillis()/1000;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            long lastUpdateCheck = prefs.getLong("last_update_check",0);

            Log.v("top21","lastUpdateCheck: "+lastUpdateCheck);

            ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            boolean isWifi = false;
            // Only an active Wi-Fi connection counts; with no active network, isWifi stays false.
            if((networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)){
                isWifi = true;
            }

            long diff = now - lastUpdateCheck;
            // Example: a last check at 10000 and now 12000 give diff 2000, so the check runs only
            // on Wi-Fi; at 13600 or later it runs on any network.
            if(diff >= 3600 || isWifi ){
                Log.v("top21","We need to check for updates: "+diff+" isWifi: "+isWifi);
                SharedPreferences.Editor editor = prefs.edit();
                // The timestamp is saved before the task starts, so a slow or failed check still
                // holds back the next one for an hour unless the device is on Wi-Fi.
                editor.putLong("last_update_check",now);
                editor.commit();

                // This activity is passed as the startup listener, so the task can call back into
                // importComplete.
                DravirexEngineCheckForUpdateTask task = new DravirexEngineCheckForUpdateTask(DravirexEngineHotelMainMenu.this,this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // From Honeycomb on, execute() runs tasks one after another, so the thread
                    // pool keeps the update check from queuing behind other AsyncTasks.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        }
    }


    /**
     * Startup listener callback; here it only logs, and the menu is left unchanged after an
     * import.
     */
    public void importComplete() {
        Log.v("top21","importComplete StartupListener");

    }

}
