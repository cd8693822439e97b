/*
 * Tests the ways into the app from outside its normal screens: the Facebook button on Splash, the
 * home-screen widget with its WidgetService, text shared by another app, deep links, and the rate
 * prompt that MainNavigation shows at start. Shared text and links go through IntentReceiver,
 * which the tests reach by resolving an intent against the app's intent filters, the way the
 * system does. The widget tests build a widget, pass the service intents the app queued into one
 * WidgetService controller with `run`, and read the widget's views. This works because the
 * ProviderUpdates shadow, set up in @Config, passes each update sent for the whole provider on to
 * every widget id. The rate tests clear or back-date two announcement preferences to make the
 * prompt show, and read the answers from the server's Stored.rates().
 */
package de.caldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import apistub.Stored;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.gson.JsonObject;

import de.caldero.announcements.AnnouncementRateApp;
import de.caldero.misc.About;
import de.caldero.misc.IntentReceiver;
import de.caldero.misc.Widget;
import de.caldero.misc.WidgetService;
import de.caldero.single.FeedSO;
import de.caldero.single.PhotoSingle;

import java.time.Duration;
import java.util.Calendar;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Facebook login, the widget, shared text, deep links and the rate prompt (J03, J36-J38, J40). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ElsewhereTest.ProviderUpdates.class)
public class ElsewhereTest extends ApiTest {

	/**
	 * The key is built from the rate announcement's class name, and it is set to true once the
	 * prompt has been answered.
	 */
	private static final String DONT_SHOW_AGAIN = "announcement." + AnnouncementRateApp.class.getName() + ".dontShowAgain";
	/** When an announcement was last shown: at most one a day. */
	private static final String LAST_VIEW = "announcement.lastView";

	@Test
	public void facebookLoginOpensNoSessionAndSplashStaysUsable() throws Exception {
		Activity main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		Activity splash = Robolectric.buildActivity(Splash.class, started(main, Splash.class)).setup().get();
		// Dialogs are reset so that the null check below only sees dialogs shown after the
		// Facebook click.
		ShadowDialog.reset();
		splash.findViewById(R.id.buttonFacebook).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The Facebook login ends in the failed state, and the next checks show Splash is left as
		// it was.
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
		// facebook/connect is never sent: its token would be stored first
		assertFalse(prefs().contains("access_token"));
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
		// The login button still starts the Caldero screen after the failed Facebook attempt.
		splash.findViewById(R.id.buttonLogin).performClick();
		started(splash, Caldero.class);
	}

	@Test
	public void widgetShowsFeedItemAndCounter() throws Exception {
		login("anna", "anna123");
		// MainNavigation stores the feed list and the infobox in the preferences, and the widget
		// service reads them from there.
		Robolectric.buildActivity(MainNavigation.class).setup();
		waitFor(() -> prefs().contains("feedlist") && prefs().contains("infobox"));
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		int id = widgets.createWidget(Widget.class, R.layout.widget);
		// Creating the widget runs the provider, which sets the widget flag that the service
		// checks.
		assertTrue(prefs().getBoolean("widget", false));
		// `run(null)` builds the service from the first start the app queued and passes on the
		// rest.
		ServiceController<WidgetService> service = run(null);
		View widget = widgets.getViewFor(id);
		// `text` gives null for hidden views, so the error text and the login button must both be
		// hidden for a logged-in user.
		assertNull(text(widget, R.id.textError));
		assertNull(text(widget, R.id.loginButton));
		// anna's seed: a message, a mail, a friend request and a guestbook entry unread
		assertEquals("4", text(widget, R.id.textCounter));
		// a random item of the feed that the app loaded (owner, age, action line; its date below); a tap opens it
		String top = text(widget, R.id.toptext);
		assertTrue(text(widget, R.id.bottomtext).length() > 0);
		// The tap starts an activity from the application context, so it is read from the
		// application's shadow.
		widget.findViewById(R.id.RelativeLayout03).performClick();
		Intent open = shadowOf((Application) app()).getNextStartedActivity();
		// A photo item opens with a url extra, and other items open with a socialObject_id extra.
		String opened = open.hasExtra("url") ? open.getStringExtra("url") : open.getStringExtra("socialObject_id");
		boolean shown = false;
		JSONArray items = new JSONObject(prefs().getString("feedlist", "")).getJSONArray("socialstream");
		// The item is chosen at random, so the loop accepts any stored item whose header and
		// opened target match the widget.
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i), owner = item.getJSONObject("soOwner");
			String so = item.getString("socialObjectId");
			// The header is user name, a sex sign and age: an owner ben with sex 2 and age 30
			// starts "ben♂, 30", and sex 1 would give the ♀ sign.
			shown |= top.startsWith(owner.getString("username") + (owner.getInt("sex") == 1 ? "\u2640" : "\u2642") + ", "
					+ owner.getInt("age")) && top.endsWith(item.getString("actionLine"))
					&& (opened.equals(so) || opened.equals(so.replace("___", "/photos/show/0/") + "/0?__env=json"));
		}
		assertTrue(top + " / " + opened, shown);

		// a feed list that carries its own infobox, with none stored apart
		JSONObject feed = new JSONObject(prefs().getString("feedlist", ""));
		feed.put("infobox", new JSONObject(prefs().getString("infobox", "")).getJSONObject("infobox"));
		prefs().edit().putString("feedlist", feed.toString()).remove("infobox").commit();
		// The UPDATEFEED start is queued for the service that is already running, which
		// `run(service)` then feeds it.
		app().startService(new Intent(WidgetService.UPDATEFEED, null, app(), WidgetService.class));
		run(service);
		assertNull(text(widget, R.id.textError));
		// The counter is still 4, now read from the infobox inside the feed list.
		assertEquals("4", text(widget, R.id.textCounter));
	}

	@Test
	public void widgetLoggedOutShowsLoginThenAppRefreshesItAndDisableStopsIt() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		int id = widgets.createWidget(Widget.class, R.layout.widget);
		// Without a login the service shows only the login button: no feed text and no counter.
		ServiceController<WidgetService> service = run(null);
		View widget = widgets.getViewFor(id);
		assertNull(text(widget, R.id.toptext));
		assertNull(text(widget, R.id.textCounter));
		widget.findViewById(R.id.loginButton).performClick();
		assertEquals(MainNavigation.class.getName(), shadowOf((Application) app()).getNextStartedActivity().getComponent().getClassName());

		// after login the app's infobox load starts the service again, which shows the feed
		login("anna", "anna123");
		Robolectric.buildActivity(MainNavigation.class).setup();
		waitFor(() -> prefs().contains("feedlist") && prefs().contains("infobox"));
		// Logging in asked for WidgetService to stop, so the old controller is destroyed and a new
		// one is built from the queued start.
		assertEquals(WidgetService.class.getName(), shadowOf((Application) app()).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		service = run(null);
		assertEquals("4", text(widget, R.id.textCounter));
		assertTrue(text(widget, R.id.toptext).length() > 0);
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// the next update comes 4 s before the next 6-hour block (local time)
		Calendar next = Calendar.getInstance();
		// Adding 4 s to the alarm must land exactly on a 6-hour block: a run at 13:20 gives an
		// alarm at 17:59:56, which becomes 18:00:00.
		next.setTimeInMillis(shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() + 4000);
		assertEquals(0, next.get(Calendar.HOUR_OF_DAY) % 6);
		assertEquals(0, next.get(Calendar.MINUTE) + next.get(Calendar.SECOND));
		// The block must also be at most 6 hours and 8 seconds away from now.
		assertTrue(next.getTimeInMillis() - System.currentTimeMillis() <= 6 * 60 * 60 * 1000 + 8000);

		// The disable broadcast goes straight to the provider, which clears the widget flag.
		widgets.getAppWidgetProviderFor(id).onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertFalse(prefs().getBoolean("widget", true));
		run(service);
		// Run again after the disable, the service stops itself and leaves no alarm scheduled.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void sharedTextIsPostedAsStatus() throws Exception {
		login("anna", "anna123");
		String text = "Geteilt: Sonnenaufgang am Hafen";
		// `share` returns the IntentReceiver that is showing the chooser dialog.
		Activity receiver = share(text);
		ListView choice = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The first choice, "Status", opens the About composer with the shared text filled in.
		assertEquals("Status", choice.getAdapter().getItem(0).toString());
		choice.performItemClick(null, 0, 0);
		About about = Robolectric.buildActivity(About.class, started(receiver, About.class)).setup().get();
		assertEquals(text, ((EditText) about.findViewById(R.id.EditText02)).getText().toString());
		shadowOf(about).clickMenuItem(1022);
		// The status is saved by a request, so the test waits until About finishes.
		waitFor(() -> about.isFinishing());
		assertEquals("Dein Status wurde gespeichert.", ShadowToast.getTextOfLatestToast());
		// The newest item of the first feed page must be the status that was just posted, owned by
		// anna.
		JSONObject newest = call("index/0").getJSONArray("socialstream").getJSONObject(0);
		assertEquals(text, newest.getJSONObject("rawData").getString("statusMsg"));
		assertEquals("anna", newest.getJSONObject("soOwner").getString("username"));
	}

	@Test
	public void sharedTextChoicesOpenTheirComposerAndCancelFinishes() throws Exception {
		String[] modes = { "message", "mail", "guestbook" };
		// Choices 1 to 3 map in order to the modes in `modes`: choice 2 gives "mail".
		for (int i = 1; i <= 3; i++) {
			Activity receiver = share("Hallo");
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
			Intent about = started(receiver, About.class);
			assertEquals(modes[i - 1], about.getStringExtra("modus"));
			assertEquals("Hallo", about.getStringExtra("text"));
			assertTrue(receiver.isFinishing());
		}
		Activity receiver = share("Hallo");
		// Cancelling the chooser finishes the receiver without starting any screen.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(receiver.isFinishing());
		assertNull(shadowOf(receiver).getNextStartedActivity());
	}

	@Test
	public void deepLinksOpenTheirScreens() throws Exception {
		login("anna", "anna123");
		// A link with no path opens the main screen.
		assertEquals(MainNavigation.class.getName(), link("caldero://").getComponent().getClassName());

		Intent profile = link("caldero://ben");
		assertEquals(ProfileNavigation.class.getName(), profile.getComponent().getClassName());
		assertEquals("ben", profile.getStringExtra("username"));

		Intent blog = link("caldero://ben/blog/entry/113/");
		assertEquals(FeedSO.class.getName(), blog.getComponent().getClassName());
		assertEquals("Profile_Blog_Entry", blog.getStringExtra("socialObject_type"));
		// The socialObject_id extra is sent back to the server, whose answer shows the link
		// reached the right blog entry.
		String so = "socialobject/Profile_Blog_Entry/" + blog.getStringExtra("socialObject_id");
		assertEquals("Konzertkritik", call(so).getJSONObject("data").getString("blogTitle"));
		// a shortlink without the closing slash
		assertEquals(blog.getStringExtra("socialObject_id"), link("caldero://ben/blog/entry/113").getStringExtra("socialObject_id"));

		// the feed's photo link (to its comments) and a photo in an album
		Intent comments = link("caldero://ben/photos/204/#comments_new");
		assertEquals(PhotoSingle.class.getName(), comments.getComponent().getClassName());
		assertTrue(comments.getBooleanExtra("comingFromFeed", false));
		// The url extra is an API path, so `call` fetches the photo it names.
		assertEquals("204", call(comments.getStringExtra("url")).getJSONObject("img").getString("content_id"));
		Intent photo = link("caldero://anna/photos/photo/12/203");
		assertEquals(PhotoSingle.class.getName(), photo.getComponent().getClassName());
		JSONObject img = call(photo.getStringExtra("url")).getJSONObject("img");
		assertEquals("203", img.getString("content_id"));
		assertEquals("12", img.getString("albumid"));

		// A forum link is passed on as a web address on the server's www path.
		assertEquals(Uri.parse("http://localhost:8465/www/forum/7/402"), link("caldero://forum/7/402").getData());
		// An unsupported link starts nothing and shows the not-supported toast.
		assertNull(link("caldero://0"));
		assertEquals(app().getString(R.string.intentreceiver_notsupported), ShadowToast.getTextOfLatestToast());

		// a linked photo is offered in the browser
		assertNull(link("caldero://ben/photos/linkedPhoto/5"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(receiver).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost:8465/www/ben/photos/linkedPhoto/5", browser.getDataString());
	}

	@Test
	public void ratePromptSendsLowRatingWithFeedback() throws Exception {
		login("anna", "anna123");
		// The first start shows the prompt and stores when it was shown.
		Robolectric.buildActivity(MainNavigation.class).setup();
		// shown at most once a day: not at the next start, but again a day later
		ShadowDialog.reset();
		Robolectric.buildActivity(MainNavigation.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
		// Setting the last view 25 hours back (25 × 3600000 ms) puts it more than a day ago.
		prefs().edit().putLong(LAST_VIEW, System.currentTimeMillis() - 25 * 3600000L).commit();
		Robolectric.buildActivity(MainNavigation.class).setup();
		View rate = ShadowDialog.getLatestDialog().findViewById(R.id.rateButton);
		// The rate button stays disabled until a star is chosen.
		assertFalse(rate.isEnabled());
		ShadowDialog.getLatestDialog().findViewById(R.id.rateStar2).performClick();
		rate.performClick();
		// A two-star rating leads to a feedback dialog whose view is an EditText.
		android.app.AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(feedback).getView()).setText("Mehr Emojis bitte");
		feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// answered: the server has it, and the prompt does not come back
		waitFor(() -> prefs().getBoolean(DONT_SHOW_AGAIN, false));
		// Exactly one rating reaches the server, carrying the chosen stars and the note.
		assertEquals(1, Stored.rates().size());
		JsonObject sent = Stored.rates().get(0);
		assertEquals(1, sent.get("user").getAsInt());
		assertEquals(1, sent.get("referer").getAsInt());
		assertEquals(2, sent.get("rating").getAsInt());
		assertEquals("Mehr Emojis bitte", sent.get("note").getAsString());
		// Only LAST_VIEW is cleared, so the answered flag alone must keep the prompt away.
		prefs().edit().remove(LAST_VIEW).commit();
		ShadowDialog.reset();
		Robolectric.buildActivity(MainNavigation.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void ratePromptHighRatingOffersStoreAndWaitsFiveDaysAfterInstall() throws Exception {
		login("anna", "anna123");
		// five stars; "OK" opens the store page (referer 3), "Nein, danke" does not (referer 4)
		int[][] answers = { { DialogInterface.BUTTON_POSITIVE, 3 }, { DialogInterface.BUTTON_NEGATIVE, 4 } };
		for (int[] answer : answers) {
			// Both keys are cleared in each round, so the prompt shows again.
			prefs().edit().remove(DONT_SHOW_AGAIN).remove(LAST_VIEW).commit();
			MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
			ShadowDialog.getLatestDialog().findViewById(R.id.rateStar5).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.rateButton).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(answer[0]).performClick();
			waitFor(() -> prefs().getBoolean(DONT_SHOW_AGAIN, false));
			// The newest stored rating belongs to this round's answer.
			JsonObject sent = Stored.rates().get(Stored.rates().size() - 1);
			assertEquals(answer[1], sent.get("referer").getAsInt());
			assertEquals(5, sent.get("rating").getAsInt());
			Intent store = shadowOf(main).getNextStartedActivity();
			// Only the OK answer starts the store page.
			assertEquals(answer[1] == 3 ? "https://play.google.com/store/apps/details?id=de.caldero" : null,
					store == null ? null : store.getDataString());
		}
		assertEquals(2, Stored.rates().size());
		// updated four days ago: no prompt yet
		prefs().edit().remove(DONT_SHOW_AGAIN).remove(LAST_VIEW).commit();
		// The package's lastUpdateTime is set 4 days back (4 × 86400000 ms), and with that no
		// prompt appears, though both keys are cleared.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).lastUpdateTime = System.currentTimeMillis() - 4 * 86400000L;
		ShadowDialog.reset();
		Robolectric.buildActivity(MainNavigation.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}

	/**
	 * These are the same default preferences the app reads, through the holoeverywhere
	 * PreferenceManager.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	private static Intent started(Activity from, Class<?> screen) {
		// Each call takes the next started intent off the queue and checks which screen it
		// targets.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The IntentReceiver that link opened last. */
	private static Activity receiver;

	/** Opens the link the way the system does (through the app's intent filter); what IntentReceiver started. */
	private static Intent link(String uri) {
		// The BROWSABLE category makes the intent look like a link opened from a browser.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(IntentReceiver.class.getName(), app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		receiver = Robolectric.buildActivity(IntentReceiver.class, view).setup().get();
		// This is null when IntentReceiver started nothing.
		return shadowOf(receiver).getNextStartedActivity();
	}

	/** Another app shares the text with this one: its chooser shows. */
	private static Activity share(String text) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		// The send intent must resolve to IntentReceiver, just as a link does.
		assertEquals(IntentReceiver.class.getName(), app().getPackageManager().resolveActivity(send, 0).activityInfo.name);
		return Robolectric.buildActivity(IntentReceiver.class, send).setup().get();
	}

	/** Starts the services that the app asked for into the running one, as the system does. */
	private static ServiceController<WidgetService> run(ServiceController<WidgetService> service) {
		Intent next;
		// Every queued start goes to one service: the first builds and creates it when none is
		// given, and each one is then passed to startCommand.
		while ((next = shadowOf((Application) app()).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(WidgetService.class, next).create();
			service.withIntent(next).startCommand(0, 0);
		}
		// Two seconds of looper time let the service's posted and delayed work finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return service;
	}

	private static String text(View widget, int id) {
		TextView t = widget.findViewById(id);
		// A view that is not VISIBLE gives null, so a null check also shows the view is hidden.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	/** Hands the views that the app gives its provider to each of its widgets, as the home screen does. */
	@Implements(AppWidgetManager.class)
	public static class ProviderUpdates extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// The update sent for the whole provider is passed on to each widget id, so getViewFor
			// shows what the app set.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}
}
