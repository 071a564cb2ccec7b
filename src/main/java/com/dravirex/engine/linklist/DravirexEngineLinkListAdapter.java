/*
 * Binds link entries to recycled two-line rows, showing each entry's localized text and, when it
 * has one, its subtitle. A ViewHolder stored in each row's tag caches the two text views, so
 * recycled rows skip the view lookups.
 */
package com.dravirex.engine.linklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.torderen.tourguide.R;

import java.util.ArrayList;

public class DravirexEngineLinkListAdapter extends ArrayAdapter<DravirexEngineLinkListModel> {

	public DravirexEngineLinkListAdapter(Context context, int textViewResourceId, ArrayList<DravirexEngineLinkListModel> items) {
		super(context, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = null;
		TextView itemView = null;
		TextView subtitleView = null;
		
		// A new row is inflated only when the list has no view to recycle; the holder is attached
		// once here and read back on reuse.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			v = inflater.inflate(R.layout.simple_dravirex_list_item , parent, false);

			ViewHolder holder = new ViewHolder();
			holder.itemView= (TextView) v.findViewById(android.R.id.text1);
			holder.subtitleView= (TextView) v.findViewById(android.R.id.text2);
			v.setTag(holder);
			itemView = holder.itemView;
			subtitleView = holder.subtitleView; 
			
		} else {
			v = convertView;
			ViewHolder holder = (ViewHolder) v.getTag();
			itemView = holder.itemView;
			subtitleView = holder.subtitleView; 
			
		}
		
		DravirexEngineLinkListModel o = getItem(position);

		if (o != null) {
			String text = o.getText();
			itemView.setText(text);
			
			// Visibility is set on both branches because a recycled row may still be hidden, or
			// still showing, from the entry it held before.
			if (o.getSubtitle() != null) {
				subtitleView.setVisibility(View.VISIBLE);
				subtitleView.setText(o.getSubtitle());
			}
			else subtitleView.setVisibility(View.GONE);
			
		}
		return v;

	}

	private static class ViewHolder
	{
		private TextView itemView;
		private TextView subtitleView;
	}
}
