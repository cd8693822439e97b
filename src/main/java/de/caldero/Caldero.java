/*
 * Shows the login form, pre-filled from the default SharedPreferences, and sends it when the login
 * button is clicked. login checks that both fields are filled and posts them. Its callback tells a
 * stored session apart from a network error and from a rejected login. Only on success does it
 * write preferences and replace itself with MainNavigation.
 */
package de.caldero;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import helper.JQuery;
import helper.Utils;
import helper.neu.CalderoActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login with username and password. A successful login stores the session and the login data
 * (the password encrypted, so that JQuery can log in again) and opens MainNavigation. The
 * checkbox "saveData" decides whether the login data survive a logout (see Splash).
 */
public class Caldero extends CalderoActivity implements View.OnClickListener {

	private SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caldero);

		// Both saveData reads default to true, so on a first start the box is ticked and the login
		// field gets the empty default.
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Login data kept from the last session (saveData) are filled in.
		if (settings.getBoolean("saveData", true)) {
			aq.id(R.id.editLogin).text(settings.getString("login", ""));
			// An empty stored password is never passed to Utils.decrypt, and the field then stays
			// empty.
			if (!settings.getString("password", "").equals("")) {
				aq.id(R.id.editPassword).text(Utils.decrypt(settings.getString("password", "")));
			}
		}
		((CheckBox) findViewById(R.id.checkSaveData)).setChecked(settings.getBoolean("saveData", true));
		aq.id(R.id.buttonLogin).clicked(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonLogin) {
			login();
		}
	}

	private void login() {
		EditText editLogin = (EditText) findViewById(R.id.editLogin);
		EditText editPassword = (EditText) findViewById(R.id.editPassword);
		// The username is trimmed but the password is sent as typed, spaces included.
		final String username = editLogin.getText().toString().trim();
		final String password = editPassword.getText().toString();
		final boolean saveData = ((CheckBox) findViewById(R.id.checkSaveData)).isChecked();

		// An empty field is not sent.
		if (username.equals("")) {
			editLogin.setError(getString(R.string.friend_giveinput));
			editLogin.requestFocus();
			return;
		}
		if (password.equals("")) {
			editPassword.setError(getString(R.string.friend_giveinput));
			editPassword.requestFocus();
			return;
		}

		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("caldero_username", username));
		postData.add(new BasicNameValuePair("caldero_password", password));
		// save_login is always "on"; the checkbox only decides what is kept on the device.
		postData.add(new BasicNameValuePair("save_login", "on"));

		ProgressDialog dial = new ProgressDialog(this);
		dial.setMessage(getString(R.string.splash_pleasewait));
		// The answer is read as the other logins read it: a session_id means logged in.
		aq.progress(dial).http_login_post(postData, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				aq.setLoadingEnd();
				try {
					// No JSON, a missing session_id or a JSON null session_id all count as a
					// failed login.
					if (json != null && json.has("session_id") && !json.isNull("session_id")) {
						aq.storeSession(json);
						// Only the encrypted password and saveData are written here; commit writes
						// them synchronously, before the next screen starts.
						settings.edit()
								.putString("password", Utils.encrypt(password))
								.putBoolean("saveData", saveData)
								.commit();
						startActivity(new Intent(Caldero.this, MainNavigation.class));
						// finish takes the login screen off the back stack, so Back from
						// MainNavigation does not return here.
						finish();
					} else if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
						Toast.makeText(Caldero.this, R.string.verbindungsfehler, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(Caldero.this, R.string.caldero_wronginput, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					JQuery.e(e);
					Toast.makeText(Caldero.this, R.string.caldero_wronginput, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
