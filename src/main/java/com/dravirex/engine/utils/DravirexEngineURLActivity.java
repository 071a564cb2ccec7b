/*
 * Handles an incoming link intent by reading its URI. It accepts only the scheme dravirex with the
 * host qr and a path whose first segment is tour or poi, then opens
 * DravirexEngineDetailFragmentManager with the second segment as the id. Any other link shows an
 * error dialog instead. The splash layout stays on screen while the detail activity is started
 * from a Runnable posted with a 1 ms delay through a Handler created on the main thread during
 * onCreate.
 */
package com.dravirex.engine.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;

import de.torderen.tourguide.R;

import java.util.List;

public class DravirexEngineURLActivity extends Activity {

	/**
	 * The dialog is not cancelable, so its OK button is the only way to close it. That button
	 * dismisses the dialog and then leaves the activity through onBackPressed.
	 */
	void displayError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.ELEMENT_ERROR)
		       .setCancelable(false)
		       .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		                dialog.dismiss();
		                DravirexEngineURLActivity.this.onBackPressed();
		           }
		       });
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		 Intent intent = getIntent();
         intent.getAction();
         final int typeSegment = 0;
         final int idSegment = 1;
         Uri data = intent.getData();
         String path = data.getPath();
         String host = data.getHost();
         String scheme = data.getScheme();
         Log.v("DravirexURLActivity", "Open Dravirex App with URL: " + path + "; Host: " + host + "; Scheme: " + scheme);
         
         // Only host "qr" with scheme "dravirex" is handled; every other link ends in the error
         // dialog.
         if(host.equals("qr") && scheme.equals("dravirex"))
         {
        	 // LOAD QR RESOURCE
        	 List<String> segments = data.getPathSegments();
        	 // The first path segment is the type and the second the id. A path with fewer than
        	 // two segments gets an empty type, which shows the error dialog below.
        	 final String typ = segments.size() > idSegment ? segments.get(typeSegment) : "";
        	 final String num = segments.size() > idSegment ? segments.get(idSegment) : "";
        	 
        	 Log.v("DravirexURLActivity", "typ=" + typ + "; num=" + num);
        	 
        	 if(!(typ.equals("tour") || typ.equals("poi")))
        	 {
        		 displayError();
        	 } else {
        			final Handler handler = new Handler();
        			Runnable runnable = new Runnable() {
        		           @Override
        		           public void run() {
        		        	Log.v("DravirexURLActivity", "typ=" + typ + "; num=" + num);
        		        	Intent detailIntent = new Intent(DravirexEngineURLActivity.this, DravirexEngineDetailFragmentManager.class);
        		    		detailIntent.putExtra("id", num);
        		    		// Only tour or poi can reach this Runnable because of the check before
        		    		// posting, so detail_type is always set, with the code of the matching
        		    		// enum value.
        		    		if(typ.equals("tour"))
        		    		{
        		    			detailIntent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.TOUR.getCode());
        		    		} else if(typ.equals("poi")) {
        		    			detailIntent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.POI.getCode());
        		    		}
        		    		// qr_code tells the detail screen it was opened from a link. With
        		    		// FLAG_ACTIVITY_CLEAR_TOP, if the detail activity already runs in this
        		    		// task, the activities above it are closed.
        		    		detailIntent.putExtra("qr_code", true);
        		    		detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		    		startActivity(detailIntent);
        		           }
        		    };
        		    handler.postDelayed(runnable, 1);
        			
             }
         } else {
        	 displayError();
         }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added leaves the options menu empty.
		return true;
	}
}
