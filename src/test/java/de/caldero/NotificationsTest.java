/*
 * Robolectric tests of the notification list and of push delivery. They cover the list's paging
 * and seen marking, long-press actions, the screen each notification type opens, the notification
 * posted for a push, and the one-time push registration. Tests log in, often switch to a second
 * account to create items through call, then switch back and drive MainNavigation directly. The
 * helpers at the end fake a GCM delivery, pick context-menu entries by title, wait on drawer
 * counters and list sizes, and force a layout so the ListView has child rows to press.
 */
package de.caldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;

import de.caldero.mapi.NotificationItem;
import de.caldero.messages.Conversation;
import de.caldero.misc.MenuListView;
import de.caldero.single.Mail;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends ApiTest {

	@Test
	public void listPagesMarksSeenAndOpensItem() throws Exception {
		login("ben", "ben123");
		// Twenty messages on top of the receiver's 17 fixture notifications make 37: the first
		// page shows 30, and selecting row 29 loads the remaining seven.
		for (int i = 0; i < 20; i++)
			call("message/send", "receiver", "anna", "msgText", "Hallo " + i);
		login("anna", "anna123");
		MainNavigation main = openDrawerRow(3);
		ListView list = (ListView) main.findViewById(R.id.list);
		waitForCount(list, 30);
		// Newest first: the last message sent, number 19, is row 0.
		assertEquals("Neue Nachricht: Hallo 19", rowText(list, 0, R.id.bottomtext));
		list.setSelection(29);
		waitForCount(list, 37);
		// After the list has loaded, the infobox reports zero unseen notifications.
		assertEquals(0, call("infobox").getInt("ticker_unseen"));
		// getView builds a row view for the click even when row 0 is not laid out.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Conversation.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("msgid"));
	}

	@Test
	public void pushShowsNotificationThatOpensItsScreen() throws Exception {
		login("anna", "anna123");
		ActivityController<MainNavigation> c = Robolectric.buildActivity(MainNavigation.class).setup();
		final MainNavigation main = c.get();
		// The counter of drawer row 2 reads 1 before the push and 2 after it, so the push updated
		// the drawer.
		waitForCounter(main, 2, "1");
		login("ben", "ben123");
		call("message/send", "receiver", "anna", "msgText", "Bist du da?");
		login("anna", "anna123");
		// The push carries the id of the newest notification, read from a one-item page of the
		// list.
		push("MESSAGE::NEW", call("notifications/list/1/0").getJSONArray("items").getJSONObject(0).getString("id"), "ben");
		waitForCounter(main, 2, "2");
		// The notification is posted under the app-name string id; its text is the push's message
		// extra, which push builds as Neu von plus the sender.
		Notification n = shadowOf(notificationManager()).getNotification(R.string.app_name);
		assertEquals("Neu von ben", shadowOf(n).getContentText());

		// Android pauses a resumed singleTop activity around onNewIntent.
		c.pause().newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume();
		// A one-element array lets the callable hand the started intent out of the wait.
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return (next[0] = shadowOf(main).getNextStartedActivity()) != null;
			}
		});
		// Delivering the notification's saved intent to the running activity starts the
		// conversation with partner 2.
		assertEquals(Conversation.class.getName(), next[0].getComponent().getClassName());
		assertEquals("2", next[0].getStringExtra("msgid"));
	}

	@Test
	public void longPressOpensProfileOrDeletesAndMenuDeletesAll() throws Exception {
		login("anna", "anna123");
		MainNavigation main = openDrawerRow(3);
		ListView list = (ListView) main.findViewById(R.id.list);
		waitForCount(list, 17);
		// Row 2's context menu can open the author's profile; ProfileNavigation receives the user
		// name as its username extra.
		longPress(list, 2);
		clickMenuItem(app().getString(R.string.notifications_openprofile));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileNavigation.class.getName(), next.getComponent().getClassName());
		assertEquals("emil", next.getStringExtra("username"));

		// Deleting row 1 takes it off the list and the server: 17 becomes 16, and the server's
		// countTotal agrees. The old row 2 moves up into row 1.
		longPress(list, 1);
		clickMenuItem(app().getString(R.string.menu_deleteentry));
		waitForCount(list, 16);
		assertEquals("Freundschaftsanfrage: Hallo Anna, wir kennen uns vom Sommerfest!", rowText(list, 1, R.id.bottomtext));
		assertEquals(16, call("notifications/list/30/0").getInt("countTotal"));
		// Deleted meanwhile on another device: the row stays and the server's answer shows.
		call("notifications/delete/" + ((NotificationItem) list.getAdapter().getItem(0)).getId());
		// Row 0 is already gone on the server, so its delete ends in the server's error toast and
		// the list keeps 16 rows.
		longPress(list, 0);
		clickMenuItem(app().getString(R.string.menu_deleteentry));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Diese Benachrichtigung gibt es nicht.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		waitForCount(list, 16);

		// Menu item 10233 empties the list, and the server's total drops to zero.
		shadowOf(main).clickMenuItem(10233);
		waitForCount(list, 0);
		assertEquals(0, call("notifications/list/30/0").getInt("countTotal"));
	}

	@Test
	public void eachKindOpensItsScreenWithItsItem() throws Exception {
		login("ben", "ben123");
		// One mail so that a mail notification exists; with the 17 fixture notifications that
		// makes 18 rows, and its mail_id is the extra expected below.
		call("email/send", "receiver", "anna", "subject", "Kino?", "content", "Heute um acht?");
		login("anna", "anna123");
		String mailId = call("email/0").getJSONArray("messages").getJSONObject(0).getString("mail_id");
		MainNavigation main = openDrawerRow(3);
		ListView list = (ListView) main.findViewById(R.id.list);
		waitForCount(list, 18);
		Map<String, String> opened = new TreeMap<String, String>();
		// Each row is clicked and the started screen is recorded as its short class name followed
		// by the present extras, in the key order of the array. A message row, for example, gives
		// Conversation 2 1 recv. Keyed by type, the map compares regardless of row order.
		for (int i = 0; i < 18; i++) {
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			Intent next = shadowOf(main).getNextStartedActivity();
			String c = next.getComponent().getClassName(), d = c.substring(c.lastIndexOf('.') + 1);
			for (String k : new String[] { "msgid", "channel", "mailid", "folder", "socialObject_type", "socialObject_id", "url", "username" })
				if (next.hasExtra(k))
					d += " " + next.getExtras().get(k);
			opened.put(((NotificationItem) list.getAdapter().getItem(i)).getType(), d);
		}
		// Photo rows open PhotoSingle with only a url extra; the first %s is the path segment
		// before /photos, the second the photo id.
		String photo = "PhotoSingle %s/photos/show/0/%s/0?__env=json";
		String[] expected = { "MESSAGE::NEW", "Conversation 2 1 recv", "MAIL::NEW", "Mail " + mailId + " 0",
				"PROFILE::GB::ENTRY", "FeedSO Profile_Guestbook_Entry 1___502", "MICROBLOG::LIKE", "FeedSO Microblog 1___101",
				"SOCIALOBJECT::MENTIONED_USER", "FeedSO Microblog 2___102", "NIGHTLIFE::LINKED_USER", "FeedSO Eventpics 61___612",
				"FRIENDS::REQUEST", "ProfileNavigation emil", "PROFILE::VISIT", "ProfileNavigation david",
				"MEMBER::BUDDY_BIRTHDAY", "ProfileNavigation clara", "PROFILE::NEW_FAN", "ProfileNavigation ben",
				"EVENTS::INVITATION", "FeedSO Event 1", "FORUM::COMMENT", "FeedSO Forum_Post 7___402",
				"PROFILE::BLOG::LINK", "FeedSO Profile_Blog_Entry 2___113", "PROFILE::BLOG::COMMENT", "FeedSO Profile_Blog_Entry 1___111",
				"PROFILE::MEDIA::COMMENT", String.format(photo, 1, 201), "PROFILE::MEDIA::PHOTO_LIKE", String.format(photo, 1, 203),
				"PROFILE::MEDIA::LINKED_USER", String.format(photo, 2, 204), "PROFILE::MEDIA::COMMENT_LINKED", String.format(photo, 4, 205) };
		Map<String, String> want = new TreeMap<String, String>();
		// expected alternates type and description; the pairs go into a TreeMap so assertEquals
		// compares whole maps.
		for (int i = 0; i < expected.length; i += 2)
			want.put(expected[i], expected[i + 1]);
		assertEquals(want, opened);
	}

	@Test
	public void pushAnsweredByOpenListPostsNoNotificationOtherwiseItStartsTheApp() throws Exception {
		login("anna", "anna123");
		MainNavigation main = openDrawerRow(2);
		final ListView list = (ListView) main.findViewById(R.id.list);
		// The messages list is open with its two rows when the push arrives.
		waitForCount(list, 2);
		login("ben", "ben123");
		call("message/send", "receiver", "anna", "msgText", "Bist du da?");
		login("anna", "anna123");
		// The open list handles this message push: row 0 shows the new text, and no notification
		// is posted.
		push("MESSAGE::NEW", "0", "ben");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rowText(list, 0, R.id.bottomtext).equals("Bist du da?");
			}
		});
		assertEquals(0, shadowOf(notificationManager()).size());

		// Nothing answers a mail push: its notification starts the app, which opens the mail.
		login("ben", "ben123");
		call("email/send", "receiver", "anna", "subject", "Kino?", "content", "Heute um acht?");
		login("anna", "anna123");
		// The newest notification is the mail's; it supplies both the push id and the data.mailId
		// expected below.
		JSONObject n = call("notifications/list/1/0").getJSONArray("items").getJSONObject(0);
		push("MAIL::NEW", n.getString("id"), "ben");
		// The notification's saved intent starts a fresh MainNavigation, which must open Mail with
		// that mail id; the notification is gone afterwards.
		Intent open = shadowOf(shadowOf(notificationManager()).getNotification(R.string.app_name).contentIntent).getSavedIntent();
		final MainNavigation started = Robolectric.buildActivity(MainNavigation.class, open).setup().get();
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return (next[0] = shadowOf(started).getNextStartedActivity()) != null;
			}
		});
		assertEquals(Mail.class.getName(), next[0].getComponent().getClassName());
		assertEquals(n.getJSONObject("data").getString("mailId"), next[0].getStringExtra("mailid"));
		assertEquals(0, shadowOf(notificationManager()).size());
	}

	@Test
	public void registersForPushOnceWhereTheServicesFrameworkIsInstalled() throws Exception {
		login("anna", "anna123");
		// A fixed device id; the final unregister call uses it in its path and succeeds only if
		// this registration reached the server.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		ShadowApplication shadowApp = shadowOf((Application) app());
		// Without the services framework package, starting the app starts no service.
		Robolectric.buildActivity(MainNavigation.class).setup();
		assertNull(shadowApp.getNextStartedService());
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		// Once the package is installed, the next start asks for a registration, and running that
		// intent through the push service registers on the server.
		shadowOf(app().getPackageManager()).installPackage(gsf);
		Robolectric.buildActivity(MainNavigation.class).setup();
		Intent register = shadowApp.getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, register).create().get().onHandleIntent(register);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GCMRegistrar.isRegisteredOnServer(app());
			}
		});
		// A third start starts no service, since the registration is already known.
		Robolectric.buildActivity(MainNavigation.class).setup();
		assertNull(shadowApp.getNextStartedService());
		assertTrue(call("push/unregister/a1b2c3").getBoolean("success"));
	}

	// ---- helpers

	/** Delivers a push as the GCM receiver does and runs the app's push service on it. */
	static void push(String type, String notificationId, String from) {
		// The library's receiver gets the intent and starts the push service; its onHandleIntent
		// then runs on the test thread, and idling the main looper runs the UI work it posted
		// before the caller checks.
		new GCMBroadcastReceiver().onReceive(app(), new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type)
				.putExtra("notificationId", notificationId).putExtra("from", from).putExtra("message", "Neu von " + from));
		Intent intent = shadowOf((Application) app()).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static NotificationManager notificationManager() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static void longPress(ListView list, int position) {
		// getChildAt counts only visible children, so the adapter position is shifted by the first
		// visible one; the context menu dialog is posted, hence the idle.
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickMenuItem(String title) {
		// Entries are matched by the text of any TextView in a row of the first ListView in the
		// latest dialog; rows without views cannot match, and a missing title fails the test.
		ListView items = findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		for (int i = 0; i < items.getChildCount(); i++)
			for (TextView t : findAll(items.getChildAt(i), TextView.class))
				if (title.equals(t.getText().toString())) {
					items.performItemClick(items.getChildAt(i), i, i);
					shadowOf(Looper.getMainLooper()).idle();
					return;
				}
		throw new AssertionError("no menu item " + title);
	}

	static void waitForCounter(final MainNavigation main, final int row, final String count) throws Exception {
		// Each check builds a fresh view for the drawer row from the adapter, so the counter
		// follows the adapter's current data.
		final ListView drawer = findAll(main.getWindow().getDecorView(), MenuListView.class).get(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View v = drawer.getAdapter().getView(row, null, drawer);
				TextView t = (TextView) v.findViewById(R.id.buttonStatus);
				return t.getVisibility() == View.VISIBLE && count.equals(t.getText().toString());
			}
		});
	}

	/**
	 * Returns the activity rather than a fragment and runs no pending fragment transactions;
	 * callers look up the list on the activity.
	 */
	static MainNavigation openDrawerRow(int row) throws Exception {
		final MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		tapDrawerRow(main, row);
		return main;
	}

	static void waitForCount(final ListView list, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each check measures and lays out at 480x800 so the ListView creates child rows
				// for longPress and clickMenuItem; the footer is subtracted so n counts items
				// only.
				layout(list);
				return list.getAdapter() != null
						&& list.getAdapter().getCount() - list.getFooterViewsCount() == n;
			}
		});
	}

	static void layout(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

}
