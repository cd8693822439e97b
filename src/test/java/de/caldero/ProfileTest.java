package de.caldero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.caldero.mapi.GuestbookItem;
import de.caldero.misc.About;
import de.caldero.misc.Search;
import de.caldero.single.FeedSO;
import de.caldero.single.UserList;
import de.caldero.socialobject.OptinManager;

import helper.HTTPHelper;
import helper.TextViewIcon;
import helper.UnderlinedTextView;
import helper.Utils;
import helper.neu.AbstractListFragment;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profiles and their actions, blog, guestbook and user lists (J18, J19, J21, J22, J24) against the API replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ProfileTest extends ApiTest {

	/** The app's start with a stored session: MainNavigation on the feed, opt-in flags loaded. */
	static MainNavigation start(String user, String password) throws Exception {
		login(user, password);
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		waitFor(() -> OptinManager.getWriteNewMessage() != null);
		return main;
	}

	/** The profile the system search opens (misc.Search looks the name up first), once its menu is built. */
	static ActivityController<ProfileNavigation> profile(String username) throws Exception {
		final Search s = search(username);
		final ActivityController<ProfileNavigation> p = open(ProfileNavigation.class, shadowOf(s).getNextStartedActivity());
		waitFor(() -> menu(p.get()).contains(";17="));
		return p;
	}

	static Search search(String username) throws Exception {
		final Search s = Robolectric.buildActivity(Search.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, username))
				.setup().get();
		waitFor(() -> s.isFinishing());
		return s;
	}

	/** The options menu as the action bar builds it: ";id=title" per item. */
	static String menu(Activity a) {
		Menu m = build(a);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < m.size(); i++)
			sb.append(';').append(m.getItem(i).getItemId()).append('=').append(m.getItem(i).getTitle());
		return sb.toString();
	}

	static Menu build(Activity a) {
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	/** Taps the menu item (or submenu item) with this id. */
	static void click(Activity a, int id) {
		MenuItem item = build(a).findItem(id);
		assertNotNull("menu item " + id, item);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	/** Taps the positive button of the dialog on top, after typing into its field if text is given. */
	static void confirm(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (text != null)
			find(d.getWindow().getDecorView(), EditText.class).setText(text);
		((org.holoeverywhere.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@SuppressWarnings("unchecked")
	/** All text shown under root once the next frame is drawn. */
	static String shown(View root) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return text(root);
	}

	static String text(View root) {
		if (root.getVisibility() != View.VISIBLE)
			return "";
		if (root instanceof TextView)
			return ((TextView) root).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			sb.append(text(((ViewGroup) root).getChildAt(i)));
		return sb.toString();
	}

	/** Taps the first list row under root that shows this text. */
	static void tapRow(View root, String shown) {
		if (root instanceof ListView) {
			ListView l = (ListView) root;
			for (int i = 0; i < l.getChildCount(); i++)
				if (text(l.getChildAt(i)).contains(shown)) {
					l.performItemClick(l.getChildAt(i), l.getFirstVisiblePosition() + i, 0);
					return;
				}
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			tapRow(((ViewGroup) root).getChildAt(i), shown);
	}

	/** The page of the pager that shows this text. */
	static View page(View pager, String shown) {
		for (int i = 0; i < ((ViewGroup) pager).getChildCount(); i++)
			if (shown(((ViewGroup) pager).getChildAt(i)).contains(shown))
				return ((ViewGroup) pager).getChildAt(i);
		return null;
	}

	/** Selects a tab of the profile as a tap on it does. */
	static void tab(Activity a, int i) {
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(i).performClick();
	}

	/** The composer: types into its fields and taps send. */
	static About compose(Intent i, String title, String text) throws Exception {
		final About a = open(About.class, i).get();
		if (title != null)
			((TextView) a.findViewById(R.id.autoCompleteFriends)).setText(title);
		((TextView) a.findViewById(R.id.EditText02)).setText(text);
		click(a, 1022);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return a;
	}

	/** Hands the result of a finished screen back to the one that started it. */
	static void back(Activity to, final Activity from, Intent started) throws Exception {
		waitFor(() -> from.isFinishing());
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Opens the social object a row leads to, once its menu offers delete. */
	static ActivityController<FeedSO> openRow(Activity from, View list, String shown) throws Exception {
		tapRow(list, shown);
		final ActivityController<FeedSO> so = open(FeedSO.class, shadowOf(from).getNextStartedActivityForResult().intent);
		waitFor(() -> menu(so.get()).contains(";" + R.id.menu_item01 + "="));
		return so;
	}

	/** Deletes the opened entry from its menu and hands the result back to the list. */
	static void delete(Activity from, ActivityController<FeedSO> so) throws Exception {
		click(so.get(), R.id.menu_item01);
		confirm(null);
		back(from, so.get(), so.getIntent());
	}

	@Test
	public void profileOpensWithHeaderTabsAndAbout() throws Exception {
		start("ben", "ben123");
		final ProfileNavigation p = profile("anna").get();
		assertEquals("anna ♀ 24", p.getSupportActionBar().getTitle().toString());
		String header = text(p.findViewById(R.id.linProfile));
		assertTrue(header, header.contains("Berlin") && header.contains("Single") && header.contains("Online"));
		assertTrue(header, header.matches("(?s).*Berlin \\(\\d+ km\\).*"));
		PagerAdapter tabs = ((ViewPager) p.findViewById(R.id.pager)).getAdapter();
		assertEquals(4, tabs.getCount());
		assertEquals("FOTOS BLOG GÄSTEBUCH", tabs.getPageTitle(1) + " " + tabs.getPageTitle(2) + " " + tabs.getPageTitle(3));
		p.findViewById(R.id.linProfile).performClick();
		waitFor(() -> shown(p.findViewById(R.id.cabout)).contains("deutsch"));
		assertFalse(text(p.findViewById(R.id.cabout)).contains("Daten werden geladen"));
		// the city's icon, set once the header was laid out, is shown as high as its row less 4dp
		TextView city = (TextView) p.findViewById(R.id.textCity);
		assertEquals(city.getHeight() - (int) (4 * p.getResources().getDisplayMetrics().density),
				((BitmapDrawable) city.getCompoundDrawables()[0]).getBitmap().getHeight());
		// the helper text views take an icon before layout and a null text
		new TextViewIcon(p).setIcon(R.drawable.ic_icon_cake);
		new UnderlinedTextView(p).setText(null);
	}

	@Test
	public void profileActionsChangeTheServerAndTheMenu() throws Exception {
		start("anna", "anna123");
		final ProfileNavigation p = profile("emil").get();
		// reject, send, withdraw, send, fan, like, ban: each answer changes the menu ("" = no dialog)
		String[][] steps = { { "9", null, ";5=" }, { "5", "Hallo Emil", ";6=" }, { "6", null, ";5=" }, { "5", "Hallo", ";6=" },
				{ "10", "", ";11=" }, { "12", "", ";13=" }, { "15", null, ";16=" } };
		for (String[] s : steps) {
			click(p, Integer.parseInt(s[0]));
			if (!"".equals(s[1]))
				confirm(s[1]);
			waitFor(() -> menu(p).contains(s[2]));
		}
		// Opened again, the profile shows what the server holds: a fan, liked, banned; the ban dropped the request.
		final ProfileNavigation again = profile("emil").get();
		waitFor(() -> menu(again).contains(";13="));
		String m = menu(again);
		assertTrue(m, m.contains(";11=") && m.contains(";5=") && m.contains(";16="));
		click(again, 16);
		waitFor(() -> menu(again).contains(";15="));
		click(again, -2);
		Intent write = shadowOf(again).getNextStartedActivity();
		assertEquals("message emil", write.getStringExtra("modus") + " " + write.getStringExtra("receiver"));

		login("david", "david123");
		final ProfileNavigation anna = profile("anna").get();
		click(anna, 8);
		confirm(null);
		waitFor(() -> menu(anna).contains(";7="));
		click(anna, 7);
		confirm(null);
		waitFor(() -> menu(anna).contains(";5="));
		final ProfileNavigation ended = profile("anna").get();
		waitFor(() -> menu(ended).contains(";5="));
	}

	@Test
	public void blogEntryIsWrittenOpenedEditedAndDeleted() throws Exception {
		final MainNavigation main = start("anna", "anna123");
		tapDrawerRow(main, 0);
		waitFor(() -> main.findViewById(R.id.indicator) != null && ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount() == 4);
		tab(main, 2);
		waitFor(() -> menu(main).contains(";-110="));
		click(main, -110);
		IntentForResult write = shadowOf(main).getNextStartedActivityForResult();
		back(main, compose(write.intent, "Mein Tag", "Sonne am See."), write.intent);
		final View pager = main.findViewById(R.id.pager);
		waitFor(() -> shown(pager).contains("Mein Tag"));

		ActivityController<FeedSO> so = openRow(main, pager, "Mein Tag");
		assertEquals("Mein Tag", ((TextView) so.get().findViewById(R.id.title)).getText().toString());
		click(so.get(), R.id.menu_edit);
		IntentForResult edit = shadowOf(so.get()).getNextStartedActivityForResult();
		back(so.get(), compose(edit.intent, "Mein Tag am See", "Sonne am See."), edit.intent);
		back(main, so.get(), so.getIntent());
		waitFor(() -> shown(pager).contains("Mein Tag am See"));

		delete(main, openRow(main, pager, "Mein Tag am See"));
		waitFor(() -> !shown(pager).contains("Mein Tag am See"));
		click(main, 1700);
		waitFor(() -> shown(pager).contains("Rezept: Tiramisu") && !shown(pager).contains("Mein Tag"));
	}

	/** HTTPHelper, which sends the blog composer's entries: every form is posted, and the answer is read whole as UTF-8. */
	@Test
	public void httpHelperPostsEachFormAndReadsTheAnswerWhole() throws Exception {
		HTTPHelper h = new HTTPHelper();
		// a short URL, and an empty value
		String sid = new JSONObject(h.SendPost("login", "caldero_username=anna&caldero_password=anna123&save_login=", "")).getString("session_id");
		String text = new String(new char[200]).replace("\0", "€");
		String url = "anna/blog/create?__env=json&__auth=" + Utils.md5(sid + app().getString(R.string.apikey)) + "&__app=AndroidApp";
		assertEquals(text, new JSONObject(h.SendPost(url, "title=Preise&text=" + text, sid)).getString("text"));
	}

	@Test
	public void guestbookEntryIsWrittenOpenedAndDeleted() throws Exception {
		start("ben", "ben123");
		ActivityController<ProfileNavigation> c = profile("anna");
		final ProfileNavigation p = c.get();
		tab(p, 3);
		final View pager = p.findViewById(R.id.pager);
		waitFor(() -> shown(pager).contains("lange nicht gesehen"));
		assertTrue("pinned first", text(pager).indexOf("Schöne Fotos!") < text(pager).indexOf("lange nicht gesehen"));
		GuestbookItem entry = new GuestbookItem(call("anna/guestbook/0").getJSONArray("entrys").getJSONObject(0), "ben");
		assertEquals(entry.text + "<br>", entry.getText());
		p.findViewById(R.id.editGuestbook).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent write = shadowOf(p).getNextStartedActivity();
		c.pause().stop();
		final About a = compose(write, null, "Liebe Grüße von Ben!");
		waitFor(() -> a.isFinishing());
		c.restart().start().resume();
		waitFor(() -> shown(pager).contains("Liebe Grüße von Ben!"));

		ActivityController<FeedSO> so = openRow(p, pager, "Liebe Grüße von Ben!");
		assertTrue(shadowOf((WebView) so.get().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("Liebe Grüße von Ben!"));
		delete(p, so);
		waitFor(() -> !shown(pager).contains("Liebe Grüße von Ben!"));
		click(p, 1701);
		waitFor(() -> shown(pager).contains("lange nicht gesehen") && !shown(pager).contains("Liebe Grüße"));
	}

	@Test
	public void likersListOpensTheirProfiles() throws Exception {
		start("anna", "anna123");
		final UserList u = open(UserList.class, new Intent(app(), UserList.class).putExtra("type", "SocialObjectLikes")
				.putExtra("reference", "Profile_Blog_Entry|2___113").putExtra("title", "Gefällt diesen Mitgliedern")).get();
		waitFor(() -> shown(u.findViewById(R.id.list)).contains("aus München"));
		assertTrue(text(u.findViewById(R.id.list)).contains("aus Berlin"));
		tapRow(u.findViewById(R.id.list), "aus München");
		assertEquals("david", shadowOf(u).getNextStartedActivity().getStringExtra("username"));
	}

	@Test
	public void userListPagesThroughAllGuests() throws Exception {
		start("anna", "anna123");
		ActivityController<UserList> c = Robolectric.buildActivity(UserList.class,
				new Intent(app(), UserList.class).putExtra("type", "Event").putExtra("reference", "5")).create();
		c.get().getSupportFragmentManager().executePendingTransactions();
		// one guest a page, so the three guests of event 5 take three pages
		Field limit = AbstractListFragment.class.getDeclaredField("limit");
		limit.setAccessible(true);
		limit.setInt(c.get().getSupportFragmentManager().findFragmentByTag("userlist"), 1);
		final UserList u = c.visible().start().postCreate(null).resume().get();
		waitFor(() -> shown(u.findViewById(R.id.list)).contains("Köln"));
		String cities = text(u.findViewById(R.id.list));
		assertTrue(cities, cities.contains("Berlin") && cities.contains("Potsdam"));
	}

	@Test
	public void refusedWhereTheServerOrTheComposerSaysNo() throws Exception {
		start("emil", "emil123");
		// an unknown name opens no profile
		assertNull(shadowOf(search("niemand")).getNextStartedActivity());
		// david has banned emil: no guestbook tab, no fan or friend request, no "+" in david's blog
		final ProfileNavigation p = profile("david").get();
		assertEquals(3, ((ViewPager) p.findViewById(R.id.pager)).getAdapter().getCount());
		tab(p, 2);
		waitFor(() -> menu(p).contains(";1700="));
		String m = menu(p);
		assertFalse(m, m.contains(";10=") || m.contains(";5=") || m.contains(";-110="));
		// and the server takes no entry from him
		final About a = compose(new Intent(app(), About.class).putExtra("modus", "guestbook").putExtra("receiver", "david"), null,
				"Hallo David");
		waitFor(() -> "Das ist nicht möglich.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		// an empty guestbook composer closes on back
		About empty = open(About.class, new Intent(app(), About.class).putExtra("modus", "guestbook").putExtra("receiver", "anna")).get();
		((TextView) empty.findViewById(R.id.autoCompleteFriends)).setText("");
		empty.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(empty.isFinishing());
		// one character is too short for an entry; a blog entry without a title cannot be sent
		About shortText = compose(new Intent(app(), About.class).putExtra("modus", "guestbook").putExtra("receiver", "anna"), null, "x");
		assertEquals(shortText.getString(R.string.friend_giveinput), ((TextView) shortText.findViewById(R.id.EditText02)).getError().toString());
		About blog = open(About.class, new Intent(app(), About.class).putExtra("modus", "blog")).get();
		((TextView) blog.findViewById(R.id.EditText02)).setText("Ohne Titel");
		assertTrue(menu(blog).contains(";1023=") && !menu(blog).contains(";1022="));
	}

	@Test
	public void firstEntriesAppearInEmptyBlogAndGuestbook() throws Exception {
		start("emil", "emil123");
		final ProfileNavigation own = open(ProfileNavigation.class, new Intent(app(), ProfileNavigation.class).putExtra("username", "emil")).get();
		waitFor(() -> ((ViewPager) own.findViewById(R.id.pager)).getAdapter().getCount() == 4);
		// no photos yet: the photos tab says so
		settle();
		ViewPager tabs = (ViewPager) own.findViewById(R.id.pager);
		assertEquals(View.VISIBLE, ((android.support.v4.app.Fragment) tabs.getAdapter().instantiateItem(tabs, 1)).getView().findViewById(R.id.textNoPhotos).getVisibility());
		tab(own, 2);
		waitFor(() -> menu(own).contains(";-110="));
		final View blog = own.findViewById(R.id.pager);
		// an entry written elsewhere shows on the refresh after a composer left unsent
		call("emil/blog/create", "title", "Vom Laptop", "text", "Hallo.");
		click(own, -110);
		shadowOf(own).receiveResult(shadowOf(own).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		waitFor(() -> page(blog, "Vom Laptop") != null);
		click(own, -110);
		IntentForResult write = shadowOf(own).getNextStartedActivityForResult();
		back(own, compose(write.intent, "Erster Eintrag", "Hallo Welt."), write.intent);
		waitFor(() -> page(blog, "Erster Eintrag") != null);
		assertFalse(text(page(blog, "Erster Eintrag")).contains("Keine Einträge"));

		ActivityController<ProfileNavigation> c = profile("clara");
		tab(c.get(), 3);
		final View pager = c.get().findViewById(R.id.pager);
		waitFor(() -> page(pager, "Keine Einträge") != null);
		settle();
		c.get().findViewById(R.id.editGuestbook).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent gb = shadowOf(c.get()).getNextStartedActivity();
		c.pause().stop();
		final About a = compose(gb, null, "Hallo Clara!");
		waitFor(() -> a.isFinishing());
		c.restart().start().resume();
		waitFor(() -> shown(pager).contains("Hallo Clara!"));
	}
}
