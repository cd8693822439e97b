/*
 * Shows a feed item as plain text; getBodyFeed builds its HTML body from the formatted preview
 * before setTextPlain renders it, and the thumbnail follows.
 */
package de.caldero.socialobject;

import de.caldero.mapi.SocialObject;

import helper.JQuery;
import helper.html.StringEscapeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedFragment extends PlainContent {

	/**
	 * The unescaped title and the text are joined by <br>, and either may be absent. Images then
	 * become feedlink tags, root-relative hrefs get a scheme prefix and paragraphs become line
	 * breaks, so <p>Hi</p> turns into <br>Hi, whose leading break setTextPlain drops.
	 */
	public String getBodyFeed(SocialObject.Preview p) {
		String ret = "";
		if (p.getTitle() != null) {
			ret = StringEscapeUtils.unescapeHtml(p.getTitle());
		}
		if (p.getText() != null) {
			if (ret.length() > 0) ret+= "<br>";
			ret += p.getText();
			
			// For this one account only, bold tags inside feed links are removed.
			if (owner.username.equalsIgnoreCase("Promiflash")) {
				ret = ret.replace("'><b>", "'>").replace("</b></feedli", "</feedli").replace("<p>", "<br>").replace("</p>", "");
			}
		}
		
		return ret.replace("<img src", "<feedlink src").replace("href=\"/", "href=\"kwick://").replace("<p>", "<br>").replace("</p>", "").replace("<a href='", "<a href=\"").replace("'>", "\">").replace("<a href=\"Http:", "<a href=\"http:");
	}
	
	
	@Override
	protected void handleData(JSONObject data) throws JSONException {
		super.handleData(data);
		try {
			JSONObject dataObject = data.getJSONObject("data");
			JSONObject ownerObject = data.getJSONObject("ownerVcard");			
			
			SocialObject.Preview p = socialObject.formatWithData(dataObject, ownerObject, getSupportActivity());
			setTextPlain(getBodyFeed(p));
			
			this.setupThumbnail(p);
		} catch (JSONException e) {
			JQuery.e(e);
		}
	}
}
