/*
 * Shows the link entries passed in the launching intent, sorted by their localized text, under a
 * title also taken from the intent. The activity owns the items list behind the adapter, so a
 * click position indexes the same entry shown on screen. A click either hands a tagged entry to
 * the launch-tiles tag handler or opens the entry's URL with a view intent.
 */
package com.dravirex.engine.linklist;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesActivity;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesModel;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;

import de.torderen.tourguide.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DravirexEngineLinkListActivity extends SherlockActivity {

	ArrayList<DravirexEngineLinkListModel> items = new ArrayList<DravirexEngineLinkListModel>();

	ListView listView;
	
      @Override
      public boolean onOptionsItemSelected(MenuItem item) {
          int itemId = item.getItemId();
          if (itemId == android.R.id.home) { // This ID represents the Home or Up button.
              onBackPressed();
              return true;
          } else {
              return super.onOptionsItemSelected(item);
          }
      }
      
  	@Override
  	protected void onResume() {
  		super.onResume();
  	    // Every return to the screen, not just its first creation, reports a view of "/link_list"
  	    // to analytics.
  	    DravirexEngineGoogleAnalyticsManager.getInstance().trackView(this, "/link_list", null);
  	}
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.linklist);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(DravirexEngineCommon.displayLogoActionbar);
		
		try {

			// The extras must carry a serializable ArrayList under "items". If it is absent or any
			// entry's text is null, the exception is printed and the list stays empty, because
			// items are only copied after sorting succeeds.
			@SuppressWarnings("unchecked")
			ArrayList<DravirexEngineLinkListModel> modelItems = (ArrayList<DravirexEngineLinkListModel>) getIntent().getExtras().getSerializable("items");

			// Sorting uses String.compareTo on the text for the current language, so it is
			// case-sensitive: "Zoo" sorts before "art".
			Collections.sort(modelItems, new Comparator<DravirexEngineLinkListModel>() {
				@Override
				public int compare(DravirexEngineLinkListModel first, DravirexEngineLinkListModel second) {
					return first.getText().compareTo(second.getText());
				}
			});

			items.addAll(modelItems);

		} catch (Exception e) {
			e.printStackTrace();
		}
		String title = getIntent().getExtras().getString("title");
		getSupportActionBar().setTitle(title);
		
		listView = (ListView) findViewById(R.id.list);

		DravirexEngineLinkListAdapter adapter = new DravirexEngineLinkListAdapter(this, android.R.id.text1, items);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				DravirexEngineLinkListModel data = items.get(position);
				String tag = data.getTag();

				// Tagged entries go to in-app navigation and their URL is not used; only untagged
				// entries open a URL.
				if(tag != null) {
					DravirexEngineLaunchTilesActivity.clickOnTag(new DravirexEngineLaunchTilesModel("o",data.getText() , R.color.launchTiles_color1, tag), DravirexEngineLinkListActivity.this);
				}else{

					String url = data.getUrl();
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);

				}
			}
		});
	}
}
