/*
 * Parses one user profile from a JSON object into public fields and formats some of them as
 * display text. The constructor always reads the vcard block, and reads online status, times,
 * family status, distance and status text only when an onlineTime block is present. The getters
 * turn these fields into text, using Android string resources or German and English words chosen
 * by the default locale's country. The two date formats are used by getOnlineTime to format the
 * last-logout time.
 */
package de.caldero.mapi;

import android.content.Context;

import de.caldero.R;

import helper.Utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendSingle {

	public String	vcard_username, vcard_age, vcard_birthday;
	public String	vcard_city;
	public int		vcard_birthday_privacy;
	public String	vcard_userpic;
	public String	vcard_sex;
	public String	vcard_firstname, vcard_lastname;
	public int		onlineTime_onlineminutes, onlineTime_inactiveminutes;
	public String	onlineTime_status;
	public String	pr_family;
	/**
	 * -1 means no known distance; it stays -1 when onlineTime is absent or pr_distance is JSON
	 * null.
	 */
	public long		pr_distance	= -1;
	public String	status_text_status;
	public String	status_text_time;
	public int		vcard_status;
	private SimpleDateFormat	sdf			= new SimpleDateFormat("dd.MM.yyyy - HH:mm");
	private SimpleDateFormat	dateDay		= new SimpleDateFormat("dd.MM.yyyy");
	public Boolean isMyProfile;
	public long onlineTime_lastlogout;

	public FriendSingle(JSONObject friend) throws JSONException {
		JSONObject vcard = friend.getJSONObject("vcard");
		// A missing isMyProfile key counts as the user's own profile, which lets getBirthday show
		// a birthday that privacy would otherwise hide.
		isMyProfile = (!friend.has("isMyProfile")) ? true : friend.getBoolean("isMyProfile");
		vcard_firstname = vcard.getString("firstname");
		vcard_lastname = vcard.getString("lastname");
		vcard_username = vcard.getString("username");
		vcard_sex = vcard.getString("sex");
		vcard_age = vcard.getString("age");
		vcard_birthday = vcard.getString("birthday");
		vcard_city = vcard.getString("city");
		vcard_birthday_privacy = vcard.getInt("birthday_privacy");
		vcard_userpic = vcard.getJSONObject("userpic").getString("100");
		// The status is checked through its text form: an array such as [2] gives its first
		// number, 2, and a false value gives 0.
		if (!vcard.get("status").toString().contains("false"))
			vcard_status = vcard.getJSONArray("status").getInt(0);
		else
			vcard_status = 0;
		// Without onlineTime, the online, family, distance and status-text fields keep their
		// defaults (null, 0 or -1), and getOnlineTime then reports "last online" with logout time
		// 0.
		if (friend.has("onlineTime")) {
			onlineTime_onlineminutes = friend.getJSONObject("onlineTime").getInt("onlineminutes");
			// Both spellings of the inactive-minutes key are accepted; if neither is present the
			// value stays 0.
			if (friend.getJSONObject("onlineTime").has("inactiveminutes"))
				onlineTime_inactiveminutes = friend.getJSONObject("onlineTime").getInt("inactiveminutes");
			else if (friend.getJSONObject("onlineTime").has("inactiveminuts"))
				onlineTime_inactiveminutes = friend.getJSONObject("onlineTime").getInt("inactiveminuts");
			onlineTime_status = friend.getJSONObject("onlineTime").getString("status");
			// getString renders JSON null as the text "null"; mapping it to "0" keeps
			// Integer.parseInt in getOnlineTime from throwing.
			if (onlineTime_status.equals("null"))
				onlineTime_status = "0";
			onlineTime_lastlogout = friend.getJSONObject("onlineTime").getLong("lastlogout");
			// An array status in the vcard overrides the onlineTime status, so the vcard value
			// wins.
			if (friend.getJSONObject("vcard").get("status") instanceof JSONArray)
				onlineTime_status = friend.getJSONObject("vcard").getJSONArray("status").getString(0);
			pr_family = friend.getString("pr_family");
			if (!friend.isNull("pr_distance"))
				pr_distance = friend.getLong("pr_distance");
			status_text_status = friend.getJSONObject("status_text").getString("status");
			status_text_time = friend.getJSONObject("status_text").getString("time");
		}
	}

	/**
	 * Status 0 or 5 returns the last-online text plus lastlogout converted from seconds to
	 * milliseconds, and 3 returns only the do-not-disturb text. 1, 2 and 4 build "label since N
	 * minute(s)" from the online or inactive minutes. Example: status 2 with 7 inactive minutes
	 * gives the inactive label, the since word, 7 and the plural word. Any other number falls
	 * through with an empty label and 0 minutes. A non-numeric status throws
	 * NumberFormatException.
	 */
	public String getOnlineTime(final Context context) {
		StringBuilder time = new StringBuilder();
		String minute_string = "";
		int minutes = 0;
		// a missing status counts as "last online"
		switch (onlineTime_status != null ? Integer.parseInt(onlineTime_status) : 0) {
			case 0: // Last online
			case 5:
				time.append(context.getString(R.string.status_last_online)).append(" ");
				time.append(Utils.parseUnixTime(this.onlineTime_lastlogout * 1000, sdf, dateDay));
				return time.toString();
			case 1:
				minute_string = context.getString(R.string.status_online);
				minutes = this.onlineTime_onlineminutes;
				break;
			case 2: // Inactive
				minute_string = context.getString(R.string.status_inactive);
				minutes = this.onlineTime_inactiveminutes;
				break;
			case 3: // dnd
				return context.getString(R.string.status_dnd);
			case 4: // invisible
				minute_string = context.getString(R.string.status_invisible);
				minutes = this.onlineTime_onlineminutes;
				break;
		}
		time.append(minute_string).append(" ").append(context.getString(R.string.since)).append(" ");
		time.append(minutes).append(" ");
		// Only exactly 1 takes the singular word; 0 and larger counts use the plural.
		if (minutes == 1)
			time.append(context.getString(R.string.minute));
		else
			time.append(context.getString(R.string.minutes));
		return time.toString();
	}

	/**
	 * The birthday is hidden when it contains "null", is empty, or has privacy 1 or 2 on someone
	 * else's profile. Otherwise it is shown with the age in brackets: the German branch reformats
	 * it with Utils.parseBirthday, and the other branch keeps the raw string, so birthday b with
	 * age 34 gives "b (34)".
	 */
	public String getBirthday() {
		String geburt = this.vcard_birthday;
		if (Locale.getDefault().getCountry().equalsIgnoreCase("de")) {
			// && binds tighter than ||, so isMyProfile only lifts the privacy rule, never the null
			// or empty check.
			if (geburt.contains("null") || geburt.equals("") || (this.vcard_birthday_privacy == 1 || this.vcard_birthday_privacy == 2) && !isMyProfile) {
				geburt = "Geheim";
			} else {
				geburt = Utils.parseBirthday(this.vcard_birthday) + " (" + this.vcard_age + ")";
			}
		} else {
			if (!geburt.contains("null") && !geburt.equals("") && !((this.vcard_birthday_privacy == 1 || this.vcard_birthday_privacy == 2) && !isMyProfile)) {
				geburt = this.vcard_birthday + " (" + this.vcard_age + ")";
			} else {
				geburt = "Secret";
			}
		}
		return geburt;
	}

	public String getCity() {
		String wohnort = this.vcard_city;
		// A city containing "null" is replaced by a not-given word in German or English.
		if (wohnort.contains("null")) {
			if (Locale.getDefault().getCountry().equalsIgnoreCase("de"))
				wohnort = "keine Angabe";
			else
				wohnort = "not applicable";
		}
		return wohnort;
	}

	public String getFamily() {
		String familienstand;
		familienstand = "\u2665 " + this.pr_family;
		// The heart is prefixed before the check, so a null pr_family becomes "♥ null" and is
		// still caught. The replacement carries an <i> tag for HTML display.
		if (familienstand.contains("null") || familienstand.contains("false")) {
			if (Locale.getDefault().getCountry().equalsIgnoreCase("de"))
				familienstand = "\u2665 <i>keine Angabe</i>";
			else
				familienstand = "\u2665 <i>not applicable</i>";
		}
		return familienstand;
	}

	public String getDistance() {
		// -1 means no distance and gives an empty string. Otherwise 12 gives " (12 km)" in any
		// locale.
		String distance = " (" + String.valueOf(this.pr_distance);
		if (Locale.getDefault().getCountry().equalsIgnoreCase("de")) {
			if (this.pr_distance == -1)
				distance = "";
			else
				distance += " km)";
		} else {
			if (this.pr_distance == -1)
				distance = "";
			else
				distance += " km)";
		}
		return distance;
	}
}
