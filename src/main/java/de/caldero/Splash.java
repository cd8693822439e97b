/*
 * Entry activity that wires three controls: Caldero login, Facebook login and a registration link.
 * The Caldero path drops any stored Facebook token and opens the Caldero screen. The Facebook path
 * opens a session with read permissions; the status callback stores the token and sends it to
 * facebook/connect, and processData stores the returned session and opens MainNavigation. Started
 * with the "logout" extra, the activity closes the Facebook session, clears caches, notifications
 * and the GCM flag, calls the logout endpoint, and processData then prunes the preferences.
 */
package de.caldero;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.android.gcm.GCMRegistrar;

import de.caldero.cache.JsonHelper;

import helper.JQuery;
import helper.neu.CalderoActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry screen: Caldero login, Facebook login, registration, and logout when started with the
 * "logout" extra.
 */
public class Splash extends CalderoActivity implements View.OnClickListener {

	/**
	 * Type codes that processData switches on: HTTP_CHECK_FB goes with the connect request's
	 * JsonCallback, HTTP_LOGOUT is passed directly by the logout callback.
	 */
	private static final int HTTP_CHECK_FB = 0;
	private static final int HTTP_LOGOUT = 2;
	private Facebook facebook;
    private Session.StatusCallback statusCallback;
    UiLifecycleHelper uiHelper;
    
    private Session session;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		aq = new JQuery(this);

		aq.id(R.id.buttonFacebook).clicked(this);
		aq.id(R.id.buttonLogin).clicked(this);
		aq.id(R.id.textRegister).clicked(this);
		if (isSpring()) {
			aq.id(R.id.imgSplash).image(R.drawable.splash_spring);
		}

		facebook = Facebook.getInstance(getApplicationContext());

		// Each state change reported here sends the session's current token to the server, through
		// authenticateWithFacebookToken.
		statusCallback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				authenticateWithFacebookToken(session.getAccessToken());
			}
		};
		// The helper must see each lifecycle event, so onResume, onActivityResult, onPause,
		// onDestroy and onSaveInstanceState forward to it after calling super.
		uiHelper = new UiLifecycleHelper(this, facebook.getStatusCallback());
		uiHelper.onCreate(savedInstanceState);

		// The active session is closed and its token cleared before doLogout, so the next start
		// does not reconnect silently.
		if (getIntent().getBooleanExtra("logout", false)) {
			session = Session.getActiveSession();
			if (session != null && !session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
			doLogout();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.buttonLogin:
			loginCaldero();
			break;
		case R.id.buttonFacebook:
			loginFacebook();
			break;
		case R.id.textRegister:
			// Opens the registration page of the touch site in an external browser instead of
			// inside the app.
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
					.parse(getString(R.string.touch_url)
							+ "/registration/?__affiliate=165")));
			break;
		}

	}

	/**
	 * Returns true once the current time is past a fixed date; if parsing fails, the result stays
	 * false and the default splash image remains.
	 */
	private boolean isSpring() {
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		boolean after = false;
		try {
			final Date d1 = new Date();
			final Date d2 = df.parse("2013-03-19");
			after = d1.after(d2);
		}
		catch (final ParseException e) {
			JQuery.e(e);
		}

		return after;
	}

	private void loginCaldero() {
		// Drops any stored Facebook token before the Caldero login screen opens.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.remove("access_token").commit();
		// finish removes the splash from the back stack, so Back does not return to it.
		startActivity(new Intent(this, Caldero.class));
		finish();
	}

	private void loginFacebook() {
		// Only read permissions are requested here; statusCallback receives the resulting session
		// states.
		facebook.connectAndExecute(this, Arrays.asList(
				"email", "user_birthday", "user_hometown", 
				"user_events", "friends_events",
				"user_likes", "user_activities", "user_interests", "user_relationships"
				),
				statusCallback);
	}
	
	private void requirePublishPermission() {
		if (session != null && session.isOpened()) {
			session = Session.openActiveSessionFromCache(this);
			session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, Arrays.asList("publish_stream")).setCallback(statusCallback));
		}
	}

	private void authenticateWithFacebookToken(String accessToken) {
		// Stored under the same key that loginCaldero removes; the progress dialog stays up while
		// the connect request runs.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("access_token", accessToken).commit();
		ProgressDialog dial = new ProgressDialog(this);
		dial.setMessage(getString(R.string.splash_pleasewait));
		aq.progress(dial).http_get(
				String.format("facebook/connect/?access_token=%s&__affiliate=231&__affiliate_ref=facebook", accessToken),
				new JsonCallback(HTTP_CHECK_FB));
	}

	@Override
	public void processData(final int type, final JSONObject json)
			throws JSONException {
		switch (type) {
		case HTTP_CHECK_FB:
			// The connect response is stored as the app session before MainNavigation opens, and
			// finish keeps the splash out of the back stack.
			aq.storeSession(json);
			startActivity(new Intent(Splash.this, MainNavigation.class));
			finish();
			break;
			
		case HTTP_LOGOUT:
			// Closes the session again, since this branch also runs when the server replies with
			// no body.
			Session session = Session.getActiveSession();
			if (session != null) {
				session.closeAndClearTokenInformation();
			}
			if (json != null) {
				if (json.has("textMsg")) {
					Toast.makeText(this, json.getString("textMsg"), Toast.LENGTH_LONG).show();
				}
			}

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			// saveData defaults to true when unset. When it is false, every key is removed except
			// those starting with activate, searchurl or announcement; when it is true, login,
			// saveData and password are kept too. For example, sessionId is removed in both cases,
			// while login survives only when saveData is true.
			if (!settings.getBoolean("saveData", true)) {
				final Map<String, ?> keys = settings.getAll();
				for (final String key : keys.keySet())
					if (!key.startsWith("activate")
							&& !key.startsWith("searchurl")
							&& !key.startsWith("announcement")) {
						settings.edit().remove(key).commit();
					}
			}
			else {
				final Map<String, ?> keys = settings.getAll();
				for (final String key : keys.keySet())
					if (!key.equals("login") && !key.equals("saveData")
							&& !key.equals("password")
							&& !key.startsWith("activate")
							&& !key.startsWith("searchurl")
							&& !key.startsWith("announcement")) {
						settings.edit().remove(key).commit();
					}
			}
			break;
		}
	}

	/**
	 * loggt den Benutzer aus
	 */
	private void doLogout() {
		try {
			// A failure while deleting cached data is only logged, so the logout continues.
			JsonHelper.getInstance().deleteALL(getContentResolver());
		}
		catch (final Exception e) {
			JQuery.e(e);
		}

		// Marks the device as not registered on the server, so push registration has to be done
		// again after the next login.
		GCMRegistrar.setRegisteredOnServer(getApplicationContext(), false);

		App.flushCache(getApplicationContext());
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();

		ProgressDialog dial = new ProgressDialog(this);
		dial.setMessage(getString(R.string.splash_logout));

		aq.progress(dial)
				.http_logout("logout", new AjaxCallback<String>() {

					@Override
					public void callback(final String url, final String json,
							final AjaxStatus status) {
						JQuery.d("logout json: " + json);
						try {
							// A null or "[]" body still runs the logout branch with null JSON. A
							// body that is not valid JSON throws before processData is called, so
							// the preferences are then left as they are.
							if (json != null && !json.equals("[]"))
								processData(HTTP_LOGOUT, new JSONObject(json));
							else
								processData(HTTP_LOGOUT, null);
						}
						catch (final JSONException e) {
							JQuery.e(e);
						}
					}

				});
	}

}
