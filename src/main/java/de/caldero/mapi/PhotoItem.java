/*
 * Holds one photo. The no-argument constructor leaves every field at its default for callers to
 * set, while the JSON constructor reads a full detail response, including navigation, like counts,
 * the social object and the owner's vcard. getText and getDescription turn the title and
 * description into HTML and rewrite site-relative links to a custom link scheme.
 */
package de.caldero.mapi;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoItem {
	public String id;
	public String albumid;
	public String url;
	public String title;
	public String profileName;
	
	public String description;
	public Integer pics;
	public int width;
	public int height;
	public Integer posInAlbum;
	public int comments;
	public int likes_count;
	public String nav_nextImg;
	public String nav_prevImg;
	public String socialObject_id;
	public String socialObject_type;
	public boolean likedSelf;
	
	public VCard vcard;
	
	public PhotoItem() {
		
	}
	
	/**
	 * Most values come from the nested img object, but profileName, socialObject, likedSelf and
	 * pr_vcard sit at the top level. Any missing required key throws JSONException.
	 */
	public PhotoItem(JSONObject jObject) throws JSONException {
		JSONObject data = jObject.getJSONObject("img");
		profileName = jObject.getString("profileName");
		url = data.getString("url");
		id = data.getString("content_id");
		albumid = data.getString("albumid");
		title = data.getString("title");
		width = data.getInt("width");
		height = data.getInt("height");
		description = data.getString("description");
		posInAlbum = data.getInt("posInAlbum");
		pics = data.getInt("pics");
		comments = data.getInt("comments");
		likes_count = data.getInt("likes_count");
		nav_nextImg = data.getJSONObject("nav").getString("nextImg");
		nav_prevImg = data.getJSONObject("nav").getString("prevImg");
		// A missing or null socialObject leaves both social fields as empty strings rather than
		// null.
		if (!jObject.isNull("socialObject")) {
			socialObject_id = jObject.getJSONObject("socialObject").getString("id");
			socialObject_type = jObject.getJSONObject("socialObject").getString("type");
		} else {
			socialObject_id = "";
			socialObject_type = "";
		}
		
		likedSelf = jObject.getBoolean("likedSelf");
		// The VCard is built with its empty constructor and only four of its fields are set, so
		// userId and userpic stay null and status stays -1.
		JSONObject vc = jObject.getJSONObject("pr_vcard");
		vcard = new VCard();
		vcard.age = vc.getString("age");
		vcard.city = vc.getString("city");
		vcard.sex = vc.getString("sex");
		vcard.username = vc.getString("username");
	}
	
	public String getText() {	
		StringBuilder result = new StringBuilder();	
		if ((title != null) && (!title.equals("")))
			result.append("<b>").append(title).append("</b>");
		// Only three root-relative link forms are rewritten: a double-quoted href, a single-quoted
		// href, and a single-quoted href that follows ;'. Absolute links pass through unchanged,
		// and a null or empty title yields an empty string.
		return result.toString().replace("<a href=\"/", "<a href=\"caldero://").replace("<a href='/", "<a href='caldero://").replace(";' href='/", ";' href='caldero://");
	}
	
	public String getDescription() {	
		StringBuilder result = new StringBuilder();	
		// Prefixes a line break so the description can follow the title; a null or empty
		// description returns an empty string with no break.
		if ((description != null) && (!description.equals(""))) {		
			result.append("<br>").append(description);
			return result.toString().replace("<a href=\"/", "<a href=\"caldero://").replace("<a href='/", "<a href='caldero://").replace(";' href='/", ";' href='caldero://");
		}		
		return "";
	}
}
