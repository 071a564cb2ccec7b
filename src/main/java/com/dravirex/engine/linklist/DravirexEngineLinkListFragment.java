/*
 * Fragment form of the link list: entries come from the fragment arguments instead of an intent,
 * and subclasses can append entries before display. onCreate builds the sorted list and the
 * adapter. onViewCreated runs later, so the adapter is already built when it attaches it to the
 * inflated list and installs the click handler. Items and adapter share one list, so click
 * positions match the displayed rows.
 */
package com.dravirex.engine.linklist;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesActivity;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesModel;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;

import de.torderen.tourguide.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DravirexEngineLinkListFragment extends SherlockFragment {

	ArrayList<DravirexEngineLinkListModel> items = new ArrayList<DravirexEngineLinkListModel>();

	ListView listView;
	
	DravirexEngineLinkListAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.linklist, container,false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    // Unlike the activity, the tracked view carries the simple name of the runtime class, so
	    // subclasses report under their own names.
	    DravirexEngineGoogleAnalyticsManager.getInstance().trackView(getActivity(), "/link_list", DravirexEngineLinkListFragment.this.getClass().getSimpleName());

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) getView().findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				DravirexEngineLinkListModel data = items.get(position);
				String tag = data.getTag();
				
				if(tag != null) {
					DravirexEngineLaunchTilesActivity.clickOnTag(new DravirexEngineLaunchTilesModel("o",data.getText() , R.color.launchTiles_color1, tag), getSherlockActivity());
				}else{
					
					String url = data.getUrl();
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				
				}

			}
		});
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		try {

			// The arguments must hold a serializable ArrayList under "items". If it is missing or
			// any text is null, the error is printed and only entries from addItems appear.
			ArrayList<DravirexEngineLinkListModel> modelItems = (ArrayList<DravirexEngineLinkListModel>) getArguments().getSerializable("items");
			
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
		
		// Runs after sorting, so entries a subclass adds keep the order it adds them in instead of
		// being sorted by text.
		addItems(items);
		adapter = new DravirexEngineLinkListAdapter(getSherlockActivity(), android.R.id.text1, items);
	}
	
	// Hook for subclasses to add further entries before the adapter is built.
	protected void addItems(ArrayList<DravirexEngineLinkListModel> items) {
		
	}
}
