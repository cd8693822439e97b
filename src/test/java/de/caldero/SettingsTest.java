/*
 * Drives the settings screen, its Info page and the in-app browser under Robolectric, building
 * each next activity from the intent the previous one started. Because the shadowed WebView only
 * reports the URL it was last given, browse loads that session redirect URL by hand. It takes the
 * session cookie from the first answer, then loads the redirect target or posts to a form action
 * with that cookie. The opt-in test checks two things: the comment field opens the opt-in page,
 * and once the JavaScript bridge reports agreement, a tap on the field starts nothing.
 */
package de.caldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import de.caldero.about.Index;
import de.caldero.misc.Preferences;
import de.caldero.misc.WebActivity;
import de.caldero.single.FeedSO;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J07 settings and Info, J41 the in-app browser with the session redirect, and the opt-in gate of J11. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ApiTest {

	@Test
	public void settingsRowOpensItsPageInTheBrowserAndInfoShowsTheVersion() throws Exception {
		// With a session in place MainNavigation shows the feed; without one it goes to Splash
		// instead.
		login("anna", "anna123");
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		FeedTest.feedList(main, 0);
		FeedTest.tapDrawer(main, R.string.menu_settings);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), next.getComponent().getClassName());
		Preferences settings = Robolectric.buildActivity(Preferences.class, next).setup().get();
		ListView rows = settings.getListView();
		// Row 0 is bound fresh from the adapter and clicked; the browser title asserted below
		// shows it is the password page.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);

		WebActivity browser = Robolectric.buildActivity(WebActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals("Passwort ändern", browser.getTitle().toString());
		// The WebView's last loaded URL is the session redirect; with a null form action browse
		// returns the page the redirect leads to.
		String page = browse(shadowOf(find(browser.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl(), null);
		assertTrue(page.contains("<h1>Passwort ändern</h1>"));

		shadowOf(settings).clickMenuItem(R.id.menu_itemAbout);
		Index info = Robolectric.buildActivity(Index.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals("App Version: 1.0", text(info, R.id.textVersion));
		info.findViewById(R.id.buttonFeedback).performClick();
		// The started intent carries the mail intent in EXTRA_INTENT, the way a chooser wraps it.
		Intent mail = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@nexly.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void commentFieldOpensTheOptInPageUntilTheUserAgreed() throws Exception {
		// clara has not agreed yet, so the comment field leads to the opt-in page.
		login("clara", "clara123");
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		ListView feed = FeedTest.feedList(main, 0);
		// The row is found by its text, so the test does not depend on the feed order.
		int row = FeedTest.rowTexts(feed).indexOf("Endlich Wochenende! Wer kommt mit ins Kino?");
		feed.performItemClick(feed.getAdapter().getView(row, null, feed), row, 0);
		FeedSO so = open(FeedSO.class, shadowOf(main).getNextStartedActivity()).get();
		// Waits for the author line, so the social object has loaded before the field is tapped.
		SocialObjectTest.waitForText(so, R.id.textTitle, "anna♀, 24");
		so.findViewById(R.id.socialEditText).performClick();

		final WebActivity browser = Robolectric.buildActivity(WebActivity.class, shadowOf(so).getNextStartedActivity()).setup().get();
		WebView web = find(browser.getWindow().getDecorView(), WebView.class);
		String page = browse(shadowOf(web).getLastLoadedUrl(), null);
		assertTrue(page.contains("Zustimmen"));
		// Same redirect URL, but now its cookie is used to post an empty form to /m/optin; the
		// answer is the page that asks the app to close.
		page = browse(shadowOf(web).getLastLoadedUrl(), "/m/optin");
		assertTrue(page.contains("data-role=\"closeApp\""));
		((WebActivity.JSInterface) shadowOf(web).getJavascriptInterface("Android")).finish(1);
		// The interface registered as "Android" is called directly with finish(1), as that page's
		// script would, and the browser must then be finishing.
		assertTrue(browser.isFinishing());

		// Reopened after agreeing, the comment field must start no activity any more.
		FeedSO again = SocialObjectTest.open("Microblog", "1___101");
		SocialObjectTest.waitForText(again, R.id.textTitle, "anna♀, 24");
		again.findViewById(R.id.socialEditText).performClick();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	/**
	 * What the WebView gets for a session redirect URL: the redirect sets the session cookie, then
	 * the target page loads, or with a form action the form is sent with that cookie.
	 */
	static String browse(String url, String formAction) throws Exception {
		// openConnection does not connect yet, so redirects can still be turned off;
		// getHeaderField then sends the request, and without the flag the redirect would be
		// followed and the first answer's Set-Cookie lost.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		// Keeps only the name=value part before the first ';', dropping attributes such as Path.
		String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		// Resolves against the original URL, so "/m/optin" keeps its scheme, host and port, and a
		// relative Location works too.
		URL target = new URL(new URL(url), formAction != null ? formAction : c.getHeaderField("Location"));
		c = (HttpURLConnection) target.openConnection();
		c.setRequestProperty("Cookie", cookie);
		// setDoOutput turns the request into a POST; closing the stream with nothing written sends
		// an empty body.
		if (formAction != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.close();
		}
		InputStream in = c.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies the body in 4096-byte chunks until read reports the end.
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		// Decoded as UTF-8 so headings with umlauts such as "Passwort ändern" match.
		return body.toString("UTF-8");
	}
}
