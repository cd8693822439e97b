/*
 * Copies one notification JSON object into flat public fields. The type, the seen flag and the
 * sender fields come from the nested user object, and a few type-specific fields come from the
 * nested data object.
 */
package de.caldero.mapi;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationOldItem {
	public String type;
	public boolean seen;
	public String user_username;
	public String user_id;
	public int user_age;
	public int user_gender;
	public String user_thumbnail;
	public int user_onlinestatus;
	public String message_data_channel;
	public String message_data_messageText;
	public String mail_data_mailid;
	public String mail_data_subject;
	public String mail_data_folderid;
	public String guestbook_data_guestbookId;
	
	/**
	 * Each getString, getInt and getBoolean call throws JSONException when its key is missing or
	 * holds the wrong type, so a notification without a complete user object fails construction.
	 */
	public NotificationOldItem(JSONObject o) throws JSONException {
		this.type = o.getString("type");
		this.seen = o.getBoolean("seen");
		this.user_username = o.getJSONObject("user").getString("username");
		this.user_id = o.getJSONObject("user").getString("id");
		this.user_age = o.getJSONObject("user").getInt("age");
		this.user_gender = o.getJSONObject("user").getInt("gender");
		this.user_thumbnail = o.getJSONObject("user").getString("thumbnail");
		this.user_onlinestatus = o.getJSONObject("user").getInt("onlinestatus");
		// Only these three types read the data object, and for any other type data need not exist
		// and all the type-specific fields stay null. For example, MAIL::NEW fills the three mail
		// fields and leaves the message and guestbook fields null.
		if (this.type.equals("MESSAGE::NEW")) {
			message_data_channel = o.getJSONObject("data").getString("channel");
			message_data_messageText = o.getJSONObject("data").getString("messageText");
		} else if (this.type.equals("MAIL::NEW")) {
			mail_data_mailid = o.getJSONObject("data").getString("mailId");
			mail_data_subject = o.getJSONObject("data").getString("subject");
			mail_data_folderid = o.getJSONObject("data").getString("folderId");
		} else if (this.type.equals("PROFILE::GB::ENTRY")) {
			guestbook_data_guestbookId = o.getJSONObject("data").getString("guestbookId");
		}
	}
}
