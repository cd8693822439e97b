/*
 * Tests the mail folder list and the single-mail screen, using Robolectric, built on helpers from
 * MessagingTest. A test opens the mail list from the drawer and waits for a given number of rows.
 * It then opens the next started intent as a Mail activity and reads the HTML that the Mail
 * activity loaded into its WebView. Activities built with buildActivity are not linked, so each
 * result is handed back by hand with receiveResult. Server state is checked afterwards with call
 * on the email paths.
 */
package de.caldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.caldero.mapi.MailItem;
import de.caldero.misc.About;
import de.caldero.single.Mail;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MailTest extends MessagingTest {

	static String shown(Activity mail) throws Exception {
		// Waits until the WebView's shadow has recorded a loadDataWithBaseURL call, then returns
		// the HTML passed to it.
		final WebView web = (WebView) mail.findViewById(R.id.web_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getLastLoadDataWithBaseURL() != null;
			}
		});
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	static Mail mail(String id) {
		// Folder "0" is the one inbox reads, so mails opened this way are looked up in that
		// folder.
		return Robolectric.buildActivity(Mail.class, new Intent(app(), Mail.class).putExtra("mailid", id).putExtra("folder", "0"))
				.setup().get();
	}

	static JSONObject inbox() throws Exception {
		// Returns the first message of folder 0. getJSONObject throws if the folder is empty.
		return call("email/0").getJSONArray("messages").getJSONObject(0);
	}

	@Test
	public void mailFoldersListAndDelete() throws Exception {
		login("anna", "anna123");
		Fragment list = openDrawerRow(7);
		ListView l = rows(list, 4);
		assertEquals("Kino am Samstag?", rowText(l, 0, R.id.bottomtext));
		Spinner folders = find(list.getActivity().getWindow().getDecorView(), Spinner.class);
		// Spinner entry 1 is the second folder, with counts in its label.
		assertEquals("Gesendet (0/1)", folders.getAdapter().getItem(1));
		// Selecting it reloads the list with that folder's single mail.
		folders.setSelection(1);
		l = rows(list, 1);
		assertEquals("Re: Fotos vom Sommerfest", rowText(l, 0, R.id.bottomtext));
		contextItem(l, 0, 1);
		confirm();
		rows(list, 0);
		// After the confirmed delete, the server's folder 1 must be empty too.
		assertEquals(0, call("email/1").getJSONArray("messages").length());
	}

	@Test
	public void readMailReplyWithQuoteAndDelete() throws Exception {
		login("anna", "anna123");
		Fragment list = openDrawerRow(7);
		ListView l = rows(list, 4);
		l.performItemClick(l.getChildAt(0), 0, 0);
		// The mail opens for a result, and its intent carries the mailid used below.
		Intent open = shadowOf(list.getActivity()).getNextStartedActivityForResult().intent;
		Mail mail = Robolectric.buildActivity(Mail.class, open).setup().get();
		assertTrue(shown(mail).contains("hast du Samstag Zeit"));
		// its text: the sender's header, then the mail
		String body = new MailItem(null, null, call("email/show/0/" + open.getStringExtra("mailid") + "/")).getText();
		assertTrue(body, body.startsWith("<b><font color=\"#DE570E\">ben</font></b>") && body.contains("hast du Samstag Zeit"));
		mail.findViewById(R.id.sendButton).performClick();
		Intent reply = shadowOf(mail).getNextStartedActivityForResult().intent;
		About about = Robolectric.buildActivity(About.class, reply).setup().get();
		// The reply screen comes prefilled with the sender as receiver.
		assertEquals("ben", ((TextView) about.findViewById(R.id.autoCompleteFriends)).getText().toString());
		((TextView) about.findViewById(R.id.EditText02)).setText("Ja, gerne!");
		shadowOf(about).clickMenuItem(1022);
		waitUntilFinished(about);
		// About's result is fed into Mail by hand. Mail must then report hasAnswered in its own
		// result.
		shadowOf(mail).receiveResult(reply, shadowOf(about).getResultCode(), shadowOf(about).getResultIntent());
		assertTrue(shadowOf(mail).getResultIntent().getBooleanExtra("hasAnswered", false));
		// The server must also mark the first inbox mail as answered.
		assertEquals(1, inbox().getInt("is_answered"));

		login("ben", "ben123");
		Fragment inbox = openDrawerRow(7);
		l = rows(inbox, 1);
		l.performItemClick(l.getChildAt(0), 0, 0);
		open = shadowOf(inbox.getActivity()).getNextStartedActivityForResult().intent;
		Mail answer = Robolectric.buildActivity(Mail.class, open).setup().get();
		String text = shown(answer);
		// The receiver's copy shows the new text with the original quoted in a blockquote.
		assertTrue(text.contains("Ja, gerne!") && text.contains("blockquote") && text.contains("hast du Samstag Zeit"));
		shadowOf(answer).clickMenuItem(100);
		confirm();
		waitUntilFinished(answer);
		// Mail's result goes back to the list activity, which must drop the row; the server's
		// inbox must then be empty.
		shadowOf(inbox.getActivity()).receiveResult(open, shadowOf(answer).getResultCode(), shadowOf(answer).getResultIntent());
		rows(inbox, 0);
		assertEquals(0, call("email/0").getJSONArray("messages").length());
	}

	@Test
	public void newMailReachesReceiver() throws Exception {
		login("anna", "anna123");
		Fragment list = openDrawerRow(7);
		rows(list, 4);
		// The list activity's options entry starts the compose screen for a result.
		shadowOf(list.getActivity()).clickMenuItem(10);
		About about = Robolectric.buildActivity(About.class, shadowOf(list.getActivity()).getNextStartedActivityForResult().intent)
				.setup().get();
		((TextView) about.findViewById(R.id.autoCompleteFriends)).setText("clara");
		((TextView) about.findViewById(R.id.EditText03)).setText("Treffen");
		((TextView) about.findViewById(R.id.EditText02)).setText("Hast du morgen Zeit?");
		shadowOf(about).clickMenuItem(1022);
		waitUntilFinished(about);

		login("clara", "clara123");
		ListView l = rows(openDrawerRow(7), 2);
		assertEquals("Treffen", rowText(l, 0, R.id.bottomtext));
		// The newest inbox mail is opened by the id the server reports, and it must show the sent
		// text.
		assertTrue(shown(mail(inbox().getString("mail_id"))).contains("Hast du morgen Zeit?"));
	}

	@Test
	public void mailActionsFollowTheSender() throws Exception {
		login("anna", "anna123");
		Mail system = mail("10010");
		assertTrue(shown(system).contains("Schön, dass du da bist!"));
		// A system mail offers no reply button, and its options menu has no entry 101.
		assertEquals(View.GONE, system.findViewById(R.id.sendButton).getVisibility());
		assertNull(optionsMenu(system).findItem(101));

		// a report asked for before the mail has loaded waits for it
		Mail loading = open(Mail.class, new Intent(app(), Mail.class).putExtra("mailid", "10001").putExtra("folder", "0")).get();
		// The report is asked for before loading ends; shown must still see the content arrive.
		shadowOf(loading).clickMenuItem(102);
		shown(loading);

		Mail fromBen = mail("10001");
		shown(fromBen);
		shadowOf(fromBen).clickMenuItem(102);
		confirm();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The success toast is formatted with the sender's name.
				return ShadowToast.showedToast(app().getString(R.string.user_report_success, "ben"));
			}
		});
		// A mail from a member does offer entry 101, which finishes the screen with action delete.
		assertNotNull(optionsMenu(fromBen).findItem(101));
		shadowOf(fromBen).clickMenuItem(101);
		waitUntilFinished(fromBen);
		assertEquals("delete", shadowOf(fromBen).getResultIntent().getStringExtra("action"));
		// The deleted mail is gone, so another mail now heads the inbox.
		assertEquals("Fotos vom Sommerfest", inbox().getString("subject"));
	}
}
