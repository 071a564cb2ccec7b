/*
 * Full-screen pager over the list of image URLs passed in the launching intent under the images
 * key. Each page inflates a gallery item and loads its image through the shared image loader with
 * a placeholder and caching. A centered action bar label such as 3/5 follows page changes. The
 * adapter tells DravirexEngineGalleryViewPager which page is primary, so the pager can decide
 * whether a swipe goes to it or to the zoomable image; the home button acts like back.
 */
package com.dravirex.engine.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import de.torderen.tourguide.R;

import java.util.ArrayList;

public class DravirexEngineGalleryActivity extends SherlockActivity {

	private DravirexEngineGalleryViewPager mViewPager;
	private TextView labelForPagingProgress;

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		// The action bar home/up item acts as back; other items go to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_gallery);
		super.onCreate(savedInstanceState);

		final ActionBar bar = getSupportActionBar();

		bar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
				| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);

		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayUseLogoEnabled(true);
		bar.setHomeButtonEnabled(true);

		// Placed as the action bar's custom view, which the DISPLAY_SHOW_CUSTOM option above makes
		// visible.
		labelForPagingProgress = new TextView(this);
		labelForPagingProgress.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		labelForPagingProgress.setGravity(Gravity.CENTER);
		labelForPagingProgress.setVisibility(View.VISIBLE);

		bar.setCustomView(labelForPagingProgress);

		Intent intent = getIntent();
		// Each string is handed unchanged to the image loader, so it must be a URI the loader
		// accepts.
		ArrayList<String> imageURLsInInternalStorage = intent
				.getStringArrayListExtra("images");
		final CachedImageGalleryAdapter galleryAdapter = new CachedImageGalleryAdapter(
				imageURLsInInternalStorage);
		
		mViewPager = (DravirexEngineGalleryViewPager) findViewById(R.id.cached_image_gallery_viewpager);
		// Keeps up to three pages on each side of the current one alive, so nearby images stay
		// loaded when swiping back and forth.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setAdapter(galleryAdapter);
		// Starts at 1/N because the pager opens on page 0; with 5 images it reads 1/5.
		labelForPagingProgress.setText("1/"+galleryAdapter.getCount());
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// position is zero-based, so the third of five pages (position 2) shows 3/5.
				labelForPagingProgress.setText(position+1+"/"+galleryAdapter.getCount());
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Holds one page's image view and URL; the image view is tagged with the URL it shows.
	 */
	private class CachedImageGalleryActivityViewHolder {
		public DravirexEngineTouchImageView image;
		public String imageURL;

		/**
		 * Applied to each load: the view is cleared first and a big placeholder shows while
		 * loading. Images use disk and memory caching, RGB_565 bitmaps at 2 bytes per pixel, and
		 * integer down-sampling; the fade lasts 300 ms.
		 */
		private DisplayImageOptions options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true) // need for resue views
				.showImageOnLoading(R.drawable.placeholder_big)
				.cacheOnDisc(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				// fade in only for images loaded from the network
				.displayer(
						new FadeInBitmapDisplayer(300, true, false, false))
				.build();

		public void setItemIDs(View convertView) {
			this.image = (DravirexEngineTouchImageView) convertView
					.findViewById(R.id.simple_image_gallery_item_image);
		}

		public void setViewHolderInformation(String imageURL) {
			this.imageURL = imageURL;
			this.image.setTag(this.imageURL);
		}

		public int getItemID() {
			return R.layout.image_gallery_item;
		}

		public void addImageToDisplayQueue(ImageLoader loader) {
			loader.displayImage(imageURL, image, options);
			
		}

		public void setParentRow(int parentPosition) {
		}
	}

	/**
	 * Builds a fresh page view per position from the intent's URL list and keeps no state across
	 * restarts.
	 */
	private class CachedImageGalleryAdapter extends PagerAdapter {

		private ArrayList<String> imagesOfThisGallery = null;

		public CachedImageGalleryAdapter(ArrayList<String> images) {
			super();
			imagesOfThisGallery = images;
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			// Records the primary page on the pager's mCurrentView, which the pager's touch
			// handling checks. The cast requires the object from instantiateItem to be a
			// DravirexEngineTouchImageView.
			super.setPrimaryItem(container, position, object);
			((DravirexEngineGalleryViewPager) container).mCurrentView = (DravirexEngineTouchImageView) object;
		}
		
		@Override
		public Object instantiateItem(View collection, int position) {

			LayoutInflater inflater = (LayoutInflater) collection.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			String image_key_in_MemoryCache = imagesOfThisGallery.get(position);

			// Inflated with no parent and added to the pager below.
			View itemView = inflater
					.inflate(R.layout.image_gallery_item, null);

			CachedImageGalleryActivityViewHolder viewHolder = new CachedImageGalleryActivityViewHolder();
			viewHolder.setItemIDs(itemView);
			
			itemView.setTag(viewHolder);

			viewHolder.setViewHolderInformation(image_key_in_MemoryCache);

			// Starts an asynchronous load; the placeholder stays until the bitmap arrives.
			viewHolder.addImageToDisplayQueue(ImageLoader.getInstance());
			
			((ViewPager) collection).addView(itemView, 0);
			return itemView;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void destroyItem(View collection, int position, Object object) {
			((ViewPager) collection).removeView((View) object);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return imagesOfThisGallery.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so equality matches a view
			// to its object.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Null means no adapter state is saved, and restoreState likewise ignores its input.
			return null;
		}

	}
}
