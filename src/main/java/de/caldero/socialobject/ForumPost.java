/*
 * Shows a forum post in the web view with its thread title as heading and no pin; the empty date
 * still reveals the subtitle.
 */
package de.caldero.socialobject;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumPost extends WebContent {
	@Override
	protected void handleData(JSONObject data) throws JSONException {
		super.handleData(data);
		
		setTextWebview(
				data.getJSONObject("data").getString("threadTitle"),
				data.getJSONObject("data").getString("post"),
				false,
				"");
	}
}
