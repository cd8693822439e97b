/*
 * Tests the news feed that the main screen shows, using Robolectric. Each test logs in, builds
 * MainNavigation and waits in feedList until a feed tab's list has rows. It then reads the rows,
 * clicks or long-presses them, or scrolls for more. rowTexts renders every adapter position
 * through getView, so it sees each item the adapter holds and not only the laid-out children. A
 * dialog helper must run after the long press that opens its dialog, because it reads
 * ShadowDialog's latest dialog.
 */
package de.caldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;

import de.caldero.mapi.FeedItem;
import de.caldero.misc.About;
import de.caldero.misc.MenuListView;
import de.caldero.single.FeedSO;
import de.caldero.socialobject.OptinManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J09 news feed and J10 status, from MainNavigation's drawer. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends ApiTest {

	@Test
	public void feedFromDrawerShowsItemsOfEachTypeAndOpensOne() throws Exception {
		login("anna", "anna123");
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		tapDrawer(main, R.string.main_news);
		// Tab 0 is the feed the drawer tap just chose; feedList blocks until its list has at least
		// two children.
		ListView list = feedList(main, 0);
		List<String> rows = rowTexts(list);
		assertEquals("Endlich Wochenende! Wer kommt mit ins Kino?", rows.get(0));
		assertTrue(rows.contains("Ü30 Party - Club Kosmos ")); // Event
		// A blog entry's row joins its title and its text with a newline.
		assertTrue(rows.contains("Konzertkritik\nLaut, schnell und großartig.")); // blog entry
		assertTrue(rows.contains("hat die Angabe „Musik“ geändert: Jazz, Soul")); // profile change
		// the body of a status is its text alone (no title), and a photo (neither) has none
		List<String> bodies = new ArrayList<String>();
		// Walks adapter items rather than rows. String.matches must match the whole type, so only
		// the exact types Microblog and Profile_Photos_Photo are collected.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			JSONObject item = (JSONObject) list.getAdapter().getItem(i);
			// Adapter positions can hold null, and those are skipped before the type is read.
			if (item != null && item.getString("socialObjectType").matches("Microblog|Profile_Photos_Photo"))
				bodies.add(new FeedItem(null, null, item, main).getBody());
		}
		// The status is the first matching item because it heads the list, so the first collected
		// body is its text.
		assertEquals("Endlich Wochenende! Wer kommt mit ins Kino?", bodies.get(0));
		// The list itself is the failure message, so a failing run prints every collected body.
		assertTrue(bodies.toString(), bodies.contains(null));

		// Clicking position 0 opens the top status. The started intent is then taken from the
		// shadow's queue, not run.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(FeedSO.class.getName(), next.getComponent().getClassName());
		assertEquals("Microblog", next.getStringExtra("socialObject_type"));
		// The id extra is compared as the exact string.
		assertEquals("1___101", next.getStringExtra("socialObject_id"));
	}

	@Test
	public void statusFromFeedMenuShowsInTheReloadedFeed() throws Exception {
		login("anna", "anna123");
		ActivityController<MainNavigation> controller = Robolectric.buildActivity(MainNavigation.class).setup();
		MainNavigation main = controller.get();
		// The list is captured before anything is posted; after the resume the test expects this
		// same instance to show the new status.
		final ListView list = feedList(main, 0);
		shadowOf(main).clickMenuItem(-4);
		final About about = Robolectric.buildActivity(About.class, shadowOf(main).getNextStartedActivity()).setup().get();
		EditText status = (EditText) about.findViewById(R.id.EditText02);
		// The first save runs with the field empty and must leave an error on it. The second save,
		// after text is set, must finish the screen.
		shadowOf(about).clickMenuItem(1022);
		assertNotNull(status.getError());
		status.setText("Heute grillen wir im Park!");
		shadowOf(about).clickMenuItem(1022);
		// The save completes asynchronously, so the test polls isFinishing before it reads the
		// toast.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return about.isFinishing();
			}
		});
		assertEquals("Dein Status wurde gespeichert.", ShadowToast.getTextOfLatestToast());

		// Pausing and resuming the same controller is what must make the feed reload.
		controller.pause().resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rowTexts(list).get(0).equals("Heute grillen wir im Park!");
			}
		});
	}

	@Test
	public void longPressDeletesOwnItemOrOpensProfileTabsAndPaging() throws Exception {
		login("anna", "anna123");
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		final ListView list = feedList(main, 0);
		// a status posted now shows only in the tab loaded after it: the tabs differ at the first row
		call("index/setStatus", "statusText", "Heute grillen wir im Park!");
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Moving the pager to page 1 is what creates the second tab's fragment, which feedList
		// then waits for.
		pager.setCurrentItem(1);
		final ListView all = feedList(main, 1);
		settle();
		assertEquals("Heute grillen wir im Park!", rowTexts(all).get(0));

		// each tab deletes the entry pressed in it, and takes it out of its own list
		all.getChildAt(0).performLongClick();
		chooseFromDialog("Eintrag löschen");
		// Deleting the new status lets the next entry, the earlier status, move up to row 0.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rowTexts(all).get(0).startsWith("Endlich Wochenende!");
			}
		});
		// In tab 0 the earlier status is first. Deleting it leaves the entry starting "Konzert
		// heute!" at the top.
		list.getChildAt(0).performLongClick();
		chooseFromDialog("Eintrag löschen");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rowTexts(list).get(0).startsWith("Konzert heute!");
			}
		});
		list.getChildAt(0).performLongClick();
		// That row's dialog must offer exactly one entry, to open the profile, and no delete.
		assertEquals(Arrays.asList("Profil öffnen: ben"), dialogItems());
		chooseFromDialog("Profil öffnen: ben");
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileNavigation.class.getName(), profile.getComponent().getClassName());
		assertEquals("ben", profile.getStringExtra("username"));

		assertTrue(rowTexts(all).contains("Die besten Clubs in Köln\nFünf Adressen für lange Nächte am Rhein."));
		final int firstPage = all.getAdapter().getCount();
		// Selecting the second-to-last row must fetch another page. The wait ends once the count
		// grows beyond the first page's size.
		all.setSelection(firstPage - 2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return all.getAdapter().getCount() > firstPage;
			}
		});
	}

	@Test
	public void shortVideoLinkShowsTheVideosThumbnail() throws Exception {
		login("anna", "anna123");
		call("index/setStatus", "statusText", "Schau mal youtu.be");
		// The later status comes first in the feed, so row 0 carries the link with the path abc123
		// and row 1 carries the bare host.
		call("index/setStatus", "statusText", "Liebe Grüße: youtu.be/abc123");
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		ListView list = feedList(main, 0);
		// The thumbnail address is built from the path after the host and is read from AQuery's
		// URL tag on imgOne.
		assertEquals("http://i2.ytimg.com/vi/abc123/0.jpg", list.getAdapter().getView(0, null, list).findViewById(R.id.imgOne).getTag(AQuery.TAG_URL));
		// a post that ends at the link's host names no video
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.imgOne).getVisibility());
	}

	// ---- helpers shared by the tests of this issue

	/** Taps the drawer row with this label. */
	static void tapDrawer(Activity main, int label) {
		// Only the first MenuListView found in the window is searched.
		MenuListView menu = find(main.getWindow().getDecorView(), MenuListView.class);
		String text = main.getString(label);
		// Each row is rendered fresh and its menuText is compared with the label. The first match
		// is clicked with position and id both i.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			if (text.equals(((TextView) row.findViewById(R.id.menuText)).getText().toString())) {
				menu.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no drawer row " + text);
	}

	/** The list of feed tab 0 (yours) or 1 (all), once it shows items and the opt-in flags are known. */
	static ListView feedList(final MainNavigation main, final int tab) throws Exception {
		// A one-element array lets the anonymous Callable hand back the list it found.
		final ListView[] list = new ListView[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
				// Before the pager exists there is nothing to inspect, so the wait goes on.
				if (pager == null)
					return false;
				// instantiateItem gives the tab's fragment; its view stays null until the fragment
				// has been created.
				View v = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, tab)).getView();
				list[0] = v == null ? null : (ListView) v.findViewById(R.id.list);
				// A list with zero or one child keeps the wait going, as does an unset
				// write-comment flag.
				return list[0] != null && list[0].getAdapter() != null && list[0].getChildCount() > 1
						&& OptinManager.getWriteComment() != null;
			}
		});
		return list[0];
	}

	/** The text of each feed row as the list shows it. */
	static List<String> rowTexts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Rows without a centertext view are skipped. Indexes in the result can therefore
			// drift from adapter positions.
			if (row != null && row.findViewById(R.id.centertext) != null)
				texts.add(((TextView) row.findViewById(R.id.centertext)).getText().toString());
		}
		return texts;
	}

	/**
	 * Reads the first ListView in the latest dialog. Each label is the item's toString, so items
	 * must render their text that way.
	 */
	static List<String> dialogItems() {
		List<String> items = new ArrayList<String>();
		ListView l = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			items.add(l.getAdapter().getItem(i).toString());
		return items;
	}

	/** Picks the item with this text in the latest dialog's list. */
	static void chooseFromDialog(String item) {
		Dialog d = ShadowDialog.getLatestDialog();
		ListView l = find(d.getWindow().getDecorView(), ListView.class);
		// indexOf returns the first matching label, or -1 when no item matches. The assertion then
		// fails with the item text as its message.
		int i = dialogItems().indexOf(item);
		assertTrue(item, i >= 0);
		// A freshly rendered row is passed as the clicked view, with position and id both i.
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
	}

}
