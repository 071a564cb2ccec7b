package com.dravirex.engine.rating;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Class description: This class provides a class to store rating actions
 * temporary on the client device. If the rating was not successfully submitted
 * to the server (e.g. by intermittent connectivity issues) the rating will be
 * stored on the client device until a later time when the connection is stable
 * again.
 * 
 */
public class DravirexEngineRatingQueueTask extends AsyncTask<Boolean, Boolean, Boolean> {

	private Context context;
	
	public DravirexEngineRatingQueueTask(Context c){
		context = c;
	}
	
	@Override
	protected Boolean doInBackground(Boolean... params) {

		// check connection
		if (!DravirexEngineCoreUtils.checkNetworkState(context)) {
			Log.v("votingQueue", "VotingQueue: can't vote: no internet");
			return false;
		}

		// get queued voting Data
		SharedPreferences pref = context.getSharedPreferences("rating",Context.MODE_PRIVATE);
		// The queue is a comma-separated list of attraction IDs; an absent key yields an empty
		// string, which splits to a single empty entry that the length check below skips.
		String votingQueueRaw = pref.getString("ratingQueue", new String());
		String[] votingQueue = votingQueueRaw.split(",");

		// items whose voting failed
		String failedVoting = null;

		// credentials
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);

		// connection factory
		DefaultHttpClient mHttpclient = new DefaultHttpClient();
		mHttpclient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);

		// go through all items in queue
		for (int a = 0; a < votingQueue.length; a++) {

			// get single attractionID
			String attractionID = votingQueue[a];

			// empty attractionID are not possible
			if (attractionID.length() > 0) {
				// perform voting request
				String url = DravirexEngineCommon.DRAVIREX_SERVER + "/api/v4/" + attractionID	+ "/votes.json";
				String anid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				Log.v("votingQueue", "votingQueue: perform Voting to " + url
						+ " with deviceID=" + anid);

				HttpPost votingMethod = new HttpPost(url);

				// add id and date to parameters
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// The queue stores only attraction IDs, so every replayed vote is sent with this
				// fixed value of 5.
				int rating = 5;
				nameValuePairs.add(new BasicNameValuePair("vote", "" + rating));
				nameValuePairs.add(new BasicNameValuePair("voted_at", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
				nameValuePairs.add(new BasicNameValuePair("device_id", anid));
			
				try {
					votingMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			

				// get Response
				HttpResponse response = null;
				try {
					
					response = mHttpclient.execute(votingMethod);
					response.getEntity().consumeContent();
					Log.v("votingQueue", "VotingQueue: GOT StatusCode for Vote: "+ response.getStatusLine());
					
					// if request status code is 200, then all is fine
					if (response.getStatusLine().getStatusCode() == 200) {
						Log.v("votingQueue", "VotingQueue: voted successfully");
					}
					// if request status code is not 200, check if its 405
					// (already in database, which is also OK)
					else if (response.getStatusLine().getStatusCode() == 405) {
						Log.v("votingQueue", "VotingQueue: user already voted for this item");
					} 
					else {
						// Any other status goes through the same catch path as a network error,
						// keeping the item for a later run.
						throw new Exception("Voting failed: invalid response StatusCode");
					}

					Log.v("votingQueue","VotingQueue: Set as Voted and remove from queue");
					
					// voting successfully --> add attraction to already voted
					// store
					String alreadyVotedRAW = pref.getString("alreadyVoted", new String());
					// The key is removed and rewritten with separate commits, so a crash in
					// between loses the whole already-voted list.
					pref.edit().remove("alreadyVoted").commit();

					if (alreadyVotedRAW.equals("")){
						alreadyVotedRAW = attractionID;
					}
					else{
						alreadyVotedRAW = alreadyVotedRAW+"," + attractionID;
					}
					pref.edit().putString("alreadyVoted", alreadyVotedRAW).commit();

					// remove attraction from queue
					pref.edit().remove("ratingQueue").commit();

				}

				// request or status code failed --> keep the item in the queue
				catch (Exception e) {
					e.printStackTrace();
					Log.v("votingQueue", "VotingQueue: voting failed");
					
					if (failedVoting == null) {
						failedVoting = attractionID;
					} else {
						failedVoting = failedVoting + "," + attractionID;

					}
					
				}
			}
		}
			
		// When every item succeeded, failedVoting stays null and the queue remains removed;
		// otherwise the queue is replaced by just the failed IDs, comma-joined.
		if (failedVoting != null) {
			pref.edit().remove("ratingQueue").commit();
			pref.edit().putString("ratingQueue", failedVoting).commit();
		}

		// True means the queue was processed, not that every vote succeeded; false only when there
		// was no network.
		return true;
	}

}
