package com.dravirex.engine.registeractivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.loginactivity.DravirexEngineLoginActivity;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineCustomEditText;

import de.torderen.tourguide.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DravirexEngineRegisterActivity extends SherlockActivity {

	private Context mContext;

	/**
	 * Go back when the home button of the action bar is pressed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home){
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Global Context
		mContext = this;

		// ActionBar Style
		getSupportActionBar().setTitle(R.string.register);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(
				DravirexEngineCommon.displayLogoActionbar);

		// Screen Configuration
		setContentView(R.layout.register_activity);

		// Listener for Enter (after the Last Name was entered...)
		DravirexEngineCustomEditText lastnameField = (DravirexEngineCustomEditText) findViewById(R.id.register_lastname);
		// Pressing the keyboard action on this field starts registration after the same password
		// match check that the button performs.
		lastnameField.setImeActionLabel(getString(R.string.register), EditorInfo.IME_ACTION_DONE);
		lastnameField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		lastnameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// 6 is the IME "done" action id; it must match the value set by setImeOptions
				// above.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Passwords that differ go to the button, which shows the mismatch error.
					String pwTEXT = ((TextView) findViewById(R.id.register_password)).getText().toString();
					String pwTEXT_Reply = ((TextView) findViewById(R.id.register_password_reply)).getText().toString();
					// From API 11 tasks run serially by default, so the thread-pool executor keeps
					// registration from waiting behind other AsyncTasks.
					if (!pwTEXT.equals(pwTEXT_Reply)) {
						registerButtonClicked(v);
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new RegisterTask(DravirexEngineRegisterActivity.this)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new RegisterTask(DravirexEngineRegisterActivity.this)
								.execute();
					}
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Click Event for Register Button
	 * 
	 * @param unused
	 */
	public void registerButtonClicked(View unused) {

		// Check if the passwords match
		DravirexEngineCustomEditText passW = (DravirexEngineCustomEditText) findViewById(R.id.register_password);
		DravirexEngineCustomEditText passW_Reply = (DravirexEngineCustomEditText) findViewById(R.id.register_password_reply);
		String pwTEXT = passW.getText().toString();
		String pwTEXT_Reply = passW_Reply.getText().toString();
		if (pwTEXT.equals(pwTEXT_Reply)) {

			RegisterTask task = new RegisterTask(this);
			task.execute();

		} else {
			// Fire an Error to warn the user that the passwords don't match!
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.passwordNotMatch);
			builder.setPositiveButton(R.string.okay, null);
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	/**
	 * The token is stored under key "token" in the "token" preferences file, replacing any earlier
	 * value.
	 */
	private void globalizeAuthToken(String authToken) {
		// store the auth token in the shared preferences
		getSharedPreferences("token", Context.MODE_PRIVATE).edit()
				.putString("token", authToken).commit();
	}

	/**
	 * Class description: This class tries to register the current user with the
	 * Dravirex Server (using the defined username and password)
	 * 
	 */
	class RegisterTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog dialog;

		// this string will handle error messages coming from server
		private String messages = "";

		private Activity activity;

		public RegisterTask(Activity a) {
			activity = a;
		}

		// Show Progress dialog
		protected void onPreExecute() {
			dialog = new ProgressDialog(DravirexEngineRegisterActivity.this);
			dialog.setMessage(getString(R.string.register_dialog));
			dialog.setCancelable(false);
			dialog.show();
		}

		// Dismiss Progress dialog and show the result
		@Override
		protected void onPostExecute(Boolean status) {
			// dismiss the dialog
			dialog.dismiss();

			// if regMe() success --> show success and end activity
			if (status) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						mContext);
				builder.setTitle(mContext
						.getString(R.string.regSuccess));
				builder.setNegativeButton(
						mContext.getString(R.string.okay),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// inform the calling activity about the
								// registration
								setResult(DravirexEngineLoginActivity.RESULT_REGISTERED);

								// reset the JUST_LOGGED_IN flag
								getSharedPreferences("dravirex",
										Context.MODE_PRIVATE).edit()
										.putBoolean("JUST_LOGGED_IN", false)
										.commit();

								// end activity
								finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}

			// if regMe() NOT success --> show error
			else {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						mContext);
				builder.setTitle(mContext
						.getString(R.string.regError));
				builder.setMessage(messages)
						.setCancelable(false)
						.setPositiveButton(
								mContext.getString(R.string.okay),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean success = false;

			// check internet connection for this device
			if (DravirexEngineCoreUtils
					.checkNetworkState(activity)) {

				success = regMe();
			}

			// NO internet connection for this device
			else {
				// messages is read by onPostExecute to fill the error dialog shown after a false
				// result.
				messages = getString(R.string.NO_INTERNET_WARN);
			}

			return success;
		}

		/**
		 * This method tries to register the current user with the new userdata
		 * of the Dravirex server
		 * 
		 * @return boolean --> true if the user registered successfully, else
		 *         false
		 */
		public boolean regMe() {

			try {

				// credentials for contacting the API
				UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
						DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);
				
				// init HTTP connection factory
				DefaultHttpClient mHttpclient = new DefaultHttpClient();
				
				// refer the new credentials to the HTTP connection, for the API's host only; a port
				// of -1 (none in the URL) stands for any port on that host
				Uri server = Uri.parse(DravirexEngineCommon.DRAVIREX_SERVER);
				mHttpclient.getCredentialsProvider().setCredentials(
						new AuthScope(server.getHost(), server.getPort()),
						creds);
				
				// set the URL for the methods
				HttpPost mHttppost = new HttpPost(
						DravirexEngineCommon.DRAVIREX_SERVER + "/api/v3/user/register.xml");
				
				// init a list for all items that want to get POSTed by the HTTP
				// connection
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				// login name
				DravirexEngineCustomEditText loginEdit = (DravirexEngineCustomEditText) findViewById(R.id.register_login);
				String login = loginEdit.getText().toString();
				nameValuePairs.add(new BasicNameValuePair("user[login]", login));

				// Password
				DravirexEngineCustomEditText passwordEdit = (DravirexEngineCustomEditText) findViewById(R.id.register_password);
				String password = passwordEdit.getText().toString();
				nameValuePairs.add(new BasicNameValuePair("user[password]",
						password));

				// Email
				DravirexEngineCustomEditText emailEdit = (DravirexEngineCustomEditText) findViewById(R.id.register_email);
				String email = emailEdit.getText().toString();
				nameValuePairs.add(new BasicNameValuePair("user[email]", email));

				// First Name
				DravirexEngineCustomEditText nameEdit = (DravirexEngineCustomEditText) findViewById(R.id.register_prename);
				String firstname = nameEdit.getText().toString();
				nameValuePairs.add(new BasicNameValuePair(
						"user[user_profile_attributes][firstname]", firstname));

				// Last Name
				DravirexEngineCustomEditText lastnameEdit = (DravirexEngineCustomEditText) findViewById(R.id.register_lastname);
				String lastname = lastnameEdit.getText().toString();
				nameValuePairs
						.add(new BasicNameValuePair(
								"user[user_profile_attributes][lastname]",
								lastname));

				// post what should be posted to the server (SET PARAMS AS
				// ENTITY)
				mHttppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// perform the request
				HttpResponse response = mHttpclient.execute(mHttppost);

				/************************************** RESPONSE PROCESSING **************************************/
				
				// get response from server
				HttpEntity getResponseEntity = response.getEntity();

				InputStream inputStream = null;
				inputStream = getResponseEntity.getContent();

				// rebuild string from response
				String result = "";
				if (inputStream != null) {

					Writer writer = new StringWriter();
					char[] buffer = new char[1024];
					try {
						Reader reader = new BufferedReader(
								new InputStreamReader(inputStream, "UTF-8"));
						int n;
						while ((n = reader.read(buffer)) != -1) {
							writer.write(buffer, 0, n);
						}
					} finally {
						inputStream.close();
						// never write the auth token to the log
						String logged = writer.toString();
						// The response text is logged only when it carries no auth_token, so the
						// token never reaches the log.
						Log.v("top21", logged.contains("auth_token") ? "response contains auth_token" : logged);
					}

					result = writer.toString();

				}

				// auth_token will be returned as string from server
				if (result.contains("auth_token")) {

					Document doc = stringToDOM(result);
					NodeList nList = doc.getElementsByTagName("auth_token");
					Node node = nList.item(0);
					String authToken = node.getTextContent();

					// write token to shared pref
					globalizeAuthToken(authToken);
					return true;

				} else {

					// get the messages
					try {

						Document doc = stringToDOM(result);

						NodeList nList = doc.getElementsByTagName("error");
						for (int a = 0; a < nList.getLength(); a++) {
							Node node = nList.item(a);
							// Each error element's text is appended with a newline; onPostExecute
							// shows the collected text as the dialog message.
							messages = messages + node.getTextContent() + "\n";
						}

					} catch (Exception e) {
						Log.e("top21", e.getMessage());
					}
					Log.v("top21", "messages: " + messages);
				}

			} catch (Exception e) {
				// Any failure here, including parse or network errors, returns false; messages
				// then holds whatever was collected so far, possibly empty.
				Log.e("top21", "(DravirexRegisterActivity) Error Reg Failed");
			}

			return false;
		}

		private Document stringToDOM(String xmlString)
				throws ParserConfigurationException, SAXException, IOException {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities where the parser supports it
			try {
				// Disabling external entities stops the parser from fetching files or URLs named
				// in the server's XML.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// A parser that rejects these features falls back to not expanding entity
				// references.
				factory.setExpandEntityReferences(false);
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(
					xmlString)));
			return doc;
		}

	}
}
