package de.caldero;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import apistub.ApiServer;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import de.caldero.misc.MenuListView;

import helper.JQuery;
import helper.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests that run the app against the API replacement in stubs/: the server runs on
 * the port of the app's api_url setting and is put back to its seed data before each test.
 */
public abstract class ApiTest {

	@Before
	public void resetServer() throws Exception {
		ApiServer.reset();
	}

	/** Lets the requests that a test leaves running answer within it, not into the screens of the next test. */
	@After
	public void finishRequests() throws Exception {
		settle();
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Logs in the way the app logs in again on its own (JQuery.http_login with the stored login
	 * data) and stores the session.
	 */
	protected static void login(String username, String password) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("login", username)
				.putString("password", Utils.encrypt(password)).commit();
		final JQuery aq = new JQuery(app());
		final JSONObject[] answer = new JSONObject[1];
		aq.http_login(new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					aq.storeSession(json);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				answer[0] = json;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return answer[0] != null;
			}
		});
	}

	/** A GET (no params) or POST through the app's JQuery with the stored session. */
	protected static JSONObject call(String path, String... params) throws Exception {
		final JSONObject[] answer = new JSONObject[1];
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				answer[0] = json;
			}
		};
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (int i = 0; i < params.length; i += 2)
			form.add(new BasicNameValuePair(params[i], params[i + 1]));
		if (params.length == 0)
			new JQuery(app()).http_get(path, cb);
		else
			new JQuery(app()).http_post(path, form, cb);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return answer[0] != null;
			}
		});
		return answer[0];
	}

	/**
	 * Starts a screen and lays it out before the replacement answers its first requests, as on a
	 * device, where the answers come after the first frame (some screens find their views only
	 * then); the local replacement answers faster, so it is held until the screen is shown.
	 */
	protected static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		synchronized (ApiServer.class) {
			return Robolectric.buildActivity(type, intent).setup();
		}
	}

	/** Taps a row of MainNavigation's drawer and runs what the tap posts. */
	protected static void tapDrawerRow(Activity main, int row) {
		find(main.getWindow().getDecorView(), MenuListView.class).performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of a view of a list row as the adapter makes the row. */
	protected static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The first view of the type under root, depth first, or null. */
	protected static <T extends View> T find(View root, Class<T> type) {
		List<T> all = findAll(root, type);
		return all.isEmpty() ? null : all.get(0);
	}

	/** Every view of the type under root, depth first. */
	protected static <T extends View> List<T> findAll(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** Waits until the requests just made (taken up by AQuery's threads within the pause) are answered and handled. */
	protected static void settle() throws Exception {
		Thread.sleep(100);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AjaxCallback.getActiveCount() == 0;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the app's requests are answered. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			Thread.sleep(10);
		}
	}
}
