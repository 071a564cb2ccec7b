/*
 * Shows the main topics of one POI and topic type, both read from the launching intent. FetchData
 * reads the matching rows off the main thread and hands them to DravirexEngineMainTopicsAdapter. A
 * progress dialog covers the hidden list until onLoaded runs. FetchData calls onLoaded when there
 * are no rows; otherwise the adapter calls it once its description pages have loaded. Cancelling
 * the dialog closes the activity.
 */
package com.dravirex.engine.maintopics;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import org.sqlite.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import de.torderen.tourguide.R;

import java.util.ArrayList;

public class DravirexEngineMainTopicsActivity extends SherlockActivity {
	
	/**
	 * The topic type; it picks the title label and filters the query. The "type" extra must be
	 * present, because equals is called on it.
	 */
	String type = null;
	/**
	 * The POI ID as a string, bound directly as a query argument.
	 */
	String id = null;
	ListView listView = null;
	ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.maintopics_view);
		
		
		listView = (ListView)findViewById(R.id.listView);
		// The list stays invisible until onLoaded, so rows that are still loading are never shown.
		listView.setVisibility(View.INVISIBLE);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.isloading)+"...");
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		progressDialog.show();
		
		// getExtras() must not be null; an intent without extras fails here.
		type = getIntent().getExtras().getString("type");
		if (getIntent().getExtras().getString("id")!=null) {
			id = getIntent().getExtras().getString("id");
		}
		
		// In hotel apps a missing id falls back to the current POI, e.g. currentPOI 12 gives id
		// "12".
		if (id==null) {
			if (DravirexEngineCommon.appType.equals("hotel")) {
				id = ""+DravirexEngineCommon.currentPOI;
			}
		}
		
		Log.v("breakdevHOTEL","onCreateDravirexEngineMainTopicsActivity: type="+type+"; id="+id);

		ActionBar ab = getSupportActionBar();
		String label = getResources().getString(R.string.app_name);
		// Any type other than these two keeps the app name as the title.
		if (type.equals("recreation")) {
			label = getString(R.string.recreation);
		} else if (type.equals("rooms_and_kitchen")) {
			label = getString(R.string.romms_and_kitchen);
		}
		ab.setTitle(label);
		
		ab.setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(DravirexEngineCommon.displayLogoActionbar);
		
		// The 0 argument is never read by doInBackground.
		new FetchData().execute(0);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == android.R.id.home) {
	    	onBackPressed();
	    	return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	private class FetchData extends AsyncTask<Integer, Integer, ArrayList<DravirexEngineMainTopicsElement>> {

		@Override
		protected ArrayList<DravirexEngineMainTopicsElement> doInBackground(Integer... params) {
			
			ArrayList<DravirexEngineMainTopicsElement> els = new ArrayList<DravirexEngineMainTopicsElement>();
			
			try {
				
				SQLiteDatabase db = DravirexEngineDatabaseConnector.getInstance().getDB();
				// The three placeholders are language, POI ID and topic type, in that order.
				// Ordering by ID keeps the topics in the same sequence on every load.
				String query = "SELECT STT.TITLE,STT.DESCRIPTION,STT.SECONDARY_TEXT_PREVIEW,ST.IMAGE_1_LARGE_URL,ST.IMAGE_2_LARGE_URL,ST.IMAGE_3_LARGE_URL FROM DRAVIREX_MAIN_TOPICS ST JOIN DRAVIREX_MAIN_TOPIC_TRANSLATIONS STT ON ST.ID = STT.ID WHERE STT.LANG= ? AND ST.POI_ID= ? AND ST.MAIN_TOPIC_TYPE= ? ORDER BY ST.ID ASC";
				String[] qArgs = new String[]{DravirexEngineCoreUtils.getSupportedLanguages(), id, type};
				Cursor cF = db.rawQuery(query, qArgs);
				while (cF.moveToNext()) {
					DravirexEngineMainTopicsElement el = new DravirexEngineMainTopicsElement();
					// trim is applied to the title and slogan, so a NULL in either column throws;
					// the catch below then turns the whole result into an empty list.
					el.setTitle(cF.getString(0).trim());
					el.setDescription(cF.getString(1));
					el.setSlogan(cF.getString(2).trim());
					el.addImage(cF.getString(3));
					el.addImage(cF.getString(4));
					el.addImage(cF.getString(5));
					els.add(el);
				}
				cF.close();
			
			} catch (Exception e) {
				e.printStackTrace();
				
				// Any failure drops the rows already read, so the screen gets all of the topics or
				// none.
				els.clear();
				
			}
			
			if (els.size()>0) {
				Log.v("breakdevHOTEL","onCreateDravirexEngineMainTopicsActivity: I found "+els.size()+" entries for this view to display "); 
			} else {
				Log.v("breakdevHOTEL","onCreateDravirexEngineMainTopicsActivity: No entries to display");
			}
			
			return els;
		}

		@Override
		protected void onPostExecute(ArrayList<DravirexEngineMainTopicsElement> els) {
			super.onPostExecute(els);
			
			// With no entries no adapter is set and no page reports ready, so onLoaded is called
			// here to close the progress dialog.
			if (els.size()>0) {
				
				// Setting the adapter does not reveal the list; the adapter does that through
				// onLoaded once its pages report ready.
				DravirexEngineMainTopicsAdapter adapter = new DravirexEngineMainTopicsAdapter(DravirexEngineMainTopicsActivity.this, LayoutInflater.from(DravirexEngineMainTopicsActivity.this));
				adapter.setData(els);
				
				listView.setAdapter(adapter);
				
			} else {
				onLoaded();
			}
			
		}
		
	}
	
	/**
	 * Dismisses the dialog and shows the list. The adapter can call this more than once; nulling
	 * the dialog means it is dismissed only the first time, and any exception is ignored.
	 */
	public void onLoaded() {
		Log.v("breakdevHOTEL","onLoaded webviews");
		try {
			if (progressDialog!=null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			listView.setVisibility(View.VISIBLE);
		} catch (Exception e) {};
	}
	
}
