/*
 * Item overlay that keeps one focused item by index and draws a focus marker over it. On a single
 * tap it collects every item whose marker lies under the touch and passes that whole list to the
 * listener. mFocusedItemIndex holds the focus, with Integer.MIN_VALUE meaning none;
 * getFocusedItem, draw and the setters read or write it. Only when the list handler returns false
 * does the tap fall through to the base overlay's single-item handling, which also moves the focus
 * if setFocusItemsOnTap(true) was called.
 */
package com.dravirex.engine.map.ovlerays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class DravirexEngineItemOverlayFocus<Item extends OverlayItem> extends
		ItemizedIconOverlay<Item> {
	public static final int DESCRIPTION_TITLE_EXTRA_LINE_HEIGHT = 2;
	public static final int DESCRIPTION_LINE_HEIGHT = 12;
	public static final int DESCRIPTION_BOX_PADDING = 7;
	public static final int DESCRIPTION_BOX_CORNERWIDTH = 3;
	protected static final int DESCRIPTION_MAXWIDTH = 200;
	/**
	 * Used as the focused background colour whenever the constructor receives the
	 * Integer.MIN_VALUE sentinel.
	 */
	protected static final int DEFAULTMARKER_BACKGROUNDCOLOR = Color.rgb(101,
			185, 74);

	/**
	 * Reused on every draw to receive the focused item's projected pixel position.
	 */
	private final Point mFocusedScreenCoords = new Point();
	private final Point mTouchScreenPoint = new Point();
	/**
	 * Reused by the hit test to hold each item's projected pixel position.
	 */
	private final Point mItemPoint = new Point();

	protected Drawable mMarkerFocusedBase;
	/**
	 * Index into mItemList, or Integer.MIN_VALUE for no focus. setFocusedItem(int) stores it
	 * unchecked, so an out-of-range index only fails later in getFocusedItem or draw.
	 */
	protected int mFocusedItemIndex;
	protected final int mMarkerFocusedBackgroundColor;

	protected final Paint mMarkerBackgroundPaint;
	protected final Paint mDescriptionPaint;
	protected final Paint mTitlePaint;
	protected DravirexEngineItemOverlayFocus.OnItemGestureListener<Item> mOnItemGestureListener;
	protected boolean mFocusItemsOnTap;
	/**
	 * Set to the same list object given to the superclass, so indexes used here and
	 * super.mItemList refer to the same items.
	 */
	protected final List<Item> mItemList;

	// ===========================================================
	// Constructors
	// ===========================================================

	public DravirexEngineItemOverlayFocus(final Context pContext,
			final List<Item> pList, final Drawable pDefaultMarker,
			final Drawable pFocusedBackground,
			final int pFocusedBackgroundColor,
			final DravirexEngineItemOverlayFocus.OnItemGestureListener<Item> pOnItemGestureListener,
			final ResourceProxy pResourceProxy) {
		super(pList, pDefaultMarker, pOnItemGestureListener, pResourceProxy);

		mOnItemGestureListener = pOnItemGestureListener;
		mItemList = pList;
		// Without a focused background, the proxy's default focused base is used, anchored at its
		// bottom centre so it sits on the item's point.
		if (pFocusedBackground == null) {
			mMarkerFocusedBase = boundToHotspot(
					this.mResourceProxy
							.getDrawable(ResourceProxy.bitmap.marker_default_focused_base),
					OverlayItem.HotspotPlace.BOTTOM_CENTER);
		} else {
			mMarkerFocusedBase = pFocusedBackground;
		}

		// Integer.MIN_VALUE stands for "no colour given"; the shorter constructors pass it, so
		// they get DEFAULTMARKER_BACKGROUNDCOLOR.
		mMarkerFocusedBackgroundColor = pFocusedBackgroundColor == Integer.MIN_VALUE
				? DEFAULTMARKER_BACKGROUNDCOLOR : pFocusedBackgroundColor;
		mMarkerBackgroundPaint = new Paint();

		mDescriptionPaint = new Paint();
		mDescriptionPaint.setAntiAlias(true);

		mTitlePaint = new Paint();
		mTitlePaint.setFakeBoldText(true);
		mTitlePaint.setAntiAlias(true);

		// No item is focused until a setter or a tap sets the index.
		mFocusedItemIndex = Integer.MIN_VALUE;
		
		// Opaque white for title and description text.
		mDescriptionPaint.setColor(Color.WHITE);
		mTitlePaint.setColor(Color.WHITE);
		
		
	}


	public DravirexEngineItemOverlayFocus(final Context pContext, final List<Item> aList,
			final DravirexEngineItemOverlayFocus.OnItemGestureListener<Item> pOnItemGestureListener) {
		this(pContext, aList, pOnItemGestureListener, 
				new DefaultResourceProxyImpl(pContext));
	}
	
	public DravirexEngineItemOverlayFocus(final Context pContext, final List<Item> aList,
			final DravirexEngineItemOverlayFocus.OnItemGestureListener<Item> pOnItemGestureListener, final ResourceProxy pResourceProxy) {
		// Passes the proxy's default marker, a null focused background and the colour sentinel, so
		// the main constructor picks the defaults for both.
		this(pContext, aList, pResourceProxy.getDrawable(ResourceProxy.bitmap.marker_default),
				null, Integer.MIN_VALUE,
				pOnItemGestureListener, pResourceProxy);
	}

	
	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public boolean onSingleTapConfirmed(MotionEvent pEvent, final MapView pMapView) {
		// With no listener the task returns false, so the tap goes to the base overlay. With a
		// listener the hit list, which may be empty, goes to onItemsSingleTapUp.
		final boolean result = activateSelectedItems(pEvent, pMapView,
				new ActiveItem() {

					@Override
					public boolean run(final ArrayList<Object> pList) {
						
						
						if (mOnItemGestureListener == null) {
							return false;
						} else {
							return onMultipleTapUpHelper(pList, pMapView);
						}
					}
				});
		if (result) {
			return true;
		} else {
			// The base ItemizedIconOverlay handles the tap itself, which reaches
			// onSingleTapUpHelper below for a hit item.
			return super.onSingleTapConfirmed(pEvent, pMapView);
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public Item getFocusedItem() {
		final int i = this.mFocusedItemIndex;
		// Returns null when nothing is focused; otherwise it is a plain list lookup that throws if
		// the stored index is out of range.
		return i == Integer.MIN_VALUE ? null : this.mItemList.get(i);
	}

	public void setFocusedItem(final int pIndex) {
		this.mFocusedItemIndex = pIndex;
	}

	public void unSetFocusedItem() {
		this.mFocusedItemIndex = Integer.MIN_VALUE;
	}

	public void setFocusedItem(final Item pItem) {
		// indexOf matches with equals and takes the first hit; an item not in the list throws
		// IllegalArgumentException before the focus changes.
		final int index = super.mItemList.indexOf(pItem);
		if (index < 0) {
			throw new IllegalArgumentException();
		}

		setFocusedItem(index);
	}

	/**
	 * Set whether or not to focus any items that are tapped. This can be useful
	 * if the Drawable assigned to each item is transparent, with varying alpha
	 * levels.
	 * 
	 * @param aFocusItemsOnTap
	 */
	public void setFocusItemsOnTap(final boolean aFocusItemsOnTap) {
		this.mFocusItemsOnTap = aFocusItemsOnTap;
	}

	@Override
	protected boolean onSingleTapUpHelper(final int pIndex, final Item pItem, final MapView pMapView) {
		// Focus follows the tap only when enabled; postInvalidate schedules a redraw so the focus
		// marker moves to the new item.
		if (mFocusItemsOnTap) {
			this.mFocusedItemIndex = pIndex;
			pMapView.postInvalidate();
		}

		// The listener's return value decides whether the tap counts as handled.
		return mOnItemGestureListener.onItemSingleTapUp(pIndex, pItem);
	}
	
	protected boolean onMultipleTapUpHelper(final ArrayList<Object> pList, final MapView pMapView) {
		return mOnItemGestureListener.onItemsSingleTapUp(pList);
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapview,
			final boolean shadow) {
		// The items are drawn by the superclass first, so the focus marker lands on top of them;
		// the shadow pass draws no focus marker.
		super.draw(canvas, mapview, shadow);

		if (shadow) {
			return;
		}

		final int bgIndex = mFocusedItemIndex;
		if (bgIndex == Integer.MIN_VALUE) {
			return;
		}

		final Item item = super.mItemList.get(bgIndex);

		// An item's own focused-state marker takes precedence over the overlay-wide
		// mMarkerFocusedBase.
		final Drawable markerFocusedBase = item.getMarker(
				OverlayItem.ITEM_STATE_FOCUSED_MASK);
		Drawable marker = markerFocusedBase == null ? mMarkerFocusedBase
				: markerFocusedBase;
		// The focus marker is drawn at the item's screen position.
		mapview.getProjection().toPixels(item.getPoint(), mFocusedScreenCoords);
		// Drawn without shadow and rotated with the map's current orientation.
		Overlay.drawAt(canvas, marker, mFocusedScreenCoords.x,
				mFocusedScreenCoords.y, false, mapview.getMapOrientation());

		
	}


	/**
	 * Receives the list of hit items; its return value becomes the result of
	 * activateSelectedItems.
	 */
	public interface ActiveItem {
		public boolean run(ArrayList<Object> pList);
	}

	/**
	 * Adds onItemsSingleTapUp so a single tap can report several overlapping items at once.
	 */
	public interface OnItemGestureListener<T> extends ItemizedIconOverlay.OnItemGestureListener<T> {
		public boolean onItemsSingleTapUp(final ArrayList<Object> pList);
		public boolean onItemLongPress(final int pIndex, final T pItem);
		public boolean onItemSingleTapUp(final int pIndex, final T pItem);
	}


	// ===========================================================
	// Methods
	// ===========================================================

	// Collects every item whose marker is hit by the touch point and hands them to the task
	private boolean activateSelectedItems(final MotionEvent event,
			final MapView mapView, final DravirexEngineItemOverlayFocus.ActiveItem task) {
		final Projection pj = mapView.getProjection();
		final int eventX = (int) event.getX();
		final int eventY = (int) event.getY();
		ArrayList<Object> list = new ArrayList<Object>();
		for (int i = 0; i < this.mItemList.size(); ++i) {
			final Item item = this.getItem(i);
			if (item == null) {
				continue;
			}
			
			// Items without a marker for state 0 are hit-tested against the overlay's default
			// marker.
			final Drawable marker = (item.getMarker(0) == null)
					? mDefaultMarker : item.getMarker(0);
			pj.toPixels(item.getPoint(), this.mItemPoint);
			
			// hitTest gets the touch position relative to the item's point: a touch at (105,210)
			// on an item projected to (100,200) tests the offset (5,10).
			if (hitTest(item, marker, eventX - this.mItemPoint.x, eventY
					- this.mItemPoint.y)) {
					list.add(this.mItemList.get(i));
			}
		}
		// The task runs even when no item was hit, so an empty list still reaches the listener.
		if(task.run(list)) {
			return true;
		} 
			return false;
	}
	
	}
