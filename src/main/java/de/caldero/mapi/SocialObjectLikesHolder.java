/*
 * Reads a social object's like summary from JSON: the like count, an own flag, and one other
 * liker's age, sex and username. Its getters render these as HTML fragments.
 */
package de.caldero.mapi;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialObjectLikesHolder {
	public int likesCount;
	public boolean own;
	public String others_age;
	public String others_sex;
	public String others_username;
	
	public SocialObjectLikesHolder(JSONObject jObject) throws JSONException{
		JSONObject data = jObject.getJSONObject("data");
		likesCount = data.getInt("likesCount");
		// Likes are read only when the count is positive and likes is a JSON object. Otherwise the
		// count is forced to 0, so a positive count with likes in any other form, such as an
		// array, becomes 0.
		if (likesCount > 0 && data.get("likes") instanceof JSONObject) {
		    JSONObject likes = data.getJSONObject("likes");
		    // A missing own key means false, and a missing others object leaves the three liker
		    // fields null.
		    own = likes.has("own") ? likes.getBoolean("own") : false;
		    if (likes.has("others")){
				JSONObject others = likes.getJSONObject("others");
				others_age = others.getString("age");
				others_sex = others.getString("sex");
				others_username = others.getString("username");
		    }         
		} else {
		    likesCount = 0;
		}
	}
	
	public SocialObjectLikesHolder() {		
	}

	public String getOther() {
		StringBuilder string = new StringBuilder();
		string.append(getUsername());
		string.append(getGender());
		string.append(getAge());
		return string.toString();
	}
	
	public String getAdditional(String local, String findenGut) {
		StringBuilder string = new StringBuilder();
		// Prints likesCount minus one in colored font before the caller's label and phrase; a
		// count of 5 shows 4.
		string.append("<font color=\"#704931\">").append(likesCount - 1).append(" ").append(local).append("</font> ").append(findenGut);
		return string.toString();
	}
	
	
	public String getUsername() {
		StringBuilder username = new StringBuilder();
		// The username is wrapped in a link that uses the custom scheme and is shown in bold
		// colored font.
		username.insert(0, "<b><font color=\"#704931\"><a href='caldero://"+others_username+"'>");
		username.append(others_username).append("</a></font></b>");
		return username.toString();
	}
	
	public String getAge() {
		if (others_age == null)
			return "";
		StringBuilder age = new StringBuilder(others_age);
		age.insert(0, "<small>, ");
		age.append("</small>");
		return age.toString();
		
	}
	
	public String getGender() {
		if (others_sex == null) {
			return "";
		}
		// Sex "1" gives the female sign, and any other non-null value gives the male sign.
		return (others_sex.equals("1")) ? "\u2640" : "\u2642";
	}

}
