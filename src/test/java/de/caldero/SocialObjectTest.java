/*
 * Tests the single social object screen FeedSO against the API replacement: likes in the header,
 * comments with their likes and deletion, links in the text, reports, the emoji keyboard and
 * entries that were deleted. Each test logs in a seed user, opens FeedSO through open with the
 * intent the feed would build, and polls with waitFor until the asynchronously loaded views show
 * the expected texts. The static helpers read comment rows by binding them afresh from the list
 * adapter, counting from the first position after the header views. SettingsTest reuses open and
 * waitForText.
 */
package de.caldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import apistub.Stored;

import de.caldero.mapi.FeedComment;
import de.caldero.mapi.SocialObject;
import de.caldero.single.FeedSO;
import de.caldero.socialobject.OptinManager;

import helper.JQuery;
import helper.html.ImageGetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J11 social object (likes, comments, delete), J39 report and J42 emoji keyboard. */
@RunWith(RobolectricTestRunner.class)
public class SocialObjectTest extends ApiTest {

	@Test
	public void socialObjectShowsItsDataAndTakesALikeAndAComment() throws Exception {
		login("anna", "anna123");
		// opened without MainNavigation, as from a deep link: the opt-in flags are not loaded
		OptinManager.writeComment = null;
		// "1___101" is anna's weekend post, liked by two others before this test.
		FeedSO so = open("Microblog", "1___101");
		waitForText(so, R.id.headerText, "ben♂, 29 und 1 weiteres Mitglied finden das gut");
		assertEquals("Endlich Wochenende! Wer kommt mit ins Kino?", text(so, R.id.text));
		assertEquals("anna♀, 24", text(so, R.id.textTitle));
		waitForComments(so, "Viel Spaß euch!", "Danke :)");

		// Menu item 10 is the like: the header turns from "ben♂, 29 und 1 weiteres" to "Du und 2
		// weitere", so anna now counts as "Du" next to the two others.
		shadowOf(so).clickMenuItem(10);
		waitForText(so, R.id.headerText, "Du und 2 weitere Mitglieder finden das gut");
		// The field is tapped first, the way a user focuses it, then filled and sent.
		so.findViewById(R.id.socialEditText).performClick();
		((EditText) so.findViewById(R.id.socialEditText)).setText("Ich komme mit!");
		so.findViewById(R.id.sendButton).performClick();
		// The new comment is appended after the existing ones.
		waitForComments(so, "Viel Spaß euch!", "Danke :)", "Ich komme mit!");

		login("ben", "ben123");
		FeedSO again = open("Microblog", "1___101");
		// ben likes the post too, so for him the header also starts with "Du" and the others are
		// anna and one more.
		waitForText(again, R.id.headerText, "Du und 2 weitere Mitglieder finden das gut");
		// Only the newest two comments are shown at first, so the new one pushes "Viel Spaß euch!"
		// out.
		waitForComments(again, "Danke :)", "Ich komme mit!");
	}

	/**
	 * Inline pictures (html.ImageGetter): a listener that redraws once one arrives gets it at most
	 * 500 px wide, also when it is more than AQuery's memory cache keeps.
	 */
	@Test
	public void inlinePictureReachesItsRedrawScaled() throws Exception {
		// not a YouTube thumbnail, though its name ends in 0.jpg
		Stored.picture("x10.jpg", 1000, 800);
		// The picture is served from the API's host, under img/ instead of the 2.0/ path.
		final String src = JQuery.API_URL.replace("2.0/", "img/x10.jpg");
		final ImageGetter getter = new ImageGetter(app());
		final Drawable[] redrawn = new Drawable[1];
		// The listener runs once the picture has arrived and asks the getter again, which now
		// hands back the loaded drawable.
		getter.setCachedListener(s -> redrawn[0] = getter.getDrawable(src));
		// The first call only starts the loading.
		getter.getDrawable(src);
		waitFor(() -> redrawn[0] != null);
		// 1000×800 scaled to 500 wide keeps the ratio: 800 × 500 / 1000 = 400, and the bounds are
		// in pixels, so 400 times the screen density.
		assertEquals((int) (400 * app().getResources().getDisplayMetrics().density), redrawn[0].getBounds().height());
	}

	@Test
	public void addressesAndMentionsInTheTextAreLinks() throws Exception {
		login("anna", "anna123");
		String text = "Kino mit @ben, Karten unter http://kino.example/karten";
		// Posts a new status through the API, so it becomes anna's newest stream entry.
		call("index/setStatus", "statusText", text);
		// The first stream entry is that status; its id opens it.
		FeedSO so = open("Microblog", call("index/0").getJSONArray("socialstream").getJSONObject(0).getString("socialObjectId"));
		waitForText(so, R.id.text, text);
		List<String> links = new ArrayList<String>();
		for (URLSpan link : ((Spanned) ((TextView) so.findViewById(R.id.text)).getText()).getSpans(0, text.length(), URLSpan.class))
			links.add(link.getURL());
		// Sorted, so the check does not depend on the order getSpans returns.
		Collections.sort(links);
		// The mention @ben becomes an app link with the user name; the web address keeps its own
		// URL.
		assertEquals(Arrays.asList("caldero://ben", "http://kino.example/karten"), links);
	}

	@Test
	public void reportWithReasonAndNoteReachesTheServerOnce() throws Exception {
		login("ben", "ben123");
		FeedSO so = open("Microblog", "1___101");
		waitForText(so, R.id.textTitle, "anna♀, 24");
		// Menu item 11 opens the report dialog.
		shadowOf(so).clickMenuItem(11);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// The five reasons are listed in this order.
		assertEquals(Arrays.asList("Beleidigung", "Spam", "Anstößiger Inhalt", "Gewalt", "Sonstiges"), FeedTest.dialogItems());
		FeedTest.chooseFromDialog("Spam");
		// The note goes into the text field of the dialog now showing.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Werbung");
		// Two "Melden" clicks finish one report here, as in the second round of the loop below and
		// the click after it; the total of two stored reports checked at the end shows this flow
		// stored one.
		clickDialogButton("Melden");
		clickDialogButton("Melden");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "anna wurde gemeldet. Danke!".equals(ShadowToast.getTextOfLatestToast());
			}
		});

		// A second report of the same object is refused with a toast and no dialog.
		shadowOf(so).clickMenuItem(11);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Du hast diesen Inhalt bereits gemeldet.".equals(ShadowToast.getTextOfLatestToast());
			}
		});

		// a Report used again sends the reason its new dialog shows picked (the first), not the last one
		Report report = new Report(so);
		for (String button : new String[] { "Abbrechen", "Melden" }) {
			// Reset so getLatestDialog returns only this round's dialog.
			ShadowDialog.reset();
			report.reportSocialObject("Microblog", "4___103");
			waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			// The first round picks Spam and then cancels; the second sends with whatever reason
			// the new dialog shows picked.
			if (button.equals("Abbrechen"))
				FeedTest.chooseFromDialog("Spam");
			clickDialogButton(button);
		}
		clickDialogButton("Melden");
		// Two reports: the one from the menu above and this one.
		waitFor(() -> Stored.reports().size() == 2);
		// The existing comment above ties "1" to the first reason, the one the fresh dialog shows
		// picked, not the cancelled Spam.
		assertEquals("1", Stored.reports().get(1).get("reason").getAsString());
	}

	@Test
	public void emojiKeyboardPutsAnEmojiIntoACommentShownAsImage() throws Exception {
		login("anna", "anna123");
		FeedSO so = open("Microblog", "2___102");
		waitForText(so, R.id.textTitle, "ben♂, 29");
		so.findViewById(R.id.emoticon).performClick();
		// Runs the posted work so the keyboard popup is showing.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow keyboard = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(keyboard.isShowing());
		// The first grid in the popup is used, and its first emoji is clicked.
		GridView people = find(keyboard.getContentView(), GridView.class);
		people.getAdapter().getView(0, null, people).performClick();
		EditText field = (EditText) so.findViewById(R.id.socialEditText);
		assertEquals(":smile:", field.getText().toString());
		// The code ":smile:" is 7 characters, covered by one image span.
		assertEquals(1, field.getText().getSpans(0, 7, ImageSpan.class).length);

		so.findViewById(R.id.sendButton).performClick();
		// The shown comment is a single U+FFFC object replacement character, which the image span
		// draws.
		waitForComments(so, "\uFFFC");
		Spanned shown = (Spanned) ((TextView) comment(so, 0).findViewById(R.id.bottomtext)).getText();
		// The span's source is a PNG data URI that names the emoji.
		assertTrue(shown.getSpans(0, shown.length(), ImageSpan.class)[0].getSource().startsWith("data:image/png;emoji=smile"));
	}

	@Test
	public void olderCommentsCommentLikesAndDeletingComments() throws Exception {
		login("anna", "anna123");
		FeedSO so = open("Microblog", "1___101");
		waitForComments(so, "Viel Spaß euch!", "Danke :)");
		// Sent as touch events, because the older-comments loader reacts to the screen's touch
		// listeners rather than to a click.
		tap(so.findViewById(R.id.linSocialLoader));
		// The older comment "Ich bin dabei!" is put in front.
		waitForComments(so, "Ich bin dabei!", "Viel Spaß euch!", "Danke :)");
		ListView list = (ListView) so.findViewById(R.id.list);
		// The adapter item after the headers is the raw JSON of the first comment, and FeedComment
		// must read the same id from it.
		JSONObject first = (JSONObject) list.getAdapter().getItem(list.getHeaderViewsCount());
		assertEquals(first.getInt("id"), new FeedComment(null, null, first).getId());
		// The loader header is hidden once there are no older comments left.
		assertEquals(View.GONE, so.findViewById(R.id.socialcommentsloaderheader).getVisibility());

		final FeedSO shown = so;
		// The like count reads empty while nobody likes the comment.
		assertEquals("", likes(so, 1));
		// Row 1 is "Viel Spaß euch!", which goes from empty to "1".
		comment(so, 1).findViewById(R.id.likeButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return likes(shown, 1).equals("1");
			}
		});
		// Row 0, "Ich bin dabei!", is deleted after the "Ja" confirmation, and the list returns to
		// the two others.
		comment(so, 0).findViewById(R.id.delete).performClick();
		clickDialogButton("Ja");
		waitForComments(so, "Viel Spaß euch!", "Danke :)");

		login("clara", "clara123");
		FeedSO other = open("Microblog", "1___101");
		waitForComments(other, "Viel Spaß euch!", "Danke :)");
		// For clara the like stays on "Viel Spaß euch!", now row 0.
		assertEquals("1", likes(other, 0));
		// clara sees the delete button on row 0 and not on row 1.
		assertEquals(View.VISIBLE, comment(other, 0).findViewById(R.id.delete).getVisibility());
		assertEquals(View.GONE, comment(other, 1).findViewById(R.id.delete).getVisibility());
	}

	@Test
	public void deletedEntryLeavesTheFeedAndAMissingOneClosesTheScreen() throws Exception {
		login("anna", "anna123");
		MainNavigation main = Robolectric.buildActivity(MainNavigation.class).setup().get();
		final ListView feed = FeedTest.feedList(main, 0);
		// The first visible feed row is anna's post.
		feed.performItemClick(feed.getChildAt(0), 0, 0);
		Intent request = shadowOf(main).getNextStartedActivity();
		final FeedSO so = open(FeedSO.class, request).get();
		waitForText(so, R.id.textTitle, "anna♀, 24");
		// The delete menu item asks first; "Ja" confirms, and the screen finishes.
		shadowOf(so).clickMenuItem(R.id.menu_item01);
		clickDialogButton("Ja");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return so.isFinishing();
			}
		});
		// The finished screen's result code and intent are handed back to the feed by hand; the
		// feed then drops the entry, so the next post is first.
		shadowOf(main).receiveResult(request, shadowOf(so).getResultCode(), shadowOf(so).getResultIntent());
		assertEquals("Konzert heute! Die Karten sind endlich da.", FeedTest.rowTexts(feed).get(0));

		// Opening the deleted "1___101" again closes the screen with a toast.
		final FeedSO gone = open("Microblog", "1___101");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return gone.isFinishing();
			}
		});
		assertEquals("Dieser Eintrag ist nicht mehr verfügbar.", ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers

	/** FeedSO with the extras the feed puts (IntentFactory.getSocialObject). */
	static FeedSO open(String type, String id) {
		// Builds the same intent the feed does, so the screen gets the same extras.
		Intent intent = IntentFactory.getSocialObject(app(), new SocialObject(type, id), 0);
		return open(FeedSO.class, intent).get();
	}

	static void waitForText(final Activity a, final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The view may not be inflated yet, so a missing view counts as not there yet.
				return a.findViewById(id) != null && text.equals(text(a, id));
			}
		});
	}

	/** Comment row i as the list binds it now. */
	static View comment(Activity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.list);
		// A null convertView binds a new row; i = 0 is the first comment, whatever header views
		// sit above it.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	static String likes(Activity a, int i) {
		// The like count is the like button's own text.
		return ((TextView) comment(a, i).findViewById(R.id.likeButton)).getText().toString();
	}

	/** The comment texts in the order shown. */
	static List<String> comments(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.list);
		List<String> texts = new ArrayList<String>();
		// Rows without a bottomtext view are skipped, so only comment rows count.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row != null && row.findViewById(R.id.bottomtext) != null)
				texts.add(((TextView) row.findViewById(R.id.bottomtext)).getText().toString());
		}
		return texts;
	}

	static void waitForComments(final Activity a, final String... texts) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Exact equality: the same texts, in the same order and number.
				return comments(a).equals(Arrays.asList(texts));
			}
		});
	}

	/** A tap as the screen's touch listeners see it. */
	static void tap(View v) {
		// A DOWN then an UP at (0, 0) with time 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static void clickDialogButton(String label) {
		// Only the latest dialog is searched.
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		for (Button b : findAll(root, Button.class))
			if (b.getText().toString().equals(label) && b.isShown()) {
				b.performClick();
				// Runs the work the click posted before returning, so the caller sees its effect.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// Fails the test when no shown button has that label.
		throw new AssertionError("no button " + label);
	}
}
