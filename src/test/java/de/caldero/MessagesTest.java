/*
 * Robolectric tests of the messages screens: the message list, a conversation's history and reply
 * box, the composer and push updates. Each test logs in a fixture account and drives the real
 * activities through the inherited helpers. It then checks both what the screens show and what the
 * API replacement holds, using call and count. Tests switch accounts with login to send from one
 * side and read on the other, so every step after a login acts as that account. Waits go through
 * waitFor because lists and the history fill in after background requests.
 */
package de.caldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import de.caldero.cache.JsonHelper;
import de.caldero.mapi.MessageItem;
import de.caldero.messages.Conversation;
import de.caldero.misc.About;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends MessagingTest {

	@Test
	public void messageListOpensAndDeletesConversations() throws Exception {
		login("anna", "anna123");
		// The list opened from drawer row 2 shows two conversations once rows returns, newest
		// first, so row 0 carries the latest preview.
		Fragment list = openDrawerRow(2);
		ListView l = rows(list, 2);
		assertEquals("Kommst du heute zur Ü30 Party?", rowText(l, 0, R.id.bottomtext));
		// A tap starts Conversation with the extras msgid, channel and folder; joined with slashes
		// they read 2/1/recv, the same values the conversation() helper passes below.
		l.performItemClick(l.getChildAt(0), 0, 0);
		Intent open = shadowOf(list.getActivity()).getNextStartedActivity();
		assertEquals(Conversation.class.getName(), open.getComponent().getClassName());
		assertEquals("2/1/recv", open.getStringExtra("msgid") + "/" + open.getStringExtra("channel") + "/" + open.getStringExtra("folder"));

		// Long press on row 1, then entry 1 of its context menu and the confirm; the list drops to
		// one row and the received folder on the server also holds one, so the delete reached the
		// API and not only the adapter.
		contextItem(l, 1, 1);
		confirm();
		rows(list, 1);
		assertEquals(1, count("message/recv"));
	}

	@Test
	public void conversationShowsOlderAndSendsReplyWithEmojiAndPhoto() throws Exception {
		login("anna", "anna123");
		final Conversation conv = conversation("2", "1");
		// At first only the latest part of the history is shown: the older greeting is absent
		// until loadOlder is tapped.
		assertFalse(history(conv, "Party").contains("Hey Anna!"));
		// the same answer wrapped in "messages" keeps its partner and channel; an empty history has no text
		JSONObject answer = call("message/show/recv/0/2/1");
		// The expected id 21 is partner 2 followed by channel 1, the values in the request path.
		assertEquals("21", new MessageItem(null, null, new JSONObject().put("messages", answer)).getId());
		// answer.put changes answer itself; with history set to an empty array the text is a
		// single <br>, not empty or null.
		assertEquals("<br>", new MessageItem(null, null, answer.put("history", new JSONArray())).getText());
		conv.findViewById(R.id.loadOlder).performClick();
		history(conv, "Hey Anna!");
		// After one load there is nothing older, so the button is gone.
		assertEquals(View.GONE, conv.findViewById(R.id.loadOlder).getVisibility());

		((TextView) conv.findViewById(R.id.socialEditText)).setText("Bis gleich! ");
		// The emoticon button opens a popup grid; tapping its first cell adds an emoji to the
		// typed text, which later shows as an img of class emoji.
		conv.findViewById(R.id.emoticon).performClick();
		GridView grid = find(latestPopup(), GridView.class);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.item).performClick();

		File jpeg = new File(app().getCacheDir(), "pick.jpg");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		conv.findViewById(R.id.imageCamera).performClick();
		// Entry 1 of the camera popup starts an activity for result; the result carries the 8x8
		// JPEG's file Uri. The conversation then sets a tag on the camera button, polled until
		// non-null and used below as the URL the sent message must contain.
		find(latestPopup(), ListView.class).performItemClick(null, 1, 1);
		shadowOf(conv).receiveResult(shadowOf(conv).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(jpeg)));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return conv.findViewById(R.id.imageCamera).getTag() != null;
			}
		});
		String url = conv.findViewById(R.id.imageCamera).getTag().toString();
		// One send carries text, emoji and picture: the shown history must contain the URL, the
		// text and the emoji markup.
		conv.findViewById(R.id.sendButton).performClick();
		String shown = history(conv, url);
		assertTrue(shown.contains("Bis gleich!") && shown.contains("img class=\"emoji\""));

		// On the other side the conversation is partner 1 on channel 1, and its history shows the
		// same text with the picture URL.
		login("ben", "ben123");
		assertTrue(history(conversation("1", "1"), "Bis gleich!").contains(url));
		login("anna", "anna123");
		Conversation again = conversation("2", "1");
		history(again, "Bis gleich!");
		// Menu item 100 plus the confirm finishes the activity with deleted=true in its result,
		// and the received folder holds one conversation afterwards.
		shadowOf(again).clickMenuItem(100);
		confirm();
		waitUntilFinished(again);
		assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("deleted", false));
		assertEquals(1, count("message/recv"));
	}

	@Test
	public void conversationLinksOnlyMentionsAndStaysWhenTheDeleteFails() throws Exception {
		login("ben", "ben123");
		// Sent as the other account straight through the API; the text has one name with a leading
		// @ and another name without it.
		call("message/sendReply", "receiver", "anna", "channel", "1", "msgText", "@anna kommt Johanna auch?");
		login("anna", "anna123");
		Conversation conv = conversation("2", "1");
		// Only the @-prefixed name becomes a link, with the user name as href; the other name
		// stays plain text.
		assertTrue(history(conv, "Johanna").contains("@<a href=\"anna\">anna</a> kommt Johanna auch?"));
		// deleted meanwhile elsewhere: the screen says so and stays
		call("message/delete/recv/2/1");
		// The same item and confirm as in a successful delete now get the server's error, shown as
		// a toast, and the activity does not finish.
		shadowOf(conv).clickMenuItem(100);
		confirm();
		waitFor(() -> ShadowToast.showedToast("Diese Unterhaltung gibt es nicht."));
		assertFalse(conv.isFinishing());
	}

	@Test
	public void newMessageTakesReceiverFromFriendsCache() throws Exception {
		login("anna", "anna123");
		// opening the friends fills the friends cache
		openDrawerRow(5);
		// The composer's suggestions below are expected from this cache, so the test waits until
		// it holds both friends.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JsonHelper.getInstance().getFRIENDS(app().getContentResolver()).size() == 2;
			}
		});

		Fragment list = openDrawerRow(2);
		rows(list, 2);
		// Menu item 10 of the list screen starts About for result; building About from that intent
		// gives the composer.
		shadowOf(list.getActivity()).clickMenuItem(10);
		About about = Robolectric.buildActivity(About.class, shadowOf(list.getActivity()).getNextStartedActivityForResult().intent)
				.setup().get();
		final org.holoeverywhere.widget.AutoCompleteTextView receiver = (org.holoeverywhere.widget.AutoCompleteTextView) about
				.findViewById(R.id.autoCompleteFriends);
		// Typing two letters narrows the two cached friends to the one suggestion that starts with
		// them.
		receiver.setText("be");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return receiver.getAdapter().getCount() == 1;
			}
		});
		assertEquals("ben", receiver.getAdapter().getItem(0));
		receiver.setText("ben");
		((TextView) about.findViewById(R.id.EditText02)).setText("Hallo Ben, neu hier!");
		// Menu item 1022 sends, and the composer finishes; the receiver's list then shows the text
		// as its newest row.
		shadowOf(about).clickMenuItem(1022);
		waitUntilFinished(about);

		login("ben", "ben123");
		ListView l = rows(openDrawerRow(2), 2);
		assertEquals("Hallo Ben, neu hier!", rowText(l, 0, R.id.bottomtext));
	}

	@Test
	public void pushUpdatesOpenConversationAndLists() throws Exception {
		login("anna", "anna123");
		// The conversation, the messages list and the mail list (drawer row 7, four rows) are all
		// open before the new items arrive, so each has to refresh by itself.
		Conversation conv = conversation("2", "1");
		history(conv, "Party");
		final ListView messages = rows(openDrawerRow(2), 2);
		final ListView mails = rows(openDrawerRow(7), 4);
		login("ben", "ben123");
		call("message/sendReply", "receiver", "anna", "channel", "1", "msgText", "Bin schon da!");
		call("email/send", "receiver", "anna", "subject", "Noch was", "content", "Popcorn?");
		login("anna", "anna123");

		// The push service is run directly with one intent per type; the history and the top row
		// of both lists must update from these two intents alone.
		GCMIntentService push = Robolectric.buildService(GCMIntentService.class).create().get();
		for (String type : new String[] { "MESSAGE::NEW", "MAIL::NEW" })
			push.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type).putExtra("from", "ben"));
		history(conv, "Bin schon da!");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rowText(messages, 0, R.id.bottomtext).equals("Bin schon da!") && rowText(mails, 0, R.id.bottomtext).equals("Noch was");
			}
		});
	}

	@Test
	public void conversationReportBansSenderAndForwardEndsIt() throws Exception {
		login("anna", "anna123");
		Conversation conv = conversation("3", "2");
		history(conv, "Mail bekommen");
		// A conversation with received messages offers menu item 102.
		assertNotNull(optionsMenu(conv).findItem(102));
		// Item 17 plus the confirm gives a success toast naming the partner and puts exactly one
		// entry into the spam folder, while the received folder still holds one.
		shadowOf(conv).clickMenuItem(17);
		confirm();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ShadowToast.showedToast(app().getString(R.string.user_report_success, "clara")) && count("message/spam") == 1;
			}
		});
		assertEquals(1, count("message/recv"));

		// Item 102 finishes with deleted=true and leaves the spam folder empty.
		shadowOf(conv).clickMenuItem(102);
		waitUntilFinished(conv);
		assertTrue(shadowOf(conv).getResultIntent().getBooleanExtra("deleted", false));
		assertEquals(0, count("message/spam"));
		// A conversation with nothing received offers no forward.
		login("ben", "ben123");
		call("message/sendReply", "receiver", "clara", "channel", "9", "msgText", "Hallo Clara");
		Conversation sent = conversation("3", "9");
		history(sent, "Hallo Clara");
		assertNull(optionsMenu(sent).findItem(102));
	}

	@Test
	public void listsLoadTheNextPageAtTheBottom() throws Exception {
		login("ben", "ben123");
		// Ten conversations on channels b0 to b9 plus the two existing ones make twelve, while the
		// first page shows ten.
		for (int i = 0; i < 10; i++)
			call("message/sendReply", "receiver", "anna", "channel", "b" + i, "msgText", "Nr. " + i);
		login("anna", "anna123");
		// Seven mails to the own account plus the four existing ones make eleven, so the mail list
		// also needs a second page.
		for (int i = 0; i < 7; i++)
			call("email/send", "receiver", "anna", "subject", "Notiz " + i, "content", "x");
		Fragment list = openDrawerRow(2);
		// Selecting row 9 reaches the bottom and loads the next page; the oldest conversation then
		// sits at index 11, and the oldest mail at index 10.
		rows(list, 10).setSelection(9);
		assertEquals("Hast du meine Mail bekommen?", rowText(rows(list, 12), 11, R.id.bottomtext));
		list = openDrawerRow(7);
		rows(list, 10).setSelection(9);
		assertEquals("Willkommen bei Caldero", rowText(rows(list, 11), 10, R.id.bottomtext));
	}

	@Test
	public void composersRefuseMissingInputAndUnknownReceivers() throws Exception {
		login("anna", "anna123");
		// Both composer modes run the same checks with a receiver the server does not know.
		for (String modus : new String[] { "message", "mail" }) {
			About about = Robolectric.buildActivity(About.class, new Intent(app(), About.class).putExtra("modus", modus)
					.putExtra("receiver", "niemand")).setup().get();
			TextView text = (TextView) about.findViewById(R.id.EditText02);
			// Sending with an empty text sets the give-input error on the text field.
			shadowOf(about).clickMenuItem(1022);
			assertEquals(app().getString(R.string.friend_giveinput), text.getError());
			text.setText("Hallo?");
			shadowOf(about).clickMenuItem(1022);
			// With text, the server refuses the receiver: a toast starting with the not-found
			// text, and the composer stays open. reset clears the toast so the second mode's wait
			// does not see the first one's.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.getTextOfLatestToast() != null;
				}
			});
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Empfänger nicht gefunden"));
			assertFalse(about.isFinishing());
			ShadowToast.reset();
		}
		// Neither attempt added to the sent folder, which still holds one message.
		assertEquals(1, count("message/sent"));
	}
}
