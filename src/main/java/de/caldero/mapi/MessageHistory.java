/*
 * One message of a conversation: sender id, text and a timestamp in seconds, with HTML helpers.
 * getText appends two breaks. getDate converts the timestamp to milliseconds, formats it with its
 * own date formats, and wraps it in colored small markup that starts by closing an already open
 * small tag.
 */
package de.caldero.mapi;

import helper.Utils;

import java.text.SimpleDateFormat;

public class MessageHistory {
	private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm");
	private SimpleDateFormat dateDay = new SimpleDateFormat("dd.MM.yyyy");

	public String sender, text;
	public long date;

	public String getText() {
		StringBuilder text = new StringBuilder(this.text);
		text.append("<br>");
		text.append("<br>");
		return text.toString();
	}

	public String getDate() {
		StringBuilder timestamp = new StringBuilder(Utils.parseUnixTime(date * 1000L, sdf, dateDay));
		timestamp.insert(0, " </small><font color=\"#B3866B\"><small> ");
		timestamp.append("</font></small>");
		timestamp.append("<br>");
		return timestamp.toString();
	}
}
