package com.dravirex.engine.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.dravirex.engine.common.DravirexEngineCommon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Fetches the vote count for one rated item in the background and reports it on the UI thread
 * through the callback interface.
 */
public class DravirexEngineRatingCountGetter extends
		AsyncTask<String, Void, Integer> {
	
	private final DravirexEngineRatingCountInterface countInterface; 

	/**
	 * The callback may be null; the result is then dropped.
	 */
	public DravirexEngineRatingCountGetter(DravirexEngineRatingCountInterface countInterface){
		this.countInterface = countInterface;
	}
	
	
	@Override
	protected Integer doInBackground(String... params) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try{
			String path = "/api/v4/" + params[0] + "/" + params[1] + "/votes.json";
			String server = DravirexEngineCommon.DRAVIREX_SERVER + path;
			Log.v("breakdev", "RATING API CALL: " + server);
			URI url = new URI(server);
		    HttpGet httpGet = new HttpGet(url);
		    StringBuilder builder = new StringBuilder();
		    // The basic-auth credentials are offered only to the server's host; a port of -1 (none
		    // in the URL) stands for any port on that host.
		    UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);
			httpClient.getCredentialsProvider().setCredentials(new AuthScope(url.getHost(), url.getPort()), credentials);
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			int timeoutConnection = DravirexEngineCommon.CONNECTION_TIMEOUT;
			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = DravirexEngineCommon.CONNECTION_TIMEOUT;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpResponse response = httpClient.execute(httpGet);
		    int statusCode = response.getStatusLine().getStatusCode();
		    final String responseString;
		    // Only status 200 is parsed; any other status falls through to a null result.
		    if (statusCode == 200){
		    	HttpEntity entity = response.getEntity();
		        InputStream inputS = entity.getContent();
		        
		        BufferedReader reader = new BufferedReader(new InputStreamReader(inputS));
		        
		        String line;
		        while((line = reader.readLine()) != null){
		        	builder.append(line);
		        }
		        
		        //convert response to string
		        responseString = builder.toString();
		        
		        Log.v("breakdev", "Response from RATING API: " + responseString);
		        
		        //init json from status string
		        JSONObject json = new JSONObject(responseString);
		        
		        //get votes out of json
		        JSONObject votes = json.getJSONObject("votes");
		        
		        // Needs a "votes" object holding an integer "vote_count"; a missing key throws and
		        // ends in a null result.
		        int count = votes.getInt("vote_count");
		       
		        Log.v("breakdev", "Current Vote Count: " + count);
		        
		        return count;
		    }
		    else{
		    	Log.v("breakdev", "Failed to retrieve Ratings from api, got invalid status code: " + statusCode);
		    }
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the connection and with it the response stream.
			httpClient.getConnectionManager().shutdown();
		}
	    
    	return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
		
		super.onPostExecute(result);
		
		// A null result means the fetch failed; a count of zero still counts as success.
		if(this.countInterface != null){
			if(result != null){
				this.countInterface.ratingCountFetchedFromRemote(result);
			}
			else{
				this.countInterface.ratingCountFetchFailedFromRemote();
			}
		}
	}
	
	

}
