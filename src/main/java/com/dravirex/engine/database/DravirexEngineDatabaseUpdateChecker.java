package com.dravirex.engine.database;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesActivity;
import com.dravirex.engine.utils.Log;

import de.torderen.xml.pullparser.T21XmlParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Asks the server whether a newer database than the given timestamp is available.
 *
 */
public class DravirexEngineDatabaseUpdateChecker {

	/**
	 * Returns true only if the server answers 200 with JSON whose are_there_updates is true. A
	 * connection failure, another status, an unparsable body or a missing key all count as no
	 * update.
	 */
	public boolean isDatabaseUpdateAvailable(long letDBTimeStampCheck) throws Exception {
		String lastUpdate =   String.valueOf(letDBTimeStampCheck);
		Log.v("appdev", "DravirexEngineDatabaseUpdateChecker: Check if online DB is newer than " + lastUpdate);
		if (lastUpdate != null) {
			new T21XmlParser();

			// Setup credentials for the server in order to get the data we need.
			Credentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);

			// Create client for our credentials
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// The credentials are offered to any host and port.
			httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);
			
			// Create the HTTP Parameter
		    HttpParams httpParameters = httpClient.getParams();
		    // Set the timeout in milliseconds until a connection is established.
		    int timeoutConnection = DravirexEngineCommon.CONNECTION_TIMEOUT;
		    // The same value is used for the connect timeout and the read timeout.
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    // Set the default socket timeout (SO_TIMEOUT) 
		    // in milliseconds which is the timeout for waiting for data.

		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);
				
			// Make HTTP GET request to the update check resource
			String urlString = String.format(DravirexEngineCommon.DRAVIREX_SERVER+DravirexEngineCommon.ARE_THERE_UPDATES_JSON_PATH +"?updated_after=%s", lastUpdate);
			
			// The server and path are part of the format string, so any '%' in them is read by
			// String.format.
			HttpGet httpget = new HttpGet(urlString);

			Log.v("appdev", "DravirexEngineDatabaseUpdateChecker: Make request to url " +  urlString);
			
			// Execute HTTP GET request
			HttpResponse response = null;
			
			//the JSON Object
			JSONObject json = null;
			StringBuilder builder = new StringBuilder();
			try {
				response = httpClient.execute(httpget);
				//Check if server response is valid
			    StatusLine status = response.getStatusLine();
			    if(status.getStatusCode() == 200){
					HttpEntity entity = response.getEntity();
					
				    InputStream content = entity.getContent();
				    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				    String line;
				    // Lines are joined without breaks, which a JSON parser does not need.
				    while ((line = reader.readLine()) != null) {
				      builder.append(line);
				    }
				    json = new JSONObject(builder.toString());									
				}else{
					Log.v("appdev", "FAILED JSON object");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Starts true, but every path that lacks an explicit true from the server sets it to
			// false.
			boolean areThereUpdates = true;
			try {
				//JSON Object null (Error Message)
				if (json == null) {
					Log.e(DravirexEngineLaunchTilesActivity.class.toString(),
							"Issue for JSON Object");
					areThereUpdates = false;
				} else {
					Log.v(DravirexEngineLaunchTilesActivity.class.toString(), "JSON String: " + json.toString());
					// getBoolean throws when the key is missing or not a boolean; the catch below
					// treats that as no update.
					if (!json.getBoolean("are_there_updates")) {
						areThereUpdates = false;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				areThereUpdates = false;
			}
			Log.v("appdev", "DravirexEngineDatabaseUpdateChecker: are_there_updates " + areThereUpdates);
			return areThereUpdates;
		} else {
			return false;
		}
	}

}
