/*
 * Parses one mail from JSON in either of two shapes and formats it as HTML. A list entry,
 * recognised by a top-level time key, gives flags, subject, sender and time. A detail response
 * nests a mail object holding the body, recipients, date and reply rules. Both shapes pass the
 * sender's vcard through setVCard. The caller supplies the date formats, which getTime uses.
 */
package de.caldero.mapi;

import android.util.Log;

import helper.JQuery;
import helper.Utils;
import helper.html.StringEscapeUtils;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class MailItem {
	public String	subject, vcard_username, vcard_user_age;
	public String	vcard_user_sex;
	public int		is_read;
	public int		is_answered;
	public int		is_forwarded;
	public String	vcard_userpic;
	public int		mail_id;
	public String	from_username;
	public Long		time;
	private SimpleDateFormat	sdf;
	public boolean				is_user;
	public String				mail_text, from_raw, to, date_mail, to_raw;
	public boolean				internal_mail;
	public boolean				can_answer;
	private SimpleDateFormat	dateDay;
	public boolean				canForwardAsTicket;
	public String vcard_userid;

	public MailItem(SimpleDateFormat sdf, SimpleDateFormat dateDay, JSONObject mail) throws JSONException {
		this.sdf = sdf;
		this.dateDay = dateDay;
		// The presence of "time" selects the list shape; anything else must carry a nested "mail"
		// object and a top-level "mailId".
		if (mail.has("time")) {
			is_read = mail.getInt("is_read");
			is_answered = mail.getInt("is_answered");
			is_forwarded = mail.getInt("is_forwarded");
			time = mail.getLong("time");
			subject = mail.getString("subject");
			mail_id = mail.getInt("mail_id");
			from_username = mail.getString("from_username");
			// is_user is true only when the key exists and holds true; getGender returns nothing
			// otherwise.
			is_user = (mail.has("is_user") && mail.getBoolean("is_user")) ? true : false;
			setVCard(mail);
		} else {
			JSONObject details = mail.getJSONObject("mail");
			subject = details.getString("subject");
			mail_id = mail.getInt("mailId");
			is_user = (details.has("is_user") && details.getBoolean("is_user")) ? true : false;
			canForwardAsTicket = details.getBoolean("can_forward_as_ticket");

			setVCard(details);
			// Image attributes with width 470 or 500 are narrowed to 270, and "height=" is renamed
			// to "br=", so the original height no longer applies.
			mail_text = details.getString("mail_text").replace("width=\"470\" height=", "width=\"270\" br=").replace("width=\"500\" height=", "width=\"270\" br=");
			from_raw = details.getString("from_raw");
			if (details.has("to_raw"))
				to_raw = details.getString("to_raw");
			else
				to_raw = "";
			// Built locally and stored in the field only after date_mail is read. If "to" is
			// missing, the exception is logged and the recipients stay empty.
			String to = "";
			try {
				// Links and bold labels get fixed colors, gender spans become male or female signs
				// in small text, and "<br" is renamed to "<ib", which removes those line breaks
				// from the rendered text.
				to = details.getString("to").replace("<a href=", "<font color=\"#DE570E\"><a href=").replace("</a>", "</a></font>")
						.replace(" <span class=\"m\">", "</a></font><small> \u2642, ").replace("</span>", "</small>")
						.replace(" <span class=\"f\">", "</a></font><small> \u2640, ").replace("<b>", "<font color=\"#704931\"><b>")
						.replace("</b>", "</font></b><font color=\"#61371E\">").replace("<br", "<ib")
						+ "</font><br>";
				// The cc list gets the same restyling after a bold CC label; a missing "cc" adds
				// nothing.
				if (details.has("cc"))
					to += "<b>CC:</b> "
							+ details.getString("cc").replace("<a href", "<font color=\"#DE570E\"><a href").replace("</a>", "</a></font>")
									.replace(" <span class=\"m\">", "</font><small> \u2642, ").replace("</span>", "</small>")
									.replace(" <span class=\"f\">", "</font><small> \u2640, ").replace("<b>", "<font color=\"#704931\"><b>")
									.replace("</b>", "</font></b><font color=\"#61371E\">").replace("<br", "<ib");
			} catch (JSONException e) {
				Log.i("CALDERO!", "", e);
			}
			date_mail = details.getString("date_mail");
			this.to = to;
			vcard_userid = details.getString("from_userid");
			internal_mail = details.getBoolean("internal_mail");
			try {
				// mail_typ 0 allows answering and any other number forbids it; a missing or
				// non-numeric value throws and leaves answering allowed.
				can_answer = Integer.valueOf(details.getString("mail_typ")) == 0 ? true : false;
			} catch (Exception e) {
				can_answer = true;
			}
		}
	}

	private void setVCard(JSONObject mail) {
		try {
			// A vcard is used only if present, not the text "null", and holding a username;
			// otherwise the fields become empty strings and the picture a fixed default address. A
			// JSONException is reported through JQuery.e, and fields read before the failure keep
			// their new values.
			if (mail.has("vcard") && !mail.getString("vcard").equals("null") && mail.getJSONObject("vcard").has("username")) {
				JSONObject vcard = mail.getJSONObject("vcard");
				vcard_userid = vcard.getString("userid");
				vcard_username = vcard.getString("username");
				vcard_user_sex = vcard.getString("sex");
				vcard_user_age = vcard.getString("age");
				vcard_userpic = vcard.getJSONObject("userpic").getString("50");
			} else {
				vcard_userid = "";
				vcard_username = "";
				vcard_user_sex = "";
				vcard_user_age = "";
				vcard_userpic = "http://static.example/live/web/gfx/nopic_100.jpg";
			}
		} catch (JSONException e) {
			JQuery.e(e);
		}
	}

	/**
	 * Empty when the sex is unknown or the mail is not from a user; "1" gives the female sign,
	 * anything else the male sign.
	 */
	public String getGender() {
		if (vcard_user_sex == null)
			return "";
		if (!this.is_user)
			return "";
		return vcard_user_sex.equals("1") ? "\u2640" : "\u2642";
	}

	public String getHeader() {
		StringBuilder name = new StringBuilder();
		name.append("<b><font color=\"#DE570E\">").append(from_username).append("</font></b>").append(getGender()).append("<small>, ").append(vcard_user_age).append("</small>");
		return name.toString();
	}

	public String getHeaderNoColor() {
		StringBuilder name = new StringBuilder();
		name.append("<b>").append(from_username).append("</b>").append(getGender()).append("<small>, ").append(vcard_user_age).append("</small>");
		return name.toString();
	}

	public String getFooter() {
		return StringEscapeUtils.unescapeHtml(subject);
	}

	public String getTime() {
		// Call only on list entries: time is set only in that shape and is multiplied from seconds
		// to milliseconds.
		return "<font color=\"#B3866B\"><small>" + Utils.parseUnixTime(this.time * 1000, sdf, dateDay) + "</font>";
	}

	/**
	 * pos is ignored; this header uses the vcard username, not from_username, and starts with two
	 * breaks that getText removes.
	 */
	public String getHeader(int pos) {
		StringBuilder name = new StringBuilder();
		name.append("<br><br><b><font color=\"#DE570E\">").append(vcard_username).append("</font></b>").append(getGender()).append("<small>, ").append(vcard_user_age)
				.append("</small><br>");
		return name.toString();
	}

	public String getText() {
		StringBuilder text = new StringBuilder();
		text.append(getHeader(0)).append(mail_text);
		text.append("<br>");
		// The header starts with "<br><br>"; dropping 8 characters removes that prefix.
		return text.toString().substring(8);
	}
}
