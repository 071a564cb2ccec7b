/*
 * Takes a user name and password, posts them to the server in a background task, and stores the
 * returned token before closing. loginButtonClicked checks the fields and starts LoginTask. Its
 * onPreExecute shows a blocking dialog, and doInBackground does the request, the XML parsing and
 * the preference write. onPostExecute closes the dialog and either finishes or shows the collected
 * error text. Registration is started with RESULT_REGISTERED as its request code, and a matching
 * result finishes this screen with the same code.
 */
package com.dravirex.engine.loginactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.registeractivity.DravirexEngineRegisterActivity;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineCustomEditText;

import de.torderen.tourguide.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Logs the user in with user name and password. On success the "token" preferences hold token,
 * token_username and token_name, which the start screen and the settings read back.
 */
public class DravirexEngineLoginActivity extends SherlockActivity {

	/** Result code DravirexEngineRegisterActivity sets after registering (and storing a token). */
	public static final int RESULT_REGISTERED = 125;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home){
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(R.string.login);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(
				DravirexEngineCommon.displayLogoActionbar);

		setContentView(R.layout.login_activity);
	}

	/**
	 * Click Event for Login Button
	 */
	public void loginButtonClicked(View unused) {
		// The user name is trimmed but the password is not, so spaces at either end of a password
		// are sent as typed.
		String login = ((DravirexEngineCustomEditText) findViewById(R.id.login_username)).getText().toString().trim();
		String password = ((DravirexEngineCustomEditText) findViewById(R.id.login_password)).getText().toString();
		// An empty field shows a dialog and starts no request; a password made only of spaces
		// passes this check.
		if (login.length() == 0 || password.length() == 0) {
			showMessage(getString(R.string.login_empty_fields));
			return;
		}
		new LoginTask(login, password).execute();
	}

	/**
	 * Click Event for Register Button
	 */
	public void registerButtonClicked(View unused) {
		// RESULT_REGISTERED is also used as the request code, and onActivityResult checks it
		// together with the result code.
		startActivityForResult(new Intent(this, DravirexEngineRegisterActivity.class), RESULT_REGISTERED);
	}

	/**
	 * A registration that ended with 125 has already stored the token, so the user is logged in.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both codes must be 125; a cancelled or any other result leaves this screen open for a
		// normal login.
		if (requestCode == RESULT_REGISTERED && resultCode == RESULT_REGISTERED) {
			// The caller receives 125 here, while a successful login in LoginTask finishes without
			// setting any result.
			setResult(RESULT_REGISTERED);
			finish();
		}
	}

	private void showMessage(String message) {
		new AlertDialog.Builder(this).setTitle(R.string.login).setMessage(message)
				.setPositiveButton(R.string.okay, null).create().show();
	}

	/**
	 * Posts user name and password to the server; the answer is the token as in registration,
	 * &lt;user&gt;&lt;auth_token/&gt;&lt;login/&gt;&lt;name/&gt;&lt;/user&gt;, or &lt;errors&gt;&lt;error/&gt;&lt;/errors&gt;.
	 */
	class LoginTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog dialog;
		private String login;
		private String password;
		private String messages = "";

		LoginTask(String login, String password) {
			this.login = login;
			this.password = password;
		}

		protected void onPreExecute() {
			dialog = new ProgressDialog(DravirexEngineLoginActivity.this);
			dialog.setMessage(getString(R.string.pleaseWait));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Without a network no request is made, and the warning becomes the text that
			// onPostExecute shows.
			if (!DravirexEngineCoreUtils.checkNetworkState(DravirexEngineLoginActivity.this)) {
				messages = getString(R.string.NO_INTERNET_WARN);
				return false;
			}
			try {
				DefaultHttpClient client = new DefaultHttpClient();
				// The fixed credentials from DravirexEngineCommon answer HTTP authentication for
				// any host and port; the user's own login and password go in the form body below.
				client.getCredentialsProvider().setCredentials(
						new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD));
				HttpPost post = new HttpPost(DravirexEngineCommon.DRAVIREX_SERVER + "/api/v3/user/login.xml");
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("user[login]", login));
				pairs.add(new BasicNameValuePair("user[password]", password));
				// Form-encodes the pairs, so the brackets in the field names are percent-encoded
				// when sent.
				post.setEntity(new UrlEncodedFormEntity(pairs));
				HttpResponse response = client.execute(post);
				// The body is read whatever the HTTP status is, so an error answer is recognised
				// only through its XML content.
				String result = EntityUtils.toString(response.getEntity(), "UTF-8");

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities, as in registration
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// Reached only when one of the two features is unsupported, and the first may
					// already be set if only the second failed.
					factory.setExpandEntityReferences(false);
				}
				Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(result)));
				// text returns the content of the first element with that tag anywhere in the
				// document, or null when there is none.
				String token = text(doc, "auth_token");
				// A token of two characters or fewer, like a missing one, counts as no token, and
				// the code falls through to reading the error elements.
				if (token != null && token.length() > 2) {
					String username = text(doc, "login");
					// commit writes synchronously on this background thread, so the token is
					// stored before onPostExecute finishes the screen.
					getSharedPreferences("token", Context.MODE_PRIVATE).edit()
							.putString("token", token)
							.putString("token_username", username != null ? username : login)
							.putString("token_name", text(doc, "name"))
							.commit();
					return true;
				}
				NodeList errors = doc.getElementsByTagName("error");
				// Each error element adds its text followed by a newline, so two errors give both
				// texts on separate lines.
				for (int a = 0; a < errors.getLength(); a++) {
					messages = messages + errors.item(a).getTextContent() + "\n";
				}
			} catch (Exception e) {
				// never log the password or the token
				Log.e("top21", "(DravirexEngineLoginActivity) Login failed");
			}
			// Any failure without error elements, including a network or parse exception, ends
			// with the generic failure text.
			if (messages.length() == 0) {
				messages = getString(R.string.login_failed);
			}
			return false;
		}

		private String text(Document doc, String tag) {
			NodeList list = doc.getElementsByTagName(tag);
			return list.getLength() > 0 ? list.item(0).getTextContent() : null;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			dialog.dismiss();
			if (success) {
				// No RESULT_OK: a caller may share the request code with the QR scanner, whose
				// RESULT_OK carries SCAN_RESULT. Callers read the token from the preferences.
				finish();
			} else {
				showMessage(messages);
			}
		}
	}
}
