/*
 * Builds a list of friends from a buddy-list JSON object, sorted by username ignoring case. Each
 * entry of "buddiesSel" yields a "lowercased name:userid" string. These strings are sorted, and
 * the id after the colon looks the entry back up so its vcard can be read into a FriendItem. A
 * totalSize of 0 skips all of this and leaves the list empty.
 */
package de.caldero.mapi;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendHolder {

    private ArrayList<FriendItem> friends = new ArrayList<FriendItem>();

    public int page;
    public int selected;

    public FriendHolder(final JSONObject buddiesList) throws JSONException {

        JSONArray buddiesArray;
        JSONObject buddiesSel;
        if (buddiesList.getInt("totalSize") != 0) { // friendlist not empty
            buddiesSel = buddiesList.getJSONObject("buddiesSel");
            buddiesArray = buddiesSel.names();
            ArrayList<String> buddiesArrayList = new ArrayList<String>();

            for (int i = 0; i < buddiesArray.length(); i++)
                buddiesArrayList.add(buddiesSel.getJSONObject(buddiesArray.getString(i)).getString("username").toLowerCase() + ":" + buddiesSel.getJSONObject(buddiesArray.getString(i)).getString("userid"));

            Collections.sort(buddiesArrayList);
            for (int i = 0; i < buddiesArrayList.size(); i++) {
                // The text after the first colon is used as the key into buddiesSel, so each
                // entry's key must equal its userid value.
                final JSONObject vcard = buddiesSel.getJSONObject(buddiesArrayList.get(i).substring(buddiesArrayList.get(i).indexOf(":") + 1)).getJSONObject("vcard");
                final FriendItem friend = new FriendItem();
                friend.vcard_username = vcard.getString("username");
                friend.vcard_sex = vcard.getString("sex");
                friend.vcard_age = vcard.getString("age");
                friend.vcard_city = vcard.getString("city");
                friend.vcard_userpic = vcard.getJSONObject("userpic").getString("50");
                friend.vcard_fullname = vcard.getString("firstname") + " " + vcard.getString("lastname");
                friend.vcard_status_info_text = vcard.getJSONObject("status_info").getString("text");
                // "status" is an array unless its text contains "false", which means 0. The first
                // element is read as a string and parsed, so a non-numeric value throws
                // NumberFormatException.
                if (!vcard.get("status").toString().contains("false"))
                    friend.vcard_status = Integer.valueOf(vcard.getJSONArray("status").getString(0));
                else
                    friend.vcard_status = 0;
                addItem(friend);
            }
        }
    }

    public void addItem(FriendItem friend) {
        friends.add(friend);
    }

    public FriendItem getItem(int i) {
        return friends.get(i);
    }

    public int getSize() {
        return friends.size();
    }
}
