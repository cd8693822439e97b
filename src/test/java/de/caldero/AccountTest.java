/*
 * Drives the account screens of the app under Robolectric against the test API server that ApiTest
 * puts back to its seed data before each test: logging in, refused logins, registering, logging
 * out from the drawer and from the settings, the status dialog, the drawer's polling and the
 * promotion row. Each test clicks real views and then follows the screen that was launched by
 * building the next activity from the intent the previous one started, checked by `started`. Waits
 * go through waitFor and settle, which run the main looper while the server answers on other
 * threads. The default shared preferences hold the state the tests read and write: login,
 * encrypted password, sessionId, infobox and status. The drawer helpers read rows as the adapter
 * builds them, and `text` gives null for a hidden view, so an asserted counter is also known to be
 * visible.
 */
package de.caldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import apistub.ApiServer;
import apistub.Stored;

import de.caldero.misc.MenuListView;
import de.caldero.misc.Preferences;
import de.caldero.misc.WebActivity;

import helper.Utils;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, register, logout, the drawer and its status dialog, the special row (J02, J04-J06, J08). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ApiTest {

	@Test
	public void passwordLoginOpensDrawerWithNameAndCounters() throws Exception {
		// With no session stored, this goes from MainNavigation through Splash to the Caldero
		// login screen.
		Activity caldero = loginScreen();
		type(caldero, "anna", "anna123");
		caldero.findViewById(R.id.buttonLogin).performClick();
		// The login request is answered on another thread, so the test runs the looper until the
		// login screen has started its next activity.
		waitFor(() -> shadowOf(caldero).peekNextStartedActivity() != null);
		assertTrue(caldero.isFinishing());
		// `started` checks that the intent targets MainNavigation, and that same intent is then
		// used to build the screen.
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class, started(caldero, MainNavigation.class)).setup().get();
		ListView drawer = drawer(main);
		// Row 0 is the profile row, which shows the user name.
		assertEquals("anna", text(drawer, 0, R.id.menuText));
		// anna's seed: 1 unread message, 5 unseen notifications, 1 friend request, 1 unread mail
		assertEquals("1", text(drawer, 2, R.id.buttonStatus));
		assertEquals("5", text(drawer, 3, R.id.buttonStatus));
		assertEquals("1", text(drawer, 5, R.id.buttonStatus));
		assertEquals("1", text(drawer, 7, R.id.buttonStatus));
		// The password is kept encrypted in the preferences, and decrypting it gives back what was
		// typed.
		assertEquals("anna123", Utils.decrypt(prefs().getString("password", "")));
	}

	@Test
	public void loginRefusesEmptyFieldAndWrongPassword() throws Exception {
		Activity caldero = loginScreen();
		// An empty password gets an error on its field and no request is sent.
		type(caldero, "anna", "");
		caldero.findViewById(R.id.buttonLogin).performClick();
		assertNotNull(((EditText) caldero.findViewById(R.id.editPassword)).getError());
		type(caldero, "anna", "falsch");
		caldero.findViewById(R.id.buttonLogin).performClick();
		// The wrong password goes to the server, and the refusal comes back as a toast.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app().getString(R.string.caldero_wronginput), ShadowToast.getTextOfLatestToast());
		// A correct login still works after the refused one.
		type(caldero, "anna", "anna123");
		caldero.findViewById(R.id.buttonLogin).performClick();
		waitFor(() -> shadowOf(caldero).peekNextStartedActivity() != null);
		// the empty field was not sent: the one toast is the wrong password's
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void registerOpensBrowserAtRegistrationPage() throws Exception {
		// Splash is built directly here, because the register link needs no session.
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		splash.findViewById(R.id.textRegister).performClick();
		Intent browser = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// `page` loads the address from the test server and follows redirects, so the heading
		// shows the browser lands on the registration page.
		assertTrue(page(browser.getDataString()).contains("<h1>Registrierung</h1>"));
	}

	@Test
	public void logoutFromDrawerKeepsLoginDataAndEndsSession() throws Exception {
		login("anna", "anna123");
		String device = Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ANDROID_ID);
		// The device is registered for push with its ANDROID_ID, so the end of the test can check
		// that logging out removed the registration.
		call("push/register/" + device);
		// This editor copies sessionId, md5 and context now but writes nothing until commit, which
		// puts the old session back after the logout.
		SharedPreferences.Editor before = prefs().edit().putString("sessionId", prefs().getString("sessionId", ""))
				.putString("md5", prefs().getString("md5", "")).putString("context", prefs().getString("context", ""));
		// With the promotion off, the first drawer has no promotion row, and `drawer` returns once
		// the list has its 10 rows.
		Stored.promotion().addProperty("enabled", false);
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		drawer(main);
		settle();
		// the promotion is switched on: the fetch of the next poll's rebuild finds it, and its row
		// goes in above settings and logout
		Stored.promotion().addProperty("enabled", true);
		// Moving the main looper's clock on by 30 seconds runs the delayed work due by then, and
		// the drawer is expected to be rebuilt with 11 rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor(() -> drawer(main).getCount() == 11);
		ListView drawer = drawer(main);
		// Logout is the last row, whether or not the promotion row is present.
		int logout = drawer.getCount() - 1;
		assertEquals(app().getString(R.string.menu_logout), text(drawer, logout, R.id.menuText));
		drawer.performItemClick(null, logout, logout);
		// `logoutOnSplash` returns only once sessionId is gone from the preferences.
		Activity splash = logoutOnSplash(main);
		assertFalse(splash.isFinishing());
		// saveData is never set in this test, and the login and password survive the logout while
		// context is removed.
		assertEquals("anna", prefs().getString("login", ""));
		assertEquals("anna123", Utils.decrypt(prefs().getString("password", "")));
		assertFalse(prefs().contains("context"));
		// on the server the old session is gone, and so is the device's push registration
		before.commit();
		// The restored old session is refused with 403, so the server ended it.
		assertEquals(403, call("infobox").getInt("errorCode"));
		// A fresh login supplies a valid session for the unregister call, and its failure shows
		// the registration had already been dropped.
		login("anna", "anna123");
		assertFalse(call("push/unregister/" + device).getBoolean("success"));
	}

	@Test
	public void logoutFromPreferencesWithoutSaveDataClearsLoginData() throws Exception {
		login("anna", "anna123");
		// searchurl is an unrelated setting, and it shows the logout removes only the login data.
		prefs().edit().putBoolean("saveData", false).putString("searchurl", "x").commit();
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		ListView drawer = drawer(main);
		// Settings is the row just above logout.
		int settings = drawer.getCount() - 2;
		drawer.performItemClick(null, settings, settings);
		// Settings is started for a result, and its intent is kept so the result can be handed
		// back to MainNavigation.
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		Preferences pref = Robolectric.buildActivity(Preferences.class, open).setup().get();
		shadowOf(pref).clickMenuItem(R.id.menu_itemLogout);
		assertTrue(pref.isFinishing());
		// The Preferences result is handed back by hand, as the system would do, and
		// MainNavigation reacts by going to Splash with the logout flag.
		shadowOf(main).receiveResult(open, shadowOf(pref).getResultCode(), null);
		logoutOnSplash(main);
		assertFalse(prefs().contains("login"));
		assertFalse(prefs().contains("password"));
		assertEquals("x", prefs().getString("searchurl", ""));
	}

	@Test
	public void statusDialogChangesStatusAndSneakMode() throws Exception {
		login("anna", "anna123");
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		// The dialog is opened only after the status from the server has been stored.
		waitFor(() -> prefs().contains("status"));
		drawer(main);
		// The home action is clicked before `statusDialog` looks up a view with the id
		// buttonStatus in the activity.
		shadowOf(main).clickMenuItem(android.R.id.home);
		statusDialog(main).findViewById(R.id.buttonInvisible).performClick();
		// The dialog closes after the change, so waiting for it to close orders the checks after
		// it.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		View profile = row(drawer(main), 0);
		// The icon is read from a fresh profile row, so it reflects the adapter's current status.
		Bitmap shown = ((BitmapDrawable) ((ImageButton) profile.findViewById(R.id.buttonStatus)).getDrawable()).getBitmap();
		Bitmap invisible = BitmapFactory.decodeResource(main.getResources(), R.drawable.k_invisible);
		Bitmap online = BitmapFactory.decodeResource(main.getResources(), R.drawable.k_online);
		// One pixel of the shown icon must differ from the online drawable's and match the
		// invisible drawable's.
		assertNotEquals(online.getPixel(16, 16), shown.getPixel(13, 13));
		assertEquals(invisible.getPixel(16, 16), shown.getPixel(13, 13));
		// With sneak mode off, the overlay on the status icon is hidden.
		assertEquals(View.GONE, profile.findViewById(R.id.buttonStatusOverlay).getVisibility());

		// A second dialog is opened to switch sneak mode on.
		statusDialog(main).findViewById(R.id.buttonSchleichen).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, row(drawer(main), 0).findViewById(R.id.buttonStatusOverlay).getVisibility());
		// The server must now hold the status and the sneak mode that the two clicks sent.
		JSONObject status = call("status/get");
		assertEquals(4, status.getJSONArray("status").getInt(0));
		assertEquals(1, status.getInt("sneakMode"));
	}

	@Test
	public void drawerPollWaitsWhilePausedAndGoesOnWhenResumed() throws Exception {
		login("anna", "anna123");
		ActivityController<MainNavigation> c;
		// paused before the infobox answers: that answer schedules no poll
		synchronized (ApiServer.class) {
			c = Robolectric.buildActivity(MainNavigation.class).setup().pause();
		}
		waitFor(() -> prefs().contains("infobox"));
		settle();
		// The infobox is removed, so any later poll would show up by writing it again.
		prefs().edit().remove("infobox").commit();
		// 31 seconds of looper time pass without the infobox coming back, so a paused screen does
		// not poll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		settle();
		assertFalse(prefs().contains("infobox"));
		// Resuming alone brings the infobox load back.
		c.resume();
		waitFor(() -> prefs().contains("infobox"));
	}

	@Test
	public void specialRowOpensPromotionPageInWebActivity() throws Exception {
		login("anna", "anna123");
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		// The seed has the promotion switched on, so the drawer gets 11 rows with the special row
		// at position 8.
		waitFor(() -> drawer(main).getCount() == 11);
		ListView drawer = drawer(main);
		assertEquals("Sommer-Special", text(drawer, 8, R.id.menuText));
		drawer.performItemClick(null, 8, 8);
		// The row opens WebActivity with the promotion's title and address as extras.
		Intent web = started(main, WebActivity.class);
		assertEquals("Sommer-Special", web.getStringExtra("title"));
		assertTrue(page(web.getStringExtra("url")).contains("<h1>Sommer-Special</h1>"));
	}

	@Test
	public void lostSessionLogsInAgainOrFallsBackToSplash() throws Exception {
		login("anna", "anna123");
		String session = prefs().getString("sessionId", "");
		// Resetting the server drops every session, so the stored sessionId no longer works.
		ApiServer.reset();
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		// The counters still load because MainNavigation logs in again with the stored login data,
		// which gives it a new sessionId.
		assertEquals("1", text(drawer(main), 2, R.id.buttonStatus));
		assertNotEquals(session, prefs().getString("sessionId", ""));

		ApiServer.reset();
		// With a wrong stored password the login on its own fails, so MainNavigation shows the
		// wrong-input toast, finishes and starts Splash.
		prefs().edit().putString("password", Utils.encrypt("falsch")).commit();
		MainNavigation again = Robolectric.buildActivity(MainNavigation.class).setup().get();
		waitFor(() -> again.isFinishing());
		assertEquals(app().getString(R.string.caldero_wronginput), ShadowToast.getTextOfLatestToast());
		started(again, Splash.class);
	}

	/**
	 * These are the same default preferences the app reads, through the holoeverywhere
	 * PreferenceManager.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** From the start without a session: Splash, its "Login" button, the login screen. */
	private static Activity loginScreen() {
		// Without a stored session, MainNavigation starts Splash straight away.
		Activity main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		Activity splash = Robolectric.buildActivity(Splash.class, started(main, Splash.class)).setup().get();
		splash.findViewById(R.id.buttonLogin).performClick();
		return Robolectric.buildActivity(Caldero.class, started(splash, Caldero.class)).setup().get();
	}

	private static void type(Activity caldero, String login, String password) {
		((EditText) caldero.findViewById(R.id.editLogin)).setText(login);
		((EditText) caldero.findViewById(R.id.editPassword)).setText(password);
	}

	/**
	 * Each call takes the next started intent off the shadow's queue, so two calls check two
	 * launches in turn.
	 */
	private static Intent started(Activity from, Class<?> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The drawer's list once the infobox has filled it (with the settings and logout rows). */
	private static ListView drawer(MainNavigation main) throws Exception {
		// The one-element array lets the lambda hand the list it found back to this method.
		ListView[] list = new ListView[1];
		// The list only counts once it has at least 10 rows, which means the infobox has filled
		// it.
		waitFor(() -> (list[0] = find(main.getWindow().getDecorView(), MenuListView.class)) != null && list[0].getCount() >= 10);
		return list[0];
	}

	/**
	 * The adapter builds a new row view, so it shows the data as it is now and not the view on
	 * screen.
	 */
	private static View row(ListView drawer, int position) {
		return drawer.getAdapter().getView(position, null, drawer);
	}

	private static String text(ListView drawer, int position, int id) {
		TextView t = (TextView) row(drawer, position).findViewById(id);
		// A view that is not VISIBLE gives null, so an assertion on "1" also shows the counter is
		// visible.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	private static View statusDialog(MainNavigation main) {
		// This clicks the first view in the activity with the id buttonStatus, and the idle lets
		// the dialog show before it is read.
		main.findViewById(R.id.buttonStatus).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** MainNavigation has gone to Splash with logout; Splash logs out on the server. */
	private static Activity logoutOnSplash(MainNavigation main) throws Exception {
		// Logout is requested by a `logout` extra on the intent that starts Splash.
		assertTrue(main.isFinishing());
		Intent intent = started(main, Splash.class);
		assertTrue(intent.getBooleanExtra("logout", false));
		Activity splash = Robolectric.buildActivity(Splash.class, intent).setup().get();
		// The removal of sessionId shows that Splash's logout on the server has been answered.
		waitFor(() -> !prefs().contains("sessionId"));
		return splash;
	}

	/** The page that the browser or the WebView shows for the URL (redirects followed). */
	private static String page(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// With the start-of-input delimiter `\A`, the whole stream is read as one token.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
