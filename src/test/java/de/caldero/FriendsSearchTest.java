/*
 * Tests the friends lists and the member search grid, using Robolectric. openDrawerRow waits for
 * the start fragment tagged feed before it taps a drawer row, then the tests locate a list or the
 * grid. waitForCount polls an adapter's count and then measures and lays the view out at 480 by
 * 800, so that getChildAt returns real rows. Names come from the adapter's JSONObject items, not
 * from row views. Menus and dialogs are driven through ShadowDialog's latest dialog, and the main
 * looper is idled afterwards so posted work runs before the next assertion.
 */
package de.caldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import de.caldero.cache.JsonHelper;
import de.caldero.misc.About;
import de.caldero.misc.Search;
import de.caldero.search.SearchGallery;

import helper.JQuery;
import helper.neu.CalderoAdapterSectioned;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendsSearchTest extends ApiTest {

	/** J25: online and all lists, the friends cache, long press -> write, accept a request. */
	@Test
	public void friendsAcceptRequestAndWrite() throws Exception {
		login("anna", "anna123");
		MainNavigation main = openDrawerRow(5);
		// friendsList picks lists by view id, and 2 is the list of all friends.
		ListView all = friendsList(main, 2);
		waitForCount(all, 2);
		// List 0 holds just one of the two friends.
		assertEquals(Arrays.asList("ben"), names(friendsList(main, 0)));
		assertEquals(Arrays.asList("ben", "clara"), names(all));
		// Loading the lists must also fill the friends cache, read back through the content
		// resolver.
		assertEquals(Arrays.asList("ben", "clara"), JsonHelper.getInstance().getFRIENDS(app().getContentResolver()));

		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		pager.setCurrentItem(2);
		// Position 1 is the second row, so the context menu belongs to clara and the write intent
		// must name her as receiver.
		longPress(all, 1);
		clickMenuItem(app().getString(R.string.friendslist_newmessage));
		Intent write = shadowOf(main).getNextStartedActivity();
		assertEquals(About.class.getName(), write.getComponent().getClassName());
		assertEquals("message", write.getStringExtra("modus"));
		assertEquals("clara", write.getStringExtra("receiver"));

		pager.setCurrentItem(0);
		// The requests list is found by id 1 after the pager returns to page 0.
		ListView requests = friendsList(main, 1);
		waitForCount(requests, 1);
		// Tapping the single request opens its dialog; accepting it must empty the requests
		// adapter.
		requests.performItemClick(requests.getChildAt(0), 0, 0);
		clickMenuItem(app().getString(R.string.notifications_acceptfa));
		waitForCount(requests, 0);

		// The drawer row is tapped again and the all list looked up anew. It must now hold the
		// accepted requester as a third friend.
		tapDrawerRow(main, 5);
		all = friendsList(main, 2);
		waitForCount(all, 3);
		assertEquals(Arrays.asList("ben", "clara", "emil"), names(all));
		// the fast scroller's letters B, C, E: each row is in its own
		Adapter a = all.getAdapter();
		// The list may wrap its adapter, for example for a fast scroller or header, so it is
		// unwrapped to reach the sectioned adapter.
		CalderoAdapterSectioned letters = (CalderoAdapterSectioned) (a instanceof WrapperListAdapter ? ((WrapperListAdapter) a).getWrappedAdapter() : a);
		// Names starting B, C and E give three sections, and rows 0, 1 and 2 map to sections 0, 1
		// and 2.
		assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(letters.getSectionForPosition(0), letters.getSectionForPosition(1), letters.getSectionForPosition(2)));
		// cleared while shown, the list drops its rows
		letters.clear();
		waitForCount(all, 0);
		assertEquals(0, all.getChildCount());
	}

	/** J26: the member grid, a username search and long press -> write message. */
	@Test
	public void memberSearch() throws Exception {
		login("anna", "anna123");
		MainNavigation main = openDrawerRow(4);
		GridView grid = (GridView) main.findViewById(R.id.grid);
		// Four members are expected before the search; the logged-in user is not among them.
		waitForCount(grid, 4);
		assertEquals(Arrays.asList("ben", "clara", "david", "emil"), names(grid));

		com.actionbarsherlock.widget.SearchView search = findAll(main.getWindow().getDecorView(),
				com.actionbarsherlock.widget.SearchView.class).get(0);
		// The second argument submits the query, so the grid reloads rather than only showing the
		// text.
		search.setQuery("cla", true);
		waitForCount(grid, 1);
		// The name cell joins the username with the female sign and a number.
		assertEquals("clara \u264035", ((TextView) grid.getChildAt(0).findViewById(R.id.textUserName)).getText().toString());

		// The long press goes to the overlay above the cell, which starts the mode whose entry
		// clickDescribed then finds by its description.
		grid.getChildAt(0).findViewById(R.id.imageOverlay).performLongClick();
		clickDescribed(main, app().getString(R.string.search_writemessage));
		Intent write = shadowOf(main).getNextStartedActivity();
		assertEquals(About.class.getName(), write.getComponent().getClassName());
		assertEquals("message", write.getStringExtra("modus"));
		assertEquals("clara", write.getStringExtra("receiver"));

		// JQuery's item listeners on adapter views that are no lists: a grid takes the long-click
		// listener, HoloEverywhere's spinner is passed over
		final boolean[] taken = new boolean[1];
		// The flag array lets the lambda record that it ran.
		AdapterView.OnItemLongClickListener longClick = (p, v, i, id) -> taken[0] = true;
		new JQuery(main).id(grid).itemLongClicked(longClick);
		// The grid's listener is called directly to prove that JQuery attached it.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		assertTrue(taken[0]);
		// Nothing is asserted here; the chain on the spinner must simply complete without
		// throwing.
		new JQuery(main).id(new org.holoeverywhere.widget.Spinner(main)).itemClicked((p, v, i, id) -> { }).itemLongClicked(longClick);
		// the whole text reaches the server, its "&" included: no member is called so
		search.setQuery("an & be", true);
		// Zero hits shows the query was not cut at "&", which would have left "an " and matched
		// members.
		waitForCount(grid, 0);
	}

	/** J27: the filter screen saves its choices in pref searchurl and the grid shows what matches them. */
	@Test
	public void searchFilters() throws Exception {
		login("ben", "ben123");
		MainNavigation main = openDrawerRow(4);
		GridView grid = (GridView) main.findViewById(R.id.grid);
		waitForCount(grid, 4);
		clickDescribed(main, app().getString(R.string.searchfilter_options));
		// The filter screen is the fragment tagged settings, and its rows sit in R.id.list.
		ListView rows = (ListView) main.getSupportFragmentManager().findFragmentByTag("settings").getView().findViewById(R.id.list);
		waitForCount(rows, 6);
		// Row 1 with the female choice is expected to save "&gender=1". The tap on row 5 alone,
		// with no dialog, is expected to save "&online=1".
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		clickMenuItem(app().getString(R.string.searchfilter_female));
		rows.performItemClick(rows.getChildAt(5), 5, 5);
		clickDescribed(main, "Done");
		waitForCount(grid, 1);
		// Only one member matches both filters together.
		assertEquals(Arrays.asList("anna"), names(grid));
		// An empty default keeps the contains checks failing if nothing was saved.
		String saved = android.preference.PreferenceManager.getDefaultSharedPreferences(app()).getString("searchurl", "");
		assertTrue(saved, saved.contains("&gender=1") && saved.contains("&online=1"));
		clickDescribed(main, app().getString(R.string.searchfilter_options));
		rows = (ListView) main.getSupportFragmentManager().findFragmentByTag("settings").getView().findViewById(R.id.list);
		waitForCount(rows, 6);
		// Reopened, row 1 must show the chosen label again, so the screen reads its choice back.
		assertEquals(app().getString(R.string.searchfilter_female), ((TextView) rows.getChildAt(1).findViewById(R.id.value)).getText().toString());
	}

	/** Clicks the action bar or action mode entry with this description. */
	private static void clickDescribed(MainNavigation main, String description) {
		// Searches every view in the window. String.valueOf turns a missing description into the
		// text "null", so such views do not match a real description.
		for (View v : findAll(main.getWindow().getDecorView(), View.class))
			if (description.equals(String.valueOf(v.getContentDescription()))) {
				v.performClick();
				// Idling the main looper runs whatever the click posted before the caller goes on.
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		// No view with that description fails the test at once instead of timing out later.
		throw new AssertionError("nothing described " + description);
	}

	/** J28: the system search opens the profile of the user searched for. */
	@Test
	public void systemSearchOpensProfile() throws Exception {
		login("anna", "anna123");
		final Search search = Robolectric.buildActivity(Search.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ben")).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return search.isFinishing();
			}
		});
		Intent profile = shadowOf(search).getNextStartedActivity();
		assertEquals(ProfileNavigation.class.getName(), profile.getComponent().getClassName());
		assertEquals("ben", profile.getStringExtra("username"));
	}

	/** A suggestion (ACTION_VIEW) naming no user ends the search silently. */
	@Test
	public void systemSearchUnknownUserFinishesSilently() throws Exception {
		login("anna", "anna123");
		final Search search = Robolectric.buildActivity(Search.class,
				new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.EXTRA_DATA_KEY, "niemand")).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return search.isFinishing();
			}
		});
		// Finishing with neither a started activity nor a toast is the silent outcome.
		assertNull(shadowOf(search).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
	}

	/** Each filter of pref searchurl narrows the grid (seen by ben in Potsdam); "0" means any. */
	@Test
	public void filterRules() throws Exception {
		login("ben", "ben123");
		MainNavigation main = openDrawerRow(4);
		GridView grid = (GridView) main.findViewById(R.id.grid);
		waitForCount(grid, 4);
		SearchGallery gallery = (SearchGallery) main.getSupportFragmentManager().findFragmentByTag("search");
		// Each case is the searchurl value followed by the usernames expected, in grid order. For
		// example {"&gender=2", "david", "emil"} expects two cells. The last case sets every
		// filter to 0 and keeps all four.
		String[][] cases = { { "&age_from=20&age_to=40", "anna", "clara" }, { "&gender=2", "david", "emil" },
				{ "&distance=300", "anna", "clara" }, { "&haspic=1", "anna", "david", "emil" },
				{ "&single=1", "anna", "clara", "david" }, { "&online=1", "anna", "david" },
				{ "&gender=0&distance=0&haspic=0&single=0&online=0", "anna", "clara", "david", "emil" } };
		for (String[] c : cases) {
			// commit writes synchronously, so reload reads the new value.
			android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("searchurl", c[0]).commit();
			gallery.reload();
			// The count to wait for is the case length minus its URL entry.
			waitForCount(grid, c.length - 1);
			// The filter string is the failure message, naming the case that broke.
			assertEquals(c[0], Arrays.asList(c).subList(1, c.length), names(grid));
		}
	}

	/** Pages follow offset + limit until hasMore is false; a search without hits offers the filter. */
	@Test
	public void pagingAndNoHits() throws Exception {
		login("anna", "anna123");
		MainNavigation main = openDrawerRow(4);
		GridView grid = (GridView) main.findViewById(R.id.grid);
		waitForCount(grid, 4);
		SearchGallery gallery = (SearchGallery) main.getSupportFragmentManager().findFragmentByTag("search");
		// With limit 3 the four members take two pages: offset 0 yields three and offset 3 yields
		// the fourth. After that, hasMoreItems must be false.
		gallery.reload("search/members?limit=3&offset=0");
		waitForCount(grid, 4);
		assertEquals(Arrays.asList("ben", "clara", "david", "emil"), names(grid));
		assertFalse(gallery.hasMoreItems());

		findAll(main.getWindow().getDecorView(), com.actionbarsherlock.widget.SearchView.class).get(0).setQuery("xyz", true);
		waitForCount(grid, 0);
		TextView empty = (TextView) main.findViewById(R.id.loaderText);
		// An empty result shows the no-entries text in loaderText.
		assertEquals(app().getString(R.string.guestbooklist_noentries), empty.getText().toString());
		// The text view may not take clicks itself, so tap climbs to the first clickable ancestor.
		tap(empty);
		// The tap must open the filter screen, tagged settings.
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("settings"));
	}

	/** Rejecting removes the request and makes no friend; a user without friends or requests sees "no entries". */
	@Test
	public void rejectAndEmptyLists() throws Exception {
		login("anna", "anna123");
		MainNavigation main = openDrawerRow(5);
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		pager.setCurrentItem(0);
		ListView requests = friendsList(main, 1);
		waitForCount(requests, 1);
		requests.performItemClick(requests.getChildAt(0), 0, 0);
		// Rejecting must empty the requests list like accepting does, but the all list must stay
		// at its two friends.
		clickMenuItem(app().getString(R.string.notifications_rejectfa));
		waitForCount(requests, 0);
		tapDrawerRow(main, 5);
		waitForCount(friendsList(main, 2), 2);
		assertEquals(Arrays.asList("ben", "clara"), names(friendsList(main, 2)));

		// A second login switches accounts, and a new MainNavigation is built for that user.
		login("emil", "emil123");
		main = openDrawerRow(5);
		final TextView loader = (TextView) main.findViewById(R.id.textLoader);
		final String none = app().getString(R.string.guestbooklist_noentries);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return none.equals(loader.getText().toString());
			}
		});
		// The all list must stay empty, not merely unloaded.
		assertEquals(0, friendsList(main, 2).getAdapter().getCount());
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
		// On page 0 the loader must show the text and also be visible.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return none.equals(loader.getText().toString()) && loader.getVisibility() == View.VISIBLE;
			}
		});
	}

	private MainNavigation openDrawerRow(int row) throws Exception {
		final MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		// Waiting for the start fragment tagged feed puts the drawer tap after the initial screen
		// is in place.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.getSupportFragmentManager().findFragmentByTag("feed") != null;
			}
		});
		tapDrawerRow(main, row);
		return main;
	}

	/** Friendslist's lists by view id: 0 online, 1 requests, 2 all. */
	private static ListView friendsList(MainNavigation main, int id) {
		// Matches the raw view ids 0, 1 and 2 among the pager's lists, and the first list with
		// that id is returned.
		for (ListView l : findAll(main.findViewById(R.id.viewpager), ListView.class))
			if (l.getId() == id)
				return l;
		throw new AssertionError("no list " + id);
	}

	private static void waitForCount(final AbsListView list, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the count is polled; rows are not created until the layout below.
				return list.getAdapter().getCount() == n;
			}
		});
		// An exact 480 by 800 measure and layout makes the list create its children, so getChildAt
		// can return rows after a data change.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	private static List<String> names(AbsListView list) throws Exception {
		List<String> out = new ArrayList<String>();
		Adapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			out.add(((JSONObject) a.getItem(i)).getString("username"));
		return out;
	}

	/** What a long press on a row does when no item long-click listener takes it. */
	private static void longPress(ListView list, int position) {
		// The adapter position is turned into a child index. For example, position 1 with first
		// visible position 0 is child 1.
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
	}

	/** Taps the entry with this title in the open (context) menu dialog. */
	private static void clickMenuItem(String title) {
		// Only the first ListView in the latest dialog is searched, matched by each item's
		// toString.
		ListView items = findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				// A null view is passed, so listeners must not rely on the clicked row view.
				items.performItemClick(null, i, i);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	/** A tap: the view, or the first ancestor that takes clicks, handles it. */
	private static void tap(View v) {
		// Climbs parents until one takes clicks.
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

}
