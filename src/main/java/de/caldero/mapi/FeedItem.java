package de.caldero.mapi;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import helper.Utils;
import helper.html.StringEscapeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedItem {
    public String name;
    public String from_name;
    public String streamId;
    public String vcard_sex;
    public String vcard_age;
    public String userpic;
    public String signIcon;
    public Boolean likedSelf;
    public String vcard_city;
    public Boolean isDeletable;
    public int commentsCount;
    public int likesCount;
    public Long timestamp;
    public String actionLine;
    public int vcard_status;

    /**
     * Nothing in this class adds to the list; getItem reads it by position.
     */
    public ArrayList<FeedComment> feeditemComments = new ArrayList<FeedComment>();

    public String actor;
    public String socialObject_id;
    public String socialObject_type;
    public String rawData_blogTitle;
    public String rawData_blogText;
    public String rawData_statusMsg;
    public String rawData_thumbnailLink;
    public String rawData_thumbnailUrl;
    public String rawData_blogid;

    private SimpleDateFormat sdf;
    private SimpleDateFormat dateDay;

    public FeedItem(SimpleDateFormat sdf, SimpleDateFormat dateDay) {
        this.sdf = sdf;
        this.dateDay = dateDay;
    }

    /*
     * Build a Feeditem
     * @param feednr The Feeditem in a JSONObject
     */
    public FeedItem(SimpleDateFormat sdf, SimpleDateFormat dateDay, final JSONObject feednr, Context context) throws JSONException {
        this.sdf = sdf;
        this.dateDay = dateDay;
        this.name = feednr.getString("socialObjectId");
        // The JSON holds the timestamp as text, parsed here to a Long; the footers multiply it by
        // 1000 before formatting.
        this.timestamp = Long.valueOf(feednr.getString("timestamp"));
        this.socialObject_id = feednr.getString("socialObjectId");
        this.socialObject_type = feednr.getString("socialObjectType");
        this.actionLine = feednr.getString("actionLine");
        final JSONObject vcard = feednr.getJSONObject("soOwner");
        this.from_name = vcard.getString("username");
        this.vcard_sex = vcard.getString("sex");
        this.vcard_age = vcard.getString("age");
        this.vcard_city = vcard.getString("city");
        if (vcard.has("sign")) {
            this.signIcon = vcard.getString("sign");
        } else {
            this.signIcon = "";
        }
        if (!feednr.isNull("actor")) {
            this.actor = feednr.getJSONObject("actor").getString("username");
            // A null "actor" makes the owner the actor, while an actor equal to the owner is
            // cleared to null. So actor keeps a separate name only when someone other than the
            // owner acted.
            if (this.from_name.equals(actor))
                actor = null;
        } else
            this.actor = this.from_name;
        this.userpic = vcard.getJSONObject("userpic").getString("50");
        // "status" may be false or an array: any value whose text contains "false" yields 0,
        // otherwise the array's first integer is taken.
        if (!vcard.get("status").toString().contains("false"))
            this.vcard_status = vcard.getJSONArray("status").getInt(0);
        else
            this.vcard_status = 0;
        
        // set the counts
        if (feednr.has("commentCount"))
            this.commentsCount = feednr.getInt("commentCount");
        else
            this.commentsCount = 0;
        this.likesCount = feednr.getInt("likesCount");
        this.likedSelf = feednr.getBoolean("liked");
        this.isDeletable = feednr.getBoolean("isDeletable");
        this.streamId = feednr.getString("streamId");

        // Runs last because it reads socialObject_type and socialObject_id set above.
        resolveSocialObject(this, feednr, context);
    }

    /**
     * Returns true only when SocialObject produced a preview. A JSONException, for example from a
     * missing "rawData", or a null preview leaves the preview fields as they were and returns
     * false. Type and id come from feeditem, but the results are written to this object.
     */
    boolean resolveSocialObject(FeedItem feeditem, final JSONObject feednr, Context context) {

        try {
            SocialObject so = new SocialObject(feeditem.socialObject_type, feeditem.socialObject_id);
            SocialObject.Preview p = (so.formatWithData(feednr.getJSONObject("rawData"), feednr.getJSONObject("soOwner"), context));
            if (p != null) {
                this.rawData_blogTitle = p.getTitle();
                this.rawData_statusMsg = p.getText();
                this.rawData_thumbnailLink = p.getLink();
                this.rawData_thumbnailUrl = p.getThumbnail();
                return true;
            }
        }
        catch (JSONException e) {

        }
        return false;
    }

    public FeedComment getItem(int pos) {
        return feeditemComments.get(pos);
    }

    public String getBodyFeed() {
        StringBuilder sbody = new StringBuilder();

        // An empty action line adds nothing; otherwise it is followed by a line break before the
        // body.
        if (!this.getActionLine().equals(""))
            sbody.append(this.getActionLine()).append("</small><br>");

        String body = this.getBody();

        if (body != null)
            sbody.append(body
                    .replace("<img src", "<feedlink src")
                    .replace("href=\"/", "href=\"kwick://"));

        // Applies to the whole result: paragraphs become breaks, single-quoted hrefs and every
        // "'>" become double-quoted, and a capitalised "Http:" link is lowercased.
        return sbody.toString()
                .replace("<p>", "<br>")
                .replace("</p>", "")
                .replace("<a href='", "<a href=\"")
                .replace("'>", "\">")
                .replace("<a href=\"Http:", "<a href=\"http:");
    }

    public String getBody() {
        String body = "";

        String title = StringEscapeUtils.unescapeHtml(this.rawData_blogTitle); // the title may contain HTML entities
        if (this.rawData_statusMsg != null) {
            if (title != null && title.length() > 0)
                body += "<br>";

            // Title "Hi" and status "ok" give "Hi<br>ok"; an empty title gives just "ok".
            body += this.rawData_statusMsg;

            // For this owner name, compared ignoring case, bold wrappers and paragraph tags are
            // stripped from the status text.
            if (this.from_name.equalsIgnoreCase("Promiflash"))
                body = body
                        .replace("'><b>", "'>")
                        .replace("</b></feedli", "</feedli")
                        .replace("<p>", "<br>")
                        .replace("</p>", "");
        }

        // Without a title the body is the status message alone, and null when neither is set.
        return title != null ? title + body : this.rawData_statusMsg != null ? body : null;
    }

    /**
     * Returns the raw title without unescaping and ignores the status text whenever a title
     * exists, unlike getBody, which joins both.
     */
    public String getBodyFeedlist() {
        if (this.rawData_blogTitle != null)
            return this.rawData_blogTitle;
        else if (this.rawData_statusMsg != null)
            return this.rawData_statusMsg;
        else
            return null;
    }

    public String getSignIconName() {
            return this.signIcon;
    }

    public String getActionLine() {
        // Null or empty gives "" so getBodyFeed can skip it. Otherwise links become coloured
        // feedlink tags, gender spans become U+2642 or U+2640 with the age in small text, and
        // strong tags are dropped.
        if(this.actionLine == null || this.actionLine.length() == 0)
            return "";
        else
            return "<br><small><font color=\"#986F57\">" +
                this.actionLine
                    .replace("<br>", "<br>\n")
                    .replace("<p>", "<p>\n")
                    .replace("<a class", "<font color=\"#DE570E\"><feedlink")
                    .replace("<a href", "<font color=\"#DE570E\"><feedlink")
                    .replace("</a>", "</feedlink></font>")
			        .replace("<span class=\"m\">", "\u2642, <small>")
			        .replace("</span></feedlink>", "</small>")
			        .replace("<span class=\"f\">", "\u2640, <small>")
			        .replace("<strong>", "")
			        .replace("</strong>", "") +
                "</small></font>";
    }

    public String getHeader() {
        String formattedGender = this.vcard_sex;

        // "1" maps to U+2640 and "2" to U+2642, while any other value shows no sign; vcard_sex
        // must not be null.
        if (formattedGender.equals("1"))
            formattedGender = "\u2640";
        else if (formattedGender.equals("2"))
            formattedGender = "\u2642";
        else
            formattedGender = "";

        StringBuilder header = new StringBuilder();
        header.append("<b><font color=\"#704931\">")
                .append(this.from_name)
                .append("</font></b>")
                .append(formattedGender)
                .append("<small>, ")
                .append(this.vcard_age)
                .append("</small>");

        return header.toString();
    }

    public Spanned getFooter() {
        SpannableStringBuilder span = new SpannableStringBuilder();
        span.append(Utils.parseUnixTime(this.timestamp * 1000, this.sdf, this.dateDay));

        String plural = "e";
        String kommentar = "Kommentar";

        // A default locale whose country is not DE switches to English words, so three comments
        // read "3 Kommentare" in a German locale and "3 comments" elsewhere.
        if (!Locale.getDefault().getCountry().equalsIgnoreCase("de")) {
            plural = "s";
            kommentar = "comment";
        }

        if (this.likesCount > 0) {
            Spannable heart;

            // A filled red heart marks items the user liked and an outline heart the rest, either
            // followed by the like count in orange; likedSelf must be non-null when likesCount is
            // positive.
            if (this.likedSelf) {
                span.append(" | ");
                heart = new SpannableString("\u2665 ");
                heart.setSpan(new ForegroundColorSpan(Color.RED), 0, heart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.append(heart);
            }
            else {
                span.append(" | ");
                heart = new SpannableString("\u2661 ");
                heart.setSpan(new ForegroundColorSpan(Color.RED), 0, heart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.append(heart);
            }

            Spannable count = new SpannableString(String.valueOf(this.likesCount));
            count.setSpan(new ForegroundColorSpan(Color.parseColor("#EF9022")), 0, count.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.append(count);
        }

        // One comment uses the singular word with no suffix, and zero comments add nothing.
        if (this.commentsCount == 1) {
            span.append(" | ");
            Spannable count = new SpannableString("1 " + kommentar);
            count.setSpan(new ForegroundColorSpan(Color.parseColor("#EF9022")), 0, count.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.append(count);
        }
        else if (this.commentsCount > 1) {
            span.append(" | ");
            Spannable count = new SpannableString(this.commentsCount + " " + kommentar + plural);
            count.setSpan(new ForegroundColorSpan(Color.parseColor("#EF9022")), 0, count.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.append(count);
        }

        return span;
    }

    /**
     * Same content as getFooter but built as HTML through Html.fromHtml: the count text is white,
     * and only the filled heart is red.
     */
    public Spanned getFooterWidget() {

        StringBuilder footer = new StringBuilder();
        footer.append(Utils.parseUnixTime(this.timestamp * 1000, this.sdf, this.dateDay));

        String plural = "e";
        String kommentar = "Kommentar";

        if (!Locale.getDefault().getCountry().equalsIgnoreCase("de")) {
            plural = "s";
            kommentar = "comment";
        }
        
        if (this.likesCount > 0) {
        	if (this.likedSelf) {
                footer.append(" | <font color=\"#FF0000\">\u2665</font> <font color=\"#FFFFFF\">")
                        .append(this.likesCount)
                        .append("</font>");
            } else {
                footer.append(" | <font color=\"#FFFFFF\">\u2661 ")
                        .append(this.likesCount)
                        .append("</font>");
            }
        }

        if (this.commentsCount == 1) {
            footer.append(" | <font color=\"#FFFFFF\">1 ")
                    .append(kommentar)
                    .append("</font>");
        }
        else if (this.commentsCount > 1) {
            footer.append(" | <font color=\"#FFFFFF\">")
                    .append(this.commentsCount)
                    .append(" ")
                    .append(kommentar)
                    .append(plural)
                    .append("</font>");
        }

        return Html.fromHtml(footer.toString());
    }
}
