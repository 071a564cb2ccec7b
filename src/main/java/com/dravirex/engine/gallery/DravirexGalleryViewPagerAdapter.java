package com.dravirex.engine.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dravirex.engine.common.DravirexEngineCommon;

import de.torderen.tourguide.R;

import java.util.ArrayList;

/**
 * Pager adapter showing images from URLs or local paths, loaded with a disk cache and a fade-in.
 */
public class DravirexGalleryViewPagerAdapter extends PagerAdapter {

	ArrayList<String> imageURLs;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	public DravirexGalleryViewPagerAdapter(ArrayList<String> imageURLs) {
		// Initialize Images

		// Initializing ImageLoading:

		this.imageURLs = imageURLs;

		options = new DisplayImageOptions.Builder()
				// Always reset View while Loading.
				.resetViewBeforeLoading(true)
				// Only use disk cache
				.cacheOnDisc(true)
				// Sizes bitmap requires
				.bitmapConfig(Bitmap.Config.RGB_565)
				// Only Load for current size and don't refresh
						.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageOnLoading(
						DravirexEngineCommon.preLoadDrawableBig)
				// fades images in.
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
	}

	/**
	 * Set Image URLs which shall be displayed by this gallery.
	 * 
	 * @param urlsOfImages
	 *            that shall be displayed.
	 */
	public void setImages(ArrayList<String> urlsOfImages) {
		// Callers must call notifyDataSetChanged afterwards for the pager to pick up the new list.
		this.imageURLs = urlsOfImages;
	}

	/**
	 * Returns the Images which are represented by this view Adapter.
	 * 
	 * @return List with String objects that represent the Downloadlinks.
	 */
	public ArrayList<String> getImages() {

		return this.imageURLs;
	}

	@Override
	public int getCount() {

		// A null list counts as empty, so no pages are created.
		return imageURLs == null ? 0 : imageURLs.size();
	}

	@Override
	public Object instantiateItem(View collection, int position) {

		LayoutInflater inflater = (LayoutInflater) collection.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View itemView = inflater.inflate(R.layout.gallery_viewpager_item, null);

		((ViewPager) collection).addView(itemView, 0);

		String imageURL = imageURLs.get(position);

		// Anything not starting with http is treated as a local file path
		if(!imageURL.startsWith("http")){
			imageURL = "file://" + imageURL;
		}
		
		ImageView image = (ImageView) itemView
				.findViewById(R.id.imageView_gallery_pager);

		imageLoader.displayImage(imageURL, image, options);

		return itemView;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are identified by the view itself.
		return view == object;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

}
