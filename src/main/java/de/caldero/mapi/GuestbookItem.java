/*
 * Holds one guestbook entry parsed from JSON, with its author's vcard and the social object it
 * belongs to, and builds HTML snippets for display. The constructor uses throwing getters for
 * every key, so an entry missing any of them fails as a whole. getHeader combines the username,
 * getGender and getAge, while getText and getTime give the body and the date.
 */
package de.caldero.mapi;

import helper.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GuestbookItem {
	public Long		id;
	public String	pinned;
	public String	text;
	public String	replyid;
	public String	comment;
	public String	date;
	public String	comment_date;

	public String	vcard_age;
	public String	vcard_sex;
	public String	vcard_city;
	public String	vcard_username;
	public String	vcard_userpic;
	/**
	 * -1 means no count was set; the constructor never assigns comments or likes.
	 */
	public int comments = -1;
	public int likes = -1;
	public String yourusername;
	public String	 socialObject_type;
	public String	 socialObject_id;
	public int		vcard_status;

	public GuestbookItem(JSONObject entry, String username) throws JSONException {
		id = entry.getLong("id");
		pinned = entry.getString("pinned");
		// Site-relative href values in double- or single-quoted anchors are rewritten to an
		// app-specific scheme instead of a relative path.
		text = entry.getString("text").replace("<a href=\"/", "<a href=\"caldero://").replace("<a href='/", "<a href='caldero://").replace(";' href='/", ";' href='caldero://");
		date = entry.getString("date");
		replyid = entry.getString("replyid");
		comment = entry.getString("comment");
		comment_date = entry.getString("comment_date");
		JSONObject vcard = entry.getJSONObject("vcard");
		vcard_age = vcard.getString("age");
		vcard_sex = vcard.getString("sex");
		vcard_city = vcard.getString("city");
		vcard_username = vcard.getString("username");
		vcard_userpic = vcard.getJSONObject("userpic").getString("50");
		// An array status gives its first number; a false status gives 0.
		if (!vcard.get("status").toString().contains("false"))
			vcard_status = vcard.getJSONArray("status").getInt(0);
		else
			vcard_status = 0;
		yourusername = username;
		socialObject_type = entry.getJSONObject("socialObject").getString("type");
		socialObject_id = entry.getJSONObject("socialObject").getString("id");
	}

	public String getAge() {
		// Opens a <small> tag that getHeader closes, so this string is not balanced on its own.
		return "<small>, " + vcard_age;
	}

	public String getGender() {
		// "1" maps to the female sign; any other value, including empty, maps to the male sign.
		return vcard_sex.equals("1") ? "\u2640" : "\u2642";
	}

	public String getHeader() {
		StringBuilder name = new StringBuilder();
		name.append("<b><font color=\"#DE570E\">").append(vcard_username).append("</font></b>").append(getGender()).append(getAge()).append("</small>");
		return name.toString();
	}

	public Long getTime() {
		return Utils.resolveGetDateToUnix(date);
	}

	public String getText() {
		StringBuilder text = new StringBuilder();
		text.append("<br><br>").append(this.text);
		text.append("<br>");
		// Dropping 8 characters removes the leading "<br><br>", leaving the entry text and a break.
		return text.toString().substring(8);
	}
}
