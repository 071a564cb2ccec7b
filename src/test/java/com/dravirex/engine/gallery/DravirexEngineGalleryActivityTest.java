/*
 * Opens the photo gallery by tapping the first image on tour 101's detail page, and pages through
 * its photos with synthetic swipes. A two-finger pinch zooms the current photo. While zoomed,
 * swipes pan it, and only a swipe made from the photo's edge reaches the pager. setUp leaves the
 * gallery and its pager in fields for both tests, and waits until the server's 1200-pixel-wide
 * photo is shown. The helpers build MotionEvents and send them to the pager, then run the main
 * looper so that scrolling settles.
 */
package com.dravirex.engine.gallery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dravirex.Screen;
import com.dravirex.TestContent;
import com.dravirex.UserSteps;

import de.torderen.tourguide.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * At xhdpi (2 px per dp) this is a 720 × 1280 px screen, so the touch coordinates below, up to x
 * 600 and y 1100, all fall inside it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DravirexEngineGalleryActivityTest {

	private Activity gallery;
	/**
	 * The pager is the target of every synthetic touch, and it exposes the image currently shown.
	 */
	private DravirexEngineGalleryViewPager pager;

	@Before
	public void setUp() throws Exception {
		TestContent.install();
		Activity detail = UserSteps.tourDetail("101");
		Screen.page(detail);
		Screen.find(detail.findViewById(android.R.id.content), ImageView.class).performClick();
		gallery = UserSteps.next(detail);
		pager = (DravirexEngineGalleryViewPager) gallery.findViewById(R.id.cached_image_gallery_viewpager);
		// the photos come from the server after the page is shown
		Screen.until(() -> pager.mCurrentView != null && pager.mCurrentView.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) pager.mCurrentView.getDrawable()).getBitmap().getWidth() == 1200);
	}

	@Test
	public void detailPhotoOpensTheGalleryWhichPagesThroughThePhotos() throws Exception {
		// The counter text shows the current photo out of two, so "1/2" is the first photo.
		assertTrue(counter(), counter().contains("1/2"));
		// A negative dx drags the finger leftwards, which moves to the next photo.
		swipe(-500);
		assertTrue(counter(), counter().contains("2/2"));
	}

	/** Zoomed, a swipe pans the photo to its edge; only from there the next swipe pages. A new bitmap starts unzoomed. */
	@Test
	public void zoomedPhotoPansToItsEdgeBeforeThePagerPages() throws Exception {
		// Kept before any swipe, so the checks after paging still look at the first photo's view.
		DravirexEngineTouchImageView image = pager.mCurrentView;
		pinch(image);
		// After the pinch the pager may not scroll, and the photo touches neither edge.
		assertFalse(image.pagerCanScroll());
		assertFalse(image.onLeftSide || image.onRightSide);
		swipe(-500);
		// The first swipe only pans: the counter stays at "1/2" and the photo reaches its right
		// edge.
		assertTrue(counter() + image.onRightSide, counter().contains("1/2") && image.onRightSide);
		swipe(-500);
		assertTrue(counter(), counter().contains("2/2"));

		// Setting a new bitmap resets the zoom, so the pager may scroll again.
		image.setImageBitmap(Bitmap.createBitmap(1200, 800, Bitmap.Config.RGB_565));
		assertTrue(image.pagerCanScroll());
	}

	private String counter() {
		// Collects every text in the window; callers check only whether the counter string is
		// among them.
		return Screen.texts(gallery.getWindow().getDecorView()).toString();
	}

	private void swipe(int dx) {
		long t = SystemClock.uptimeMillis();
		// A leftward drag starts at x 600 and a rightward one at x 100, so the finger stays on the
		// 720 px wide screen.
		int x = dx < 0 ? 600 : 100, y = 500;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			// Five moves every 20 ms. For dx -500 the finger goes 500, 400, 300, 200, 100, and is
			// lifted at 100 after 120 ms.
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
		// One simulated second lets the page scroll animation finish before the counter is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Two fingers spreading vertically over the photo. */
	private void pinch(ImageView image) {
		long t = SystemClock.uptimeMillis();
		// Pairs of y values for the two fingers. Their distance grows 500, 600, 700, 900, which
		// spreads them and so zooms in.
		int[][] steps = {{400, 900}, {350, 950}, {300, 1000}, {200, 1100}};
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		// The second finger gets id 1; the first keeps the default id 0.
		props[1].id = 1;
		for (int i = 0; i < steps.length; i++) {
			MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			// Both fingers stay at x 360, the middle of the 720 px screen, so only the vertical
			// spread changes.
			coords[0].x = coords[1].x = 360;
			coords[0].y = steps[i][0];
			coords[1].y = steps[i][1];
			if (i == 0) {
				// The gesture must open with ACTION_DOWN carrying only the first pointer, before
				// the second finger can be added.
				pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
			}
			// On the first step the second finger goes down as pointer index 1 (shifted into the
			// action). Later steps are moves of both fingers.
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		MotionEvent.PointerCoords[] end = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		end[0].x = end[1].x = 360;
		end[0].y = 200;
		end[1].y = 1100;
		// The second finger lifts at the final spread, then the first finger ends the gesture with
		// ACTION_UP.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, end, 0, 0, 1, 1, 0, 0, 0, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 1, props, end, 0, 0, 1, 1, 0, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
