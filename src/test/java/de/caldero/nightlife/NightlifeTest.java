/*
 * Tests the nightlife screens under the German locale against the API replacement: highlights and
 * search, events near the user, event detail with attend, check-in and check-out, galleries and
 * the photo viewer, and the route map. Location comes from the shadow LocationManager: locate
 * sends a fresh fix, and oldFix sets an hour-old last known one. The static helpers start each
 * next screen from the intent the previous one started, wait for lists, pagers and event content
 * to load, and read badges, dialog messages and the map camera. Most tests are chains of a tap,
 * next and a waitFor.
 */
package de.caldero.nightlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;

import de.caldero.ApiTest;
import de.caldero.MainNavigation;
import de.caldero.R;
import de.caldero.mapi.User;
import de.caldero.single.FeedSO;
import de.caldero.single.UserList;

import helper.neu.AbstractListFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The de-DE locale gives the German texts and dates asserted below, such as dd.MM.yyyy day
 * headers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class NightlifeTest extends ApiTest {

	/** Club Kosmos, where event 1 (running, with a special) takes place. */
	static final double[] KOSMOS = { 52.5075, 13.4263 };

	/** The headline or section title of each row; each row is also measured and drawn (its DateView with it). */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		// Footer rows, the paging loader, are left out.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Exactly 480 px wide and of unspecified height, so each row takes its natural height
			// before it is laid out and drawn.
			row.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
			row.layout(0, 0, 480, row.getMeasuredHeight());
			row.draw(new Canvas(Bitmap.createBitmap(480, row.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
			// The headline is preferred, with the section title as the fallback.
			TextView t = (TextView) (row.findViewById(R.id.headline) != null ? row.findViewById(R.id.headline) : row.findViewById(R.id.title));
			// A row with neither, such as the highlights' "more" row, reads "mehr".
			out.add(t == null ? "mehr" : t.getText().toString());
		}
		return out;
	}

	static void tap(ListView list, int pos) {
		// The position also serves as the item id.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	static void locate(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// The current time makes it a fresh fix.
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** A fix an hour old as the last known location: the screens wait for a fresh one. */
	static void oldFix(double lat, double lon) {
		Location old = new Location(LocationManager.GPS_PROVIDER);
		old.setLatitude(lat);
		old.setLongitude(lon);
		// 3600000 ms is one hour.
		old.setTime(System.currentTimeMillis() - 3600000);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, old);
	}

	@SuppressWarnings("unchecked")
	static <A extends Activity> A next(Activity from, Class<A> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// Checks the started class before building it, so a wrong screen fails here.
		assertEquals(type.getName(), i.getComponent().getClassName());
		return (A) Robolectric.buildActivity(type, i).setup().get();
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static void clickDialog(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Runs what the click posted before the test reads the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drawer row 6 of the start screen, with the highlights loaded. */
	static NightlifeIndex nightlife(String user, String password) throws Exception {
		login(user, password);
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		// Row 6 of the drawer opens the nightlife start fragment into R.id.content.
		tapDrawerRow(main, 6);
		NightlifeIndex f = (NightlifeIndex) main.getSupportFragmentManager().findFragmentById(R.id.content);
		// Waits until the highlights list has loaded.
		list(f.getView(), R.id.list);
		return f;
	}

	static ListView list(View root, int id) throws Exception {
		ListView list = (ListView) root.findViewById(id);
		// More items than footers means at least one real row has arrived.
		waitFor(() -> list.getAdapter() != null && list.getCount() > list.getFooterViewsCount());
		return list;
	}

	static NightlifeEvent event(int id) throws Exception {
		NightlifeEvent a = Robolectric.buildActivity(NightlifeEvent.class,
				new Intent(app(), NightlifeEvent.class).putExtra("eventId", id)).setup().get();
		// Waits for the content to show, then runs the remaining posted UI work.
		waitFor(() -> a.findViewById(R.id.eventContent).getVisibility() == View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static String badge(Activity a, int row) {
		// Each sub-page row carries its count in a buttonStatus view.
		return text(((LinearLayout) a.findViewById(R.id.subPages)).getChildAt(row).findViewById(R.id.buttonStatus));
	}

	static String message() {
		// The dialogs here are HoloEverywhere AlertDialogs, so the message view has that library's
		// id.
		return text(ShadowDialog.getLatestDialog().findViewById(org.holoeverywhere.R.id.message));
	}

	static Callable<Boolean> textIs(Activity a, int id, String text) {
		return () -> text(a, id).equals(text);
	}

	/** The viewer's intent as the gallery grid puts it. */
	static Intent photo(int picId) {
		// Gallery 61 titled Sommerfest, with the photo picked by id.
		return new Intent(app(), NightlifeEventpicsPhoto.class).putExtra("galleryId", 61).putExtra("photoId", picId).putExtra("title", "Sommerfest");
	}

	/** The viewer's pager once the gallery's photos and the shown photo's likes are loaded. */
	static ViewPager pager(Activity p) throws Exception {
		ViewPager pager = (ViewPager) p.findViewById(R.id.viewPager);
		// Waits for the photos, then lets the rest, such as the likes, settle.
		waitFor(() -> pager.getAdapter().getCount() > 0);
		settle();
		return pager;
	}

	static void clickAndWait(NightlifeEvent a, int button) throws Exception {
		String before = text(a, button);
		a.findViewById(button).performClick();
		// Done when the button's text changes or it disappears, e.g. "Ich bin dabei" becoming
		// "Doch nicht dabei".
		waitFor(() -> !text(a, button).equals(before) || a.findViewById(button).getVisibility() != View.VISIBLE);
	}

	// J31
	@Test
	public void startShowsHighlightsAndSearchesEventsAndGalleries() throws Exception {
		NightlifeIndex f = nightlife("anna", "anna123");
		ListView list = (ListView) f.getView().findViewById(R.id.list);
		// Two sections, events and photos, each ending in a "mehr" row.
		List<String> highlights = Arrays.asList("Events in deiner Nähe", "Ü30 Party", "Jazz am Kanal", "Kölsche Nacht", "mehr",
				"Eventfotos", "Sommerfest", "Karneval", "mehr");
		assertEquals(highlights, rows(list));
		SearchView search = find(f.getSupportActivity().getWindow().getDecorView(), SearchView.class);
		search.setQuery("bootshaus", false);
		// Moves the main looper clock on by 600 ms, so work the query posted with a delay of up to
		// that can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// and the search's next page, empty, has ended the paging
		waitFor(() -> rows(list).equals(Arrays.asList("Kölsche Nacht", "Karneval")) && list.getFooterViewsCount() == 0);
		// Clearing the query brings the highlights back.
		search.setQuery("", false);
		waitFor(() -> rows(list).equals(highlights));
	}

	// J32
	@Test
	public void eventsNearMeAreListedByDay() throws Exception {
		NightlifeIndex f = nightlife("anna", "anna123");
		// A fix in central Berlin, set before the list is opened.
		locate(52.52, 13.405);
		// Row 4 is the "mehr" row of the events section.
		tap((ListView) f.getView().findViewById(R.id.list), 4);
		NightlifeEventsHolder h = next(f.getSupportActivity(), NightlifeEventsHolder.class);
		List<String> rows = rows(list(h.findViewById(R.id.emptylayout), R.id.list));
		// Berlin only: a day header, the two events running now, the next day's header, the event in two days
		assertEquals(Arrays.asList(rows.get(0), "Ü30 Party", "Jazz am Kanal", rows.get(3), "Electro Night"), rows);
		// The two day headers differ, and the second is a German date: two digits, dot, two
		// digits, dot, four digits.
		assertTrue(!rows.get(0).equals(rows.get(3)) && rows.get(3).matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
	}

	// J33
	@Test
	public void attendAndCheckInChangeTheEvent() throws Exception {
		login("david", "david123");
		// david stands at the club.
		locate(KOSMOS[0], KOSMOS[1]);
		// Event 2 is not running, so it offers attending and no check-in.
		NightlifeEvent a = event(2);
		assertEquals("Electro Night", text(a, R.id.eventName));
		assertEquals(View.GONE, a.findViewById(R.id.buttonCheckin).getVisibility());
		clickAndWait(a, R.id.buttonAttend);
		assertEquals("Doch nicht dabei", text(a, R.id.buttonAttend));
		// The attendee count on sub-page row 1 rises to 2.
		assertEquals("2", badge(a, 1));

		// Event 1 is running: attending is hidden and check-in with the special is offered.
		a = event(1);
		assertEquals(View.GONE, a.findViewById(R.id.buttonAttend).getVisibility());
		assertEquals("Einchecken und Special sichern", text(a, R.id.buttonCheckin));
		clickAndWait(a, R.id.buttonCheckin);
		// The positive button confirms, and the special screen opens with david's name.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("david", text(next(a, NightlifeEventSpecial.class), R.id.username));
		// Reloaded, the event shows the check-in state.
		a = event(1);
		assertEquals("Auschecken", text(a, R.id.buttonCheckin));
		assertEquals("2", badge(a, 2));
		((LinearLayout) a.findViewById(R.id.subPages)).getChildAt(2).performClick();
		// Row 2 opens the check-in list for event 1.
		UserList u = next(a, UserList.class);
		assertEquals("EventCheckins", u.getIntent().getStringExtra("type"));
		assertEquals("1", u.getIntent().getStringExtra("reference"));
		ListView users = list(u.findViewById(R.id.emptylayout), R.id.list);
		List<String> names = new ArrayList<String>();
		// Only User items are counted, so other adapter rows are left out.
		for (int i = 0; i < users.getAdapter().getCount(); i++)
			if (users.getAdapter().getItem(i) instanceof User)
				names.add(((User) users.getAdapter().getItem(i)).getUsername());
		assertEquals(Arrays.asList("ben", "david"), names);
		((LinearLayout) a.findViewById(R.id.subPages)).getChildAt(3).performClick();
		// Row 3 opens the event's comments as a social object of type Event.
		Intent comments = shadowOf(a).getNextStartedActivity();
		assertEquals(FeedSO.class.getName(), comments.getComponent().getClassName());
		assertEquals("Event", comments.getStringExtra("socialObject_type"));
		assertEquals("1", comments.getStringExtra("socialObject_id"));
	}

	@Test
	public void galleryGridPagesAgainAfterARefresh() throws Exception {
		login("anna", "anna123");
		ActivityController<NightlifeEventpicsGalleryHolder> c = Robolectric.buildActivity(NightlifeEventpicsGalleryHolder.class,
				new Intent(app(), NightlifeEventpicsGalleryHolder.class).putExtra("galleryId", 61).putExtra("title", "Sommerfest")).create();
		// The pending transactions run after create, so the "eventpics" fragment exists before its
		// private limit is set.
		c.get().getSupportFragmentManager().executePendingTransactions();
		// one photo a page, so the three photos of the gallery take three pages
		Field limit = AbstractListFragment.class.getDeclaredField("limit");
		limit.setAccessible(true);
		limit.setInt(c.get().getSupportFragmentManager().findFragmentByTag("eventpics"), 1);
		// The rest of the lifecycle then runs with the limit of 1.
		NightlifeEventpicsGalleryHolder g = c.start().postCreate(null).resume().visible().get();
		GridView grid = (GridView) g.findViewById(R.id.ImageGrid);
		// Three pages loaded, one photo each.
		waitFor(() -> grid.getAdapter().getCount() == 3);
		settle();
		// The first item is kept to check below that the refresh replaced it.
		Object first = grid.getAdapter().getItem(0);
		// Menu item 1693 is the grid's refresh.
		shadowOf(g).clickMenuItem(1693);
		// the refreshed grid starts again at the first page and pages through all three again
		waitFor(() -> grid.getAdapter().getItem(0) != first && grid.getAdapter().getCount() == 3);
	}

	// J34
	@Test
	public void galleryPhotosOpenInTheViewer() throws Exception {
		NightlifeIndex f = nightlife("anna", "anna123");
		// Row 8 is the "mehr" row of the photo section.
		tap((ListView) f.getView().findViewById(R.id.list), 8);
		NightlifeEventpicsHolder h = next(f.getSupportActivity(), NightlifeEventpicsHolder.class);
		ListView galleries = list(h.findViewById(R.id.emptylayout), R.id.list);
		assertEquals(Arrays.asList("Sommerfest", "Karneval"), rows(galleries));
		tap(galleries, 0);
		NightlifeEventpicsGalleryHolder g = next(h, NightlifeEventpicsGalleryHolder.class);
		GridView grid = (GridView) g.findViewById(R.id.ImageGrid);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		assertEquals(View.GONE, g.findViewById(R.id.textNoPhotos).getVisibility());
		// Position 1 of the grid opens the viewer on pager item 1.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		NightlifeEventpicsPhoto p = next(g, NightlifeEventpicsPhoto.class);
		assertEquals("Sommerfest", p.getSupportActionBar().getTitle());
		ViewPager pager = pager(p);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("0", text(p, R.id.textLikes));
		// Menu item 10 likes the photo shown.
		shadowOf(p).clickMenuItem(10);
		waitFor(() -> text(p, R.id.textLikes).equals("1"));
		// opened again, the viewer loads the like from the replacement
		NightlifeEventpicsPhoto again = Robolectric.buildActivity(NightlifeEventpicsPhoto.class, photo(612)).setup().get();
		pager(again);
		assertEquals("1", text(again, R.id.textLikes));

		// Menu item 2 queues a download of the shown photo's PNG.
		shadowOf(p).clickMenuItem(2);
		DownloadManager dm = (DownloadManager) p.getSystemService(Context.DOWNLOAD_SERVICE);
		assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getUri().toString().endsWith("/img/g61_612.png"));
		// Menu item 3 shares through a chooser; the inner intent carries the photo's web address.
		shadowOf(p).clickMenuItem(3);
		Intent share = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(p.getString(R.string.base_normal) + "/61/photo/612", share.getStringExtra(Intent.EXTRA_TEXT));
		// The bottom overlay opens the photo's comments, id gallery___photo.
		p.findViewById(R.id.relOverlayBottom).performClick();
		FeedSO so = next(p, FeedSO.class);
		assertEquals("Eventpics", so.getIntent().getStringExtra("socialObject_type"));
		assertEquals("61___612", so.getIntent().getStringExtra("socialObject_id"));
	}

	// J35
	@Test
	public void routeShowsTheAddressAndTakesInTheEventAndTheUser() throws Exception {
		login("anna", "anna123");
		// the last known fix in Potsdam, then a fresh one in Hamburg
		oldFix(52.3906, 13.0645);
		NightlifeEvent a = event(1);
		((LinearLayout) a.findViewById(R.id.subPages)).getChildAt(0).performClick();
		NightlifeEventRoute r = next(a, NightlifeEventRoute.class);
		assertEquals("Karl-Marx-Allee 131a\n10243 Berlin", text(r, R.id.address));
		// The camera takes in the old fix and the club: south-west takes the smaller latitude and
		// longitude, north-east the larger.
		assertEquals("52.3906 13.0645 52.5075 13.4263", camera(r));
		locate(53.5511, 9.9937);
		// The fresh Hamburg fix replaces Potsdam: south 52.5075 and east 13.4263 from the club,
		// west 9.9937 and north 53.5511 from Hamburg.
		assertEquals("52.5075 9.9937 53.5511 13.4263", camera(r));
	}

	/** What the route's camera takes in once the fixes are handled: "south west north east". */
	static String camera(NightlifeEventRoute r) throws Exception {
		// Runs the fix handling before the bounds are read.
		shadowOf(Looper.getMainLooper()).idle();
		// The bounds are read by reflection from the private field of the map that the route's map
		// fragment holds.
		Field bounds = GoogleMap.class.getDeclaredField("bounds");
		bounds.setAccessible(true);
		LatLngBounds b = (LatLngBounds) bounds.get(((SupportMapFragment) r.getSupportFragmentManager().findFragmentById(R.id.map)).getMap());
		// Locale.ROOT keeps the decimal point, where de-DE would use a comma.
		return String.format(Locale.ROOT, "%.4f %.4f %.4f %.4f", b.southwest.latitude, b.southwest.longitude, b.northeast.latitude, b.northeast.longitude);
	}

	@Test
	public void checkInOnlyNearTheEventAndCheckOut() throws Exception {
		login("david", "david123");
		// 2 km east of the club: attend instead of check-in; the special needs a check-in
		locate(KOSMOS[0], KOSMOS[1] + 0.0295);
		NightlifeEvent a = event(1);
		assertEquals(View.GONE, a.findViewById(R.id.buttonCheckin).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.buttonSpecial).getVisibility());
		// Attending shows the special button, which only brings an alert without a check-in.
		clickAndWait(a, R.id.buttonAttend);
		a.findViewById(R.id.buttonSpecial).performClick();
		assertEquals(a.getString(R.string.nightlife_action_special_alert), message());
		// Tapping attend again asks first; confirming goes back to "Ich bin dabei".
		a.findViewById(R.id.buttonAttend).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(textIs(a, R.id.buttonAttend, "Ich bin dabei"));

		// at the jazz bar: an event without special checks in without the offer, and checks out after asking
		locate(52.4929, 13.3859);
		// Event 7 at the jazz bar has no special, so the check-in finishes without the offer.
		a = event(7);
		clickAndWait(a, R.id.buttonCheckin);
		assertEquals("Auschecken", text(a, R.id.buttonCheckin));
		// Sub-page row 1 shows 1 after the check-in.
		assertEquals("1", badge(a, 1));
		// Checking out asks first; confirming brings back "Einchecken".
		a.findViewById(R.id.buttonCheckin).performClick();
		assertEquals(a.getString(R.string.nightlife_action_checkout_confirm_message), message());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(textIs(a, R.id.buttonCheckin, "Einchecken"));
		// After the check-out two sub-page rows remain.
		assertEquals(2, ((LinearLayout) a.findViewById(R.id.subPages)).getChildCount());
	}

	@Test
	public void viewerUnlikesAndKeepsTheShownPhotoWhenRecreated() throws Exception {
		login("anna", "anna123");
		// The controller is kept so the screen can be recreated.
		ActivityController<NightlifeEventpicsPhoto> c = Robolectric.buildActivity(NightlifeEventpicsPhoto.class, photo(612)).setup();
		NightlifeEventpicsPhoto p = c.get();
		// swiped to photo 611, which anna likes: the like item unlikes it
		pager(p).setCurrentItem(0);
		settle();
		shadowOf(p).clickMenuItem(10);
		waitFor(textIs(p, R.id.textLikes, "0"));
		// recreated (turned), the viewer stays on the photo shown, with the count from the replacement
		c.recreate();
		assertEquals(0, pager(c.get()).getCurrentItem());
		assertEquals("0", text(c.get(), R.id.textLikes));
	}

	@Test
	public void viewerOfAnUnknownPhotoShowsTheFirstWithItsComments() throws Exception {
		login("anna", "anna123");
		// An unknown photo id falls back to the first photo, page 0.
		NightlifeEventpicsPhoto p = Robolectric.buildActivity(NightlifeEventpicsPhoto.class, photo(999)).setup().get();
		assertEquals(0, pager(p).getCurrentItem());
		// the comments are those of the photo shown
		p.findViewById(R.id.relOverlayBottom).performClick();
		// The comments opened are those of 611, the photo shown.
		assertEquals("61___611", shadowOf(p).getNextStartedActivity().getStringExtra("socialObject_id"));
	}

	@Test
	public void screensWaitForAFreshLocationFix() throws Exception {
		login("anna", "anna123");
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Before any fix the events screen asks for the current location.
		NightlifeEventsHolder h = Robolectric.buildActivity(NightlifeEventsHolder.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(h.getString(R.string.allowCurrentLocation), text(h, R.id.loaderText));
		// an hour old fix 2 km away: the event offers attending until the fresh fix at the club comes
		oldFix(KOSMOS[0], KOSMOS[1] + 0.0295);
		NightlifeEvent a = event(1);
		assertEquals(View.GONE, a.findViewById(R.id.buttonCheckin).getVisibility());
		// One fresh fix at the club reaches both open screens.
		locate(KOSMOS[0], KOSMOS[1]);
		// Row 1, after the day header, is the first event now listed.
		assertEquals("Ü30 Party", rows(list(h.findViewById(R.id.emptylayout), R.id.list)).get(1));
		waitFor(() -> a.findViewById(R.id.buttonCheckin).getVisibility() == View.VISIBLE);
		// Once served, the screens have removed all their location listeners.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void unknownEventShowsTheServersMessage() throws Exception {
		login("anna", "anna123");
		// Event 99 is unknown to the replacement.
		NightlifeEvent a = Robolectric.buildActivity(NightlifeEvent.class, new Intent(app(), NightlifeEvent.class).putExtra("eventId", 99)).setup().get();
		waitFor(() -> "Dieses Event gibt es nicht.".equals(ShadowToast.getTextOfLatestToast()));
		// The content stays hidden after the server's message.
		assertEquals(View.GONE, a.findViewById(R.id.eventContent).getVisibility());
	}
}
