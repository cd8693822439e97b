/*
 * Shows one mail fetched from the server by the "folder" and "mailid" extras and offers delete,
 * report, forward-as-ticket and reply. onCreate requests the mail's JSON, and the callback passes
 * it to setText, which builds the MailItem, fills the views and WebView, wires the click handlers
 * and rebuilds the menu. The fields mail and hasOptInInfo are set by that callback and read later
 * by the menu, report and reply handlers. The caller learns what happened through setResult: the
 * echoed extras after loading, action "delete" with the mail id after delete or forward, or
 * "hasAnswered" after a reply.
 */
package de.caldero.single;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.caldero.ProfileNavigation;
import de.caldero.R;
import de.caldero.Report;
import de.caldero.WebProxy;
import de.caldero.mapi.MailItem;
import de.caldero.misc.About;
import de.caldero.socialobject.OptinManager;

import helper.JQuery;
import helper.neu.CalderoActivity;
import helper.neu.CalderoListListener;

import java.text.SimpleDateFormat;

import org.holoeverywhere.app.AlertDialog;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Mail extends CalderoActivity implements CalderoListListener {

	/**
	 * Stays null until the load callback runs; the menu and the report action check it before use.
	 */
	MailItem mail;
	Context context;
	private String folder;
	private String mailid;
	/**
	 * Menu item ids, matched in onOptionsItemSelected.
	 */
	final static int ACTION_DELETE = 100;
	final static int ACTION_FORWARD_TO_TICKET = 101;
	final static int ACTION_REPORT = 102;
	// does this user have any info about OptIn?
	protected boolean hasOptInInfo;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.mail);

		aq = new JQuery(this);

		Bundle extras = getIntent().getExtras();

		context = this;
		getSupportActionBar().setTitle(R.string.mein_email);

		mailid = extras.getString("mailid");
		folder = extras.getString("folder");

		// The path is built from the extras, e.g. folder "f" and mailid "42" give
		// "email/show/f/42/".
		aq.http_get("email/show/" + folder + "/" + mailid + "/",
				new AjaxJsonCallback() {
					@Override
					public void onSuccess(JSONObject json) {
						try {
							// Echoes the caller's extras back with RESULT_OK, so the caller gets a
							// result even if the user just presses back.
							setResult(RESULT_OK,
									new Intent().putExtras(getIntent()));
							// {"hasOptIn" : false}
							if(json.has("hasOptIn"))
								hasOptInInfo = json.getBoolean("hasOptIn");
							
							setText(json);
						} catch (JSONException e) {
							JQuery.e(e);
						}
					}

				});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ACTION_DELETE, 0, getString(R.string.menu_deleteentry))
		.setIcon(R.drawable.ic_menu_trash)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		menu.add(0, ACTION_REPORT, 0, getString(R.string.message_report))
		.setIcon(R.drawable.ic_menu_send_nota)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// This runs again after setText calls invalidateOptionsMenu, so the forward item appears
		// only once the mail is loaded and allows forwarding.
		if (this.mail != null && this.mail.canForwardAsTicket) {
			menu.add(0, ACTION_FORWARD_TO_TICKET, 0,
					getString(R.string.forward_as_ticket));
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		case ACTION_DELETE:
			deleteEntry();
			break;
		case ACTION_FORWARD_TO_TICKET:
			forwardAsTicket();
			break;
		case ACTION_REPORT:
			// The report names the sender, so it waits until the mail is loaded.
			if (mail != null) {
				reportEmail();
			}
			break;
		// As the last case it needs no break.
		case android.R.id.home:
			finish();
		}
		// Returns true for every item id, including ones this switch does not handle.
		return true;
	};
	
	// forwards this mail as a ticket
	private void forwardAsTicket() {

		// Unlike the show request, this path has no trailing slash.
		aq.http_get("email/forward_as_ticket/" + folder + "/" + mailid,
				new AjaxJsonCallback() {
					@Override
					public void onSuccess(JSONObject json) {
						// put a message/Toast:
						Toast.makeText(Mail.this,
								R.string.forwarded_as_ticket, Toast.LENGTH_LONG).show();
						
						// finish activity and return the remaining object:
						Intent intent = new Intent();
						// Uses the same result as a delete, so the caller treats a forwarded mail
						// as removed.
						intent.putExtra("action", "delete");
						intent.putExtra("mailid", mailid);
						
						setResult(RESULT_OK, intent);
						Mail.this.finish();
					}

				});
	}

	// deletes this mail after confirmation
	public void deleteEntry() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog closes only through yes or no.
		builder.setMessage(getString(R.string.about_blogreallydelete))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.intentreceiver_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								aq.http_get(
										"email/delete/" + folder + "/" + mailid,
										new AjaxJsonCallback() {
											@Override
											public void onSuccess(JSONObject json) {
												try{
													// If the response has no "textMsg", the
													// JSONException is logged and the activity stays
													// open with its earlier result.
													Toast.makeText(Mail.this,
															json.getString("textMsg"), Toast.LENGTH_LONG).show();		
													Intent intent = new Intent();
													intent.putExtra("action", "delete");
													intent.putExtra("mailid", mailid);

													setResult(RESULT_OK, intent);
													Mail.this.finish();
												} catch (JSONException e) {
													JQuery.e(e);
												}

											}
										});

							}
						})
				.setNegativeButton(getString(R.string.intentreceiver_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		// 1339 is the request code used by the reply button; a finished reply closes this screen
		// and tells the caller with "hasAnswered".
		if (requestCode == 1339 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, new Intent().putExtras(getIntent()).putExtra("hasAnswered", true));
			finish();
		}

	}

	private void setText(JSONObject json) throws JSONException {
		// MailItem gets two formats, one with date and time and one with the day only.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm");
		SimpleDateFormat dateDay = new SimpleDateFormat("dd.MM.yyyy");
		mail = new MailItem(sdf, dateDay, json);
		
		getSupportActionBar().setTitle(mail.from_raw);
		
		aq.id(R.id.textTitle).text(Html.fromHtml(mail.from_raw));
		aq.id(R.id.textSubtitle).text(Html.fromHtml(mail.subject));

		
		aq.id(R.id.userIcon).imgSquare(mail.vcard_userpic);
		aq.id(R.id.imageStatus).gone();

		WebView web = (WebView) findViewById(R.id.web_view);

		String data;
		// Only when to_raw contains a ';' is a highlighted header with mail.to placed above the
		// text.
		if (!mail.to_raw.contains(";")) {
			data = "<div>" + mail.mail_text + "</div>";
		} else {
			data = "<div style=\"background-color: #E6D2B1; \"><b>"
					+ getString(R.string.mail_to) + " </b>" + mail.to
					+ "</div><br><br>" + "<div>" + mail.mail_text + "</div>";
		}

		String html = helper.html.WebView.prepareHtml(this, data);

		web.setBackgroundColor(Color.parseColor("#FFFBF7"));
		web.loadDataWithBaseURL("caldero://",
				html.replace("<a href=\"/", "<a href=\""), "text/html", "UTF-8",
				null);

		// Antwort-Button nur einblenden, wenn diese User-Mail eine
		// User-Antwort-Mail ist
		if (mail.is_user && mail.can_answer == true) {
			// nothing...
		} else {
			aq.id(R.id.sendButton).gone();
		}

		// && binds tighter than ||, so this reads (not internal and no '@' in from_raw) or
		// is_user; a user mail enables the profile links even if from_raw contains an '@'.
		if (!mail.internal_mail && !mail.from_raw.contains("@") || mail.is_user) {
			// ProfileNavigation als Mailabsender klicken
			aq.id(R.id.userIcon)
					.clicked(new View.OnClickListener() {

						public void onClick(View v) {
							Intent nextScreen = new Intent(
									getApplicationContext(),
									ProfileNavigation.class);
							nextScreen.putExtra("username", mail.from_raw);
							startActivity(nextScreen);
						}
					});
			// ProfileNavigation als Mailabsender klicken
			findViewById(R.id.textTitle).setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							Intent nextScreen = new Intent(
									getApplicationContext(),
									ProfileNavigation.class);
							nextScreen.putExtra("username", mail.from_raw);
							startActivity(nextScreen);
						}
					});
		}

		// Antwort
		aq.id(R.id.sendButton).clicked(new View.OnClickListener() {

			public void onClick(View v) {

				// show opt-in if not set:
				if (Boolean.TRUE.equals(OptinManager.getWriteNewEmail()) && !hasOptInInfo) {
					openOptInView();
				} else {
					// The HTML blockquote holds the sender, send date and text; it goes out as
					// "quotedtext", while the raw text goes out as "quote".
					String quote = "<br><br><blockquote style=\"padding-left: 5px; margin-left: 5px; border-left: 2px solid rgb(0, 0, 255); margin-right: 0px;\">"
							+ "-----"
							+ getString(R.string.mail_quotelabel)
							+ "-----<br>" 
							+ "<strong>" + getString(R.string.mail_fromlabel) + "</strong> "
							+ mail.from_raw
							+ "<br><strong>"
							+ getString(R.string.mail_sentlabel)
							+ "</strong> "
							+ mail.date_mail
							+ "<br>"
							+ mail.mail_text
							+ "</blockquote>";
					// Request code 1339 is matched in onActivityResult, which finishes this screen
					// on RESULT_OK.
					startActivityForResult(new Intent(Mail.this, About.class)
							.putExtra("modus", "mail").putExtra("id",
									mail.mail_id)
							.putExtra("folder", folder)
							.putExtra("receiver", mail.from_raw)
							.putExtra("subject", mail.subject)
							.putExtra("quotedtext", quote)
							// the original text without the html-quote-template
							.putExtra("quote", mail.mail_text), 1339);
				}

			}

		});

		// the mail is loaded now, rebuild the menu:
		invalidateOptionsMenu();
	}

	public void openOptInView() {
		// The opt-in URL comes from a string resource and opens in a WebProxy web view with an
		// empty headline.
		String url = getResources().getString(R.string.optinurl);
		String headline = "";
		WebProxy w = new WebProxy(this);

		w.openTouchUrlInWebView(url, headline);
	}
	
	// asks before reporting the sender of this mail
		public void reportEmail() {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			// set dialog message
			alertDialogBuilder.setMessage(String.format(
					getString(R.string.profile_ban_really), mail.from_raw));
			
			alertDialogBuilder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							reportNow();
						}
					});
			alertDialogBuilder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}

		// reports a message
		public void reportNow() {
			Report report = new Report(this);
			// The reported id joins the sender's vcard_userid and the mail id with "___", e.g. "7"
			// and "42" give "7___42"; mail must be non-null, which the menu handler checks.
			report.reportMessages("Mail", this.mail.vcard_userid+"___"+this.mailid, this.mail.from_raw);
		}
	
}
