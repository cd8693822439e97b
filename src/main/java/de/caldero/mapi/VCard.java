/*
 * Holds a user's profile card, filled either from JSON or field by field. It renders the card as
 * an HTML header of name, gender sign and age, with or without color, plus a city subheader.
 */
package de.caldero.mapi;

import org.json.JSONException;
import org.json.JSONObject;

public class VCard {
	public String userId;
	public String username;
	public String sex;
	public String age;
	public String city;
	public String userpic;
	/**
	 * Stays -1 unless a caller sets it, because neither constructor assigns a status.
	 */
	public int status = -1;

	public VCard(JSONObject jObject) throws JSONException {
		userId = jObject.getString("userid");
		username = jObject.getString("username");
		sex = jObject.getString("sex");
		age = jObject.getString("age");
		// Only the userpic object's "50" entry is kept as the picture URL.
		userpic = jObject.getJSONObject("userpic").getString("50");
		city = jObject.getString("city");
	}
	
	public VCard() {
	}

	public String getHeader() {
		String formattedGender = sex;
		// Sex "1" maps to the female sign, "2" to the male sign and anything else to no sign; a
		// null sex throws here.
		if (formattedGender.equals("1")) {
			formattedGender = "\u2640";
		} else if (formattedGender.equals("2")) {
			formattedGender = "\u2642";
		} else {
			formattedGender = "";
		}
		StringBuilder header = new StringBuilder();
		header.append("<b><font color=\"#704931\">").append(username).append("</font></b>").append(formattedGender).append("<small>, ").append(age).append("</small>");
		return header.toString();
	}
	
	public String getHeaderNoColor() {
		String formattedGender = sex;
		// Uses the same gender mapping as getHeader, but leaves out the colored font around the
		// name.
		if (formattedGender.equals("1")) {
			formattedGender = "\u2640";
		} else if (formattedGender.equals("2")) {
			formattedGender = "\u2642";
		} else {
			formattedGender = "";
		}
		StringBuilder header = new StringBuilder();
		header.append("<b>").append(username).append("</b>").append(formattedGender).append("<small>, ").append(age).append("</small>");
		return header.toString();
	}
	
	public String getSubheader(String location) {
		// Returns the caller's label followed by the city, or an empty string when the city is
		// null or empty.
		return (city != null && !city.equals("")) ?  location + " " + city : "";
	}
}
