/*
 * Holds one friend's vcard data and renders an HTML header for it. It can be filled field by field
 * through the empty constructor, as FriendHolder does. It can also be read from a vcard JSON
 * object, in which case every key read there is required.
 */
package de.caldero.mapi;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendItem {
    public String vcard_username;
    public String vcard_sex;
    public String vcard_userpic;
    public String vcard_age;
    public String vcard_city;
    public String vcard_fullname;
    public String vcard_status_info_text;

    public int vcard_status;
    public String userid;

    public FriendItem() {}

    public FriendItem(JSONObject buddy) throws JSONException {
        final JSONObject vcard = buddy;
        this.vcard_username = vcard.getString("username");
        this.vcard_sex = vcard.getString("sex");
        this.vcard_age = vcard.getString("age");
        this.vcard_city = vcard.getString("city");
        this.vcard_userpic = vcard.getJSONObject("userpic").getString("50");
        this.vcard_fullname = vcard.getString("firstname") + " " + vcard.getString("lastname");
        this.vcard_status_info_text = vcard.getJSONObject("status_info").getString("text");
        // Any "status" whose text contains "false" means 0; otherwise the array's first element is
        // parsed from a string.
        if (!vcard.get("status").toString().contains("false"))
            this.vcard_status = Integer.valueOf(vcard.getJSONArray("status").getString(0));
        else
            this.vcard_status = 0;
    }

    public String getGender() {
        // A null sex gives no sign, "1" gives U+2640 and any other value U+2642.
        if (this.vcard_sex == null)
            return "";

        return this.vcard_sex.equals("1") ? "\u2640" : "\u2642";
    }

    public String getHeader() {
        StringBuilder header = new StringBuilder();
        header.append("<b><font color=\"#DE570E\">")
                .append(this.vcard_username)
                .append("</font></b>")
                .append(getGender()).append("<small>, ").append(this.vcard_age).append("</small>");

        return header.toString();
    }
}
