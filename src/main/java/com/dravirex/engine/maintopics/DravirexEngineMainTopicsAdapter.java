package com.dravirex.engine.maintopics;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.gallery.DravirexGalleryViewPager;
import com.dravirex.engine.gallery.DravirexGalleryViewPagerAdapter;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.viewpagerindicator.CirclePageIndicator;

import de.torderen.tourguide.R;

import java.util.ArrayList;

public class DravirexEngineMainTopicsAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	
	private ArrayList<DravirexEngineMainTopicsElement> data = null;
	
	int webViewsLoaded = 0;
	
	/**
	 * While false, getItemViewType turns every non-description row into a placeholder.
	 */
	private boolean onLoaded = false;
	
	public DravirexEngineMainTopicsAdapter(Context context, LayoutInflater inflater) {
		super();
		this.context = context;
		this.inflater = inflater;
	}

	private class MainTopicsViewHolder {

		TextView title = null;
		TextView subTitle = null;
		
		DravirexGalleryViewPager imageViewPager = null;
		CirclePageIndicator cpi = null;
		
		WebView contentWV = null;
		
	}
	
	/**
	 * Does not call notifyDataSetChanged; the data must be set before the adapter is attached to
	 * the list.
	 */
	public void setData(ArrayList<DravirexEngineMainTopicsElement> data) {
		this.data = data;
	}
	
	@Override
	public int getCount() {
		if (data==null) {
			Log.v("breakdevHOTEL","mainTopicsAdapter getCount: "+0);
			return 0;
		}
		// Three rows per element, e.g. 4 elements give 12 rows.
		int count = data.size()*3;
		Log.v("breakdevHOTEL","mainTopicsAdapter getCount: "+count);
		return count;
	}

	@Override
	public DravirexEngineMainTopicsElement getItem(int position) {
		// Maps a row to its element, e.g. positions 6, 7 and 8 all map to element 2.
		int index = (position)/3;
		if (data!=null) {
			if (data.size()>index) {
				if (data.get(index)!=null) {
					return data.get(index);
				}
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Types 0 to 2 are the three row kinds and 3 is the placeholder; ListView needs this count
		// to keep a separate recycle pool for each.
		return 4;
	}
	
	@Override
	public int getItemViewType(int position) {
		
		// The same as position % 3, e.g. position 7: 8 - 6 - 1 = 1, a gallery row.
		int type = (position+1)-((position/3)*3)-1;
		// Before loading, position 7 therefore reports type 3, and position 8 keeps type 2.
		if (!onLoaded && type!=2) type = 3;
		return type;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int type = getItemViewType(position);
		
		DravirexEngineMainTopicsElement el = getItem(position);
		Log.v("breakdevHOTEL","mainTopicsAdapter getView Type "+type);
		
		// Placeholders are built fresh each time and ignore convertView, since they hold no
		// content.
		if (type==3) {
			return new View(context);
		} else if (type==0) {
			MainTopicsViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.maintopics_title,null);
				holder = new MainTopicsViewHolder();
				holder.title = (TextView)convertView.findViewById(R.id.titleTV);
				holder.subTitle = (TextView)convertView.findViewById(R.id.subtitleTV);
				holder.title.setTypeface(DravirexEngineTypefaces.get(context, DravirexEngineCommon.SANS_OT_BOLD));
				holder.subTitle.setTypeface(DravirexEngineTypefaces.get(context, DravirexEngineCommon.SANS_OT));
				convertView.findViewById(R.id.linLay).setBackgroundColor(Color.LTGRAY);
				convertView.setTag(holder);
			} else {
				holder = (MainTopicsViewHolder)convertView.getTag();
			}
			if (el!=null) {
				if (holder!=null) {
					holder.title.setText(el.getTitle());
					holder.subTitle.setText(el.getSlogan());
				}
			}
		} else if (type==1) {
			MainTopicsViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.maintopics_image_vp,null);
				holder = new MainTopicsViewHolder();
				holder.imageViewPager = (DravirexGalleryViewPager)convertView.findViewById(R.id.gallery);
				holder.cpi = (CirclePageIndicator)convertView.findViewById(R.id.galleryPI);
				convertView.setTag(holder);
			} else {
				holder = (MainTopicsViewHolder)convertView.getTag();
			}
			if (el!=null) {
				if (holder!=null) {
					// A recycled pager keeps its adapter if it already shows this element's
					// images. Otherwise its images are swapped in, and the adapter and indicator
					// are reattached so the gallery restarts at page 0.
					DravirexGalleryViewPagerAdapter adapterG = (DravirexGalleryViewPagerAdapter)holder.imageViewPager.getAdapter();
					if (adapterG==null) {
						adapterG = new DravirexGalleryViewPagerAdapter(el.getImages());
						holder.imageViewPager.setAdapter(adapterG);
						holder.cpi.setViewPager(holder.imageViewPager);
						holder.cpi.setCurrentItem(0);
					} else if (!adapterG.getImages().equals(el.getImages())) {
						adapterG.setImages(el.getImages());
						holder.imageViewPager.setAdapter(adapterG);
						holder.cpi.setViewPager(holder.imageViewPager);
						holder.cpi.setCurrentItem(0);
					}
				}
			}
		} else if (type==2) {
			MainTopicsViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.maintopics_description,null);
				holder = new MainTopicsViewHolder();
				holder.contentWV = (WebView)convertView.findViewById(R.id.descriptionWV);
				holder.contentWV.getSettings().setJavaScriptEnabled(true);
				holder.contentWV.setWebViewClient(new MainWebViewClient());
				convertView.setTag(holder);
			} else {
				holder = (MainTopicsViewHolder)convertView.getTag();
			}
			if (el!=null) {
				if (holder!=null) {
					// A WebView that already shows this element's content is left alone, so
					// scrolling does not reload pages; a recycled one gets the new element's.
					if (holder.contentWV.getContentHeight()<=0 || holder.contentWV.getTag()!=el) {
						holder.contentWV.setTag(el);
						StringBuilder sb = new StringBuilder();
						sb.append("<!DOCTYPE html><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><meta content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=0\" name=\"viewport\"><link href='./css/iphone.css' media='screen, projection' rel='stylesheet' type='text/css'><link href='./css/chambers.css' media='screen, projection' rel='stylesheet' type='text/css'><style type='text/css'>p{margin-bottom:7px;}body{margin-top:10px;margin-bottom:5px;width:95%;margin-left:5px;margin-right:5px}</style></head><body><script type=\"text/javascript\">window.onload = function() {window.location.href = \"ready://\" + document.body.scrollHeight;}</script>");
						sb.append(el.getDescription());
						sb.append("</body></html>");
						// The base URL lets the relative ./css links resolve to files under the
						// app's dravirex_templates assets.
						holder.contentWV.loadDataWithBaseURL("file:///android_asset/dravirex_templates/", sb.toString(), "text/html", "UTF-8", null);
					}
				}
			}
		} else {
			return null;
		}
		
		return convertView;
	}
	
	// Counts loaded description pages via the "ready://" redirect and reveals the list once all are done
	private class MainWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v("breakdevHOTEL", "overrideURL="+url);
		    if (url.contains("ready://")) {
		    	webViewsLoaded++;
		    	if (data!=null) {
		    		// >= rather than == because the counter can pass the element count when pages
		    		// reload, and each pass past it posts the reveal again.
		    		if (webViewsLoaded>=data.size()) {
		    			// The Handler is bound to the looper of the thread delivering this
		    			// callback, so the reveal runs there 100 ms later.
		    			new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								// Once the flag is set, getItemViewType reports the real types,
								// and notifyDataSetChanged makes the list rebuild the title and
								// gallery rows.
								onLoaded = true;
				    			notifyDataSetChanged();
				    			((DravirexEngineMainTopicsActivity)context).onLoaded();
								
							}
						}, 100);
		    		}
		    	}
		    } else {
		       // Any other URL gets WebViewClient's default handling.
		       return super.shouldOverrideUrlLoading(view, url);
		    }
		    return true;
		}
	}
	
}
