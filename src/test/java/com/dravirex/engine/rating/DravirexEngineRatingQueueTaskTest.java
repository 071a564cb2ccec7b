/*
 * Runs the rating queue task against the server set up by StandInApp.point. The queue is kept as a
 * comma-separated string of "type/id" votes in the "rating" shared preferences. The first run
 * sends two votes and expects them moved from ratingQueue to alreadyVoted. The second run sends a
 * vote the server already has and expects the queue emptied anyway. The count getter then reports
 * through its callback into the field count.
 */
package com.dravirex.engine.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dravirex.Screen;
import com.dravirex.engine.utils.DravirexEngineRatingCountGetter;
import com.dravirex.engine.utils.DravirexEngineRatingCountInterface;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineRatingQueueTaskTest {

	/**
	 * -1 means that no callback has come yet; success stores the count and failure stores -2, so
	 * the wait ends in either case and only a count of 1 passes.
	 */
	private int count = -1;

	/**
	 * The queued votes (as the detail screen queues "<type>/<id>") reach the server and leave the
	 * queue; a vote the server already has (405) leaves it too; the count getter reads the count.
	 */
	@Test
	public void queuedVotesAreSentAndCounted() throws Exception {
		StandInApp.point();
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences rating = app.getSharedPreferences("rating", Context.MODE_PRIVATE);
		// commit writes synchronously, so the queue is stored before the task reads it.
		rating.edit().putString("ratingQueue", "tours/103,pois/204").commit();
		// get blocks the test thread until the task's boolean result arrives and throws
		// TimeoutException after 30 seconds.
		assertTrue(new DravirexEngineRatingQueueTask(app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(30, TimeUnit.SECONDS));
		assertNull(rating.getString("ratingQueue", null));
		assertEquals("tours/103,pois/204", rating.getString("alreadyVoted", null));

		rating.edit().putString("ratingQueue", "tours/103").commit();
		// This run's result is not checked; only the emptied queue matters here.
		new DravirexEngineRatingQueueTask(app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(30, TimeUnit.SECONDS);
		assertNull(rating.getString("ratingQueue", null));

		new DravirexEngineRatingCountGetter(new DravirexEngineRatingCountInterface() {
			public void ratingCountFetchedFromRemote(int ratingCount) {
				count = ratingCount;
			}

			public void ratingCountFetchFailedFromRemote() {
				count = -2;
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "tours", "103");
		// The getter runs on the thread pool, so the test waits until a callback changes count.
		Screen.until(() -> count != -1);
		assertEquals(1, count);
	}
}
