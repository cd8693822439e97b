/*
 * Holds one conversation: the other party's vcard, channel, message id and a MessageHistory list.
 * The constructor reads fields either from the top level or from a nested "messages" object, then
 * loads the history array. getText joins each entry with a header from getHeader(int);
 * getLastMessage and getTimestamp read the last list entry.
 */
package de.caldero.mapi;

import helper.JQuery;
import helper.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageItem {

	public String	msgid;
	public String	channel;
	public VCard	vcard;
	public ArrayList<MessageHistory> messageHistory = new ArrayList<MessageHistory>();
	private SimpleDateFormat sdf;
	private SimpleDateFormat dateDay;
	public boolean	canForwardAsTicket;

	public MessageItem(SimpleDateFormat sdf, SimpleDateFormat dateDay, JSONObject item) throws JSONException {
		this.sdf = sdf;
		this.dateDay = dateDay;

		if (item.has("canForwardAsTicket"))
			canForwardAsTicket = item.getBoolean("canForwardAsTicket");

		// With no "messages" object the item itself is read, so both shapes share the code below.
		JSONObject messages = item;

		if (item.has("messages"))
			messages = item.getJSONObject("messages");

		if (messages.has("channel"))
			channel = messages.getString("channel");

		if (messages.has("msgid"))
			msgid = messages.getString("msgid");

		vcard = new VCard(messages.getJSONObject("vcard"));

		addJsonMessage(messages.getJSONArray("history"));
	}

	/**
	 * An entry that fails to parse is reported and skipped; the others are still added.
	 */
	public void addJsonMessage(JSONArray messages) {
		for (int i = 0; i < messages.length(); i++) {
			MessageHistory message;
			try {
				JSONObject meta = messages.getJSONObject(i);
				message = new MessageHistory();
				message.date = meta.getLong("date");
				message.sender = meta.getString("sender");
				message.text = meta.getString("text");
				addToHistory(message);
			} catch (JSONException e) {
				JQuery.e(e);
			}
		}
	}

	public int getItemCount() {
		return messageHistory.size();
	}

	/**
	 * Inserting at index 0 reverses the JSON order: the last array element comes first in the
	 * list, and the first array element ends up last.
	 */
	public void addToHistory(MessageHistory message) {
		messageHistory.add(0, message);
	}

	/**
	 * "1" gives the female sign, "2" the male sign, anything else an empty string.
	 */
	public String getGender() {
		String gender = this.vcard.sex;
		if (gender.equals("1"))
			gender = "\u2640";
		else if (gender.equals("2"))
			gender = "\u2642";
		else
			gender = "";
		return gender;
	}

	public String getHeader() {
		StringBuilder name = new StringBuilder();
		name.append("<b><font color=\"#DE570E\">").append(this.vcard.username).append("</font></b>").append(getGender()).append("<small>, ").append(this.vcard.age)
				.append("</small>");
		return name.toString();
	}

	public String getLastMessage() {
		if (messageHistory.size() > 0)
			return messageHistory.get(getSize() - 1).text;
		else
			return "";
	}

	public String getHeader(int pos) {
		StringBuilder name = new StringBuilder();
		// Messages whose sender equals the vcard's userId show that username in one color. Others
		// show the literal text REPLACETHIS in a second color. Both add the formatted time.
		if (messageHistory.get(pos).sender.equals(vcard.userId)) {
			name.append("<br><br><b><font color=\"#DE570E\">").append(this.vcard.username).append("</font></b>").append("<small>&nbsp;")
					.append(" <font color=\"#B3866B\"> ")
					.append(Utils.parseUnixTime(messageHistory.get(pos).date * 1000L, sdf, dateDay)).append("</font></small><br>");
		} else {

			name.append("<br><br><b><font color=\"#1A3259\">REPLACETHIS").append("</font></b>").append("<small>&nbsp;")
					.append("<font color=\"#B3866B\"> ")
					.append(Utils.parseUnixTime(messageHistory.get(pos).date * 1000L, sdf, dateDay)).append("</font></small><br>");
		}
		return name.toString();
	}

	public String getText() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < getSize(); i++) {
			text.append(getHeader(i));
			text.append(messageHistory.get(i).text);
		}
		text.append("<br>");
		// Every header starts with "<br><br>"; dropping 8 characters removes that prefix from the
		// first one. An empty history has no header and leaves the text as it is.
		return text.toString().substring(getSize() > 0 ? 8 : 0);
	}

	/**
	 * Throws IndexOutOfBoundsException on an empty history, whereas getLastMessage returns "".
	 */
	public Long getTimestamp() {
		return messageHistory.get(getSize() - 1).date;
	}

	public int getSize() {
		return messageHistory.size();
	}

	/**
	 * String concatenation turns a missing msgid or channel into "null" inside the id.
	 */
	public String getId() {
		return msgid + this.channel;
	}
}
