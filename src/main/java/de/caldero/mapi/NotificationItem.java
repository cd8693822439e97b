/*
 * Models one notification: the sender, a string-to-string data map, an id, type, title, message,
 * date and seen flag. It also renders an HTML header line for the sender and a small HTML footer
 * with the formatted date.
 */
package de.caldero.mapi;

import helper.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class NotificationItem {
	User from;
	Hashtable<String, String> data;
	
	long id;
	
	
	String type;
	String title;
	String message;
	
	Date date;
	
	boolean seen;
	
	User user;
	
	public long getId() {
		return id;
	}
	public String getType() {
		return type;
	}
	public String getTitle() {
		return title;
	}
	public String getMessage() {
		return message;
	}
	public Date getDate() {
		return date;
	}
	public boolean isSeen() {
		return seen;
	}
	
	public Hashtable<String, String> getData() {
		return data;
	}
	
	public User getFrom() {
		// Returns user when it is non-null and otherwise falls back to from.
		return user != null? user : from;
	}
	
	public String getHeader() {
		// Gender 1 puts the female sign after the bold colored name and any other value puts the
		// male sign there; the age follows in small text.
		if (from.getGender() == 1) {
			return "<b><font color=\"#DE570E\">"+from.getUsername()+"</font></b>\u2640<small>, "+from.getAge()+"</small>";
		} else {
			return "<b><font color=\"#DE570E\">"+from.getUsername()+"</font></b>\u2642<small>, "+from.getAge()+"</small>";
		}
	}
	
	public String getFooter() {
		// Passes the date in milliseconds to Utils.parseUnixTime together with a date-and-time
		// pattern and a date-only pattern, then wraps the result in small colored HTML.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm");
		SimpleDateFormat dateDay = new SimpleDateFormat("dd.MM.yyyy");
		return "<small><font color=\"#B3866B\"> "+Utils.parseUnixTime(date.getTime(), sdf, dateDay)+"</font></small>";
	}
}
