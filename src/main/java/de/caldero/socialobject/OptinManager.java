/*
 * Holds seven flags from the server's config/optin endpoint in static fields shared across the
 * app. load sends the request, Gson maps the reply into an Optin, and the callback copies each
 * value across. Until that reply arrives, every getter returns null, so callers must treat null as
 * not yet known.
 */
package de.caldero.socialobject;

import helper.JQuery;

import org.holoeverywhere.app.Activity;

public class OptinManager {
	
	public static Boolean writeNewMessage = null;
	public static Boolean writeNewEmail = null;
	public static Boolean forumPost = null;
	public static Boolean guestbookPost = null;
	public static Boolean statusMessagePost = null;
	public static Boolean addStar = null;
	public static Boolean writeComment = null;
	
	
	public static void load(Activity context) {
		
		JQuery q = new JQuery(context);
		// A flag stays null only until a reply is parsed; after that it holds the parsed boolean.
		JQuery.GsonCallback<Optin> c = new JQuery.GsonCallback<Optin>(Optin.class) {
									
			@Override
			public void onSuccess(Optin data) {
				OptinManager.writeNewMessage = data.writeNewMessage;
				OptinManager.writeNewEmail = data.writeNewEmail;
				OptinManager.forumPost = data.forumPost;
				OptinManager.guestbookPost = data.guestbookPost;
				OptinManager.statusMessagePost = data.statusMessagePost;
				OptinManager.addStar = data.addStar;
				OptinManager.writeComment = data.writeComment;
			}
		};
		c.setjQuery(q);
		c.setActivity(context);
		
		q.http_get("config/optin", c);
	}
	
	
	/**
	 * Gson target whose field names must match the JSON keys.
	 */
	class Optin {
		boolean writeNewMessage;
		boolean writeNewEmail;
		boolean forumPost;
		boolean guestbookPost;
		boolean statusMessagePost;
		boolean addStar;
		boolean writeComment;

	}


	public static Boolean getWriteComment() {
		return writeComment;
	}


	public static Boolean getAddStar() {
		return addStar;
	}


	public static Boolean getStatusMessagePost() {
		return statusMessagePost;
	}


	public static Boolean getGuestbookPost() {
		return guestbookPost;
	}


	public static Boolean getForumPost() {
		return forumPost;
	}


	public static Boolean getWriteNewEmail() {
		return writeNewEmail;
	}


	public static Boolean getWriteNewMessage() {
		return writeNewMessage;
	}
}
