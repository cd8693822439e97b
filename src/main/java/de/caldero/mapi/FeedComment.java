/*
 * Holds one comment on a feed entry, read from JSON, and renders its parts as HTML fragments for
 * display. The author object is optional: when "user" is null the vcard fields stay null,
 * getHeader then shows only the username link, and getAge and getGender fall back to empty
 * strings. Timestamps arrive either as date text or as a number and are both kept as a Long for
 * getTimestamp.
 */
package de.caldero.mapi;

import helper.Utils;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedComment {
    public String id;
    public String name;
    public String text;
    public Long timestamp;
    public boolean hasLiked = false;
    public int likeCount = 0;
    public boolean canDelete;

    public String vcard_username;
    public String vcard_age;
    public String vcard_sex;
    public String vcard_userpic;

    private SimpleDateFormat sdf;
    private SimpleDateFormat dateDay;

    public FeedComment(SimpleDateFormat sdf, SimpleDateFormat dateDay, final JSONObject comment) throws JSONException {
        this.sdf = sdf;
        this.dateDay = dateDay;
        this.canDelete = comment.getBoolean("canDelete");
        this.id = comment.getString("id");
        this.text = comment.getString("text");
        this.hasLiked = comment.getBoolean("hasLiked");
        this.likeCount = comment.getInt("likeCount");

        String date = comment.getString("date");
        // A "-" marks a date string, which goes through Utils.resolveUnixTimeAsLong; anything else
        // is read as a number.
        if (date.contains("-"))
            this.timestamp = Utils.resolveUnixTimeAsLong(comment.getString("date"));
        else
            this.timestamp = comment.getLong("date");

        if (!comment.isNull("user")) {
            final JSONObject vcard_object = comment.getJSONObject("user");
            this.vcard_username = vcard_object.getString("username");
            this.vcard_age = vcard_object.getString("age");
            this.vcard_sex = vcard_object.getString("sex");
            this.vcard_userpic = vcard_object.getJSONObject("userpic").getString("50");
        }
    }

    public String getText() {
        return this.text
                .replace("<a href=\"/", "<a href=\"caldero://")
                .replace("<a href='/", "<a href='caldero://")
                .replace(";' href='/", ";' href='caldero://");
    }

    public String getTimestamp() {
        StringBuilder timestamp = new StringBuilder(Utils.parseUnixTime(this.timestamp * 1000, this.sdf, this.dateDay));

        // Wraps the formatted time in coloured small markup; the prefix begins by closing a small
        // tag.
        timestamp.insert(0, " </small><font color=\"#B3866B\"><small> ");
        timestamp.append("</font></small>");

        return timestamp.toString();
    }

    public String getUsername() {
        StringBuilder username = new StringBuilder();

        username.insert(0, "<b><font color=\"#704931\"><a href='caldero://" + this.vcard_username + "'>");
        username.append(this.vcard_username + "</a></font></b>");

        return username.toString();
    }

    public String getAge() {
        if (this.vcard_age == null)
            return "";

        // Age "23" becomes "<small>, 23".
        StringBuilder age = new StringBuilder(this.vcard_age);

        age.insert(0, "<small>, ");

        return age.toString();
    }

    String getGender() {
        if (this.vcard_sex == null)
            return "";

        return this.vcard_sex.equals("1") ? "\u2640" : "\u2642";
    }

    public int getId() {
        // Parses the text after the last underscore, so id "c_12_345" gives 345; an id without an
        // underscore is parsed whole, and a non-numeric tail throws NumberFormatException.
        return Integer.valueOf(id.substring(id.lastIndexOf("_") + 1));
    }

    public String getHeader() {
        // Gender and age are appended only when a sex value came from the user object.
        return (this.vcard_sex == null) ? getUsername() : getUsername() + getGender() + getAge();
    }

}
