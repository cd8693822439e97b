/*
 * Reads one feed-style entry with a nested "vcard" into fields and renders HTML header and footer
 * snippets for it. The date string is kept twice: as raw text, and as a Long from
 * Utils.resolveUnixTimeAsLong that the footer formats.
 */
package de.caldero.mapi;

import helper.Utils;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class FaItem {
    public String id;
    public String type;
    public String username;
    public String age;
    public String sex;
    public String sign;
    public String date;
    public Long unix;
    public String reason;
    public String userpic;

    private SimpleDateFormat sdf;
    private SimpleDateFormat dateDay;

    public FaItem(SimpleDateFormat sdf, SimpleDateFormat dateDay, final JSONObject feednr) throws JSONException {
        this.sdf = sdf;
        this.dateDay = dateDay;
        final JSONObject vcard = feednr.getJSONObject("vcard");
        this.unix = Utils.resolveUnixTimeAsLong(feednr.getString("date"));
        this.id = feednr.getString("userid");
        this.username = vcard.getString("username");
        this.age = vcard.getString("age");
        this.sex = vcard.getString("sex");
        // "sign" is optional, so sign stays null when the vcard lacks it; every other key read
        // here throws JSONException if absent.
        if (vcard.has("sign"))
            this.sign = vcard.getString("sign");
        this.date = feednr.getString("date");
        this.reason = feednr.getString("reason");
        this.userpic = vcard.getJSONObject("userpic").getString("50");
    }

    public String getHeader() {
        // Sex "1" gets the U+2640 sign and any other value gets U+2642; sex must not be null.
        return this.sex.equals("1") ? "<b><font color=\"#DE570E\">" + this.username + "</font></b>\u2640<small>, " + this.age + "</small>" : "<b><font color=\"#DE570E\">" + this.username + "</font></b>\u2642<small>, " + this.age + "</small>";
    }

    public String getFooter() {
        // unix is multiplied by 1000 before it reaches parseUnixTime, so it is treated as seconds.
        return "<small><font color=\"#B3866B\"> " +
                Utils.parseUnixTime(this.unix * 1000, this.sdf, this.dateDay) +
                "</font></small>";
    }

}
