/*
 * Turns one blog entry JSON object into public fields and renders a short subtitle line for it.
 * The constructor reads its fields eagerly, so a missing key aborts construction with
 * JSONException. The creation date is parsed with one format and stored again as text in another.
 * getSubtitle builds on getDate, which formats the parsed Date rather than the stored string.
 */
package de.caldero.mapi;

import helper.DateFormatter;
import helper.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BlogItem {
    public int id;
    public int userId;
    public String title;
    public String text;

    public Date createdDate;
    public String created;
    public String modified;
    public Boolean isPinned;
    public int likes;
    public int comments;
    public String socialObject_type;
    public String socialObject_id;

    public int position;
    private SimpleDateFormat sdf;
    private SimpleDateFormat dateDay;

    public BlogItem(SimpleDateFormat sdf, SimpleDateFormat dateDay, SimpleDateFormat sdfOrig, JSONObject bItem) throws ParseException, JSONException {
        this.sdf = sdf;
        this.dateDay = dateDay;
        this.id = bItem.getInt("id");
        this.userId = bItem.getInt("userId");
        this.title = bItem.getString("title");
        this.text = bItem.getString("text");
        // sdfOrig must match the server's "created" text or parse throws ParseException; the Date
        // is kept because getDate formats from it.
        this.createdDate = sdfOrig.parse(bItem.getString("created"));
        this.created = sdf.format(this.createdDate);
        this.modified = bItem.getString("modified");
        this.isPinned = bItem.getBoolean("isPinned");
        this.likes = bItem.getInt("likes");
        this.comments = bItem.getInt("comments");
        final JSONObject socialObject = bItem.getJSONObject("socialObject");
        this.socialObject_type = socialObject.getString("type");
        this.socialObject_id = socialObject.getString("id");
        // Runs after the raw text was assigned, so text ends up holding the result of
        // Utils.resolveYoutube rather than the JSON value.
        this.text = Utils.resolveYoutube(this.text, false);
    }

    public String getSubtitle() {
        final StringBuilder string = new StringBuilder();
        string.append(getDate());
        // Zero counts are left out, so 0 comments and 3 likes give the date followed by " | 3
        // PLACEHOLDER_LIKES".
        if (this.comments > 0)
            string.append(" | ").append(this.comments).append(" PLACEHOLDER_COMMENTS");
        if (this.likes > 0)
            string.append(" | ").append(this.likes).append(" PLACEHOLDER_LIKES");
        return string.toString();
    }

    public String getDate() {
        return DateFormatter.autoFormat(this.createdDate);
    }

}
