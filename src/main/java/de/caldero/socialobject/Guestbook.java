/*
 * Shows a guestbook entry in the web view without a title. The text comes from the launch bundle
 * when given; otherwise it is fetched by the owner and entry id in the identifier. The guestbook's
 * owner may delete, as may anyone the parent allows, and the action bar shows the owner's name.
 */
package de.caldero.socialobject;

import de.caldero.R;

import helper.JQuery;
import helper.UserContext;
import helper.neu.CalderoFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class Guestbook extends WebContent {

	@Override
	protected void init() {
		aq.id(R.id.linSocialLoader).clicked(this);
		aq.id(R.id.headerText).clicked(this);
		
		// When the bundle carries text, no request is made.
		if (getIntent().getString("text") != null) {
			Boolean isPinned = getIntent().getBoolean("isPinned");
			setTextWebview(null, getIntent().getString("text"), isPinned, null);
		} else {
			String[] parts = socialObject.getIdentifierParts();
			String guestbookId = parts[1];
			String username = parts[0];		
			
			aq.http_get(username + "/guestbook/show/" + guestbookId, new CalderoFragment.AjaxJsonCallback() {
				@Override
				public void onSuccess(JSONObject data) {
					try {
						JSONObject entry = data.getJSONObject("entry");
						// A pinned value above zero marks the entry pinned.
						Guestbook.this.setTextWebview(null, entry.getString("text"), entry.getInt("pinned") > 0, null);
					
					} catch (JSONException e) {
						JQuery.e(e);
					}
				}
			});
		}
	}
	
	@Override
	protected boolean canDelete() {
		boolean ret = false;
		String[] parts = socialObject.getIdentifierParts();
		if (parts != null) {			
			// Here part 0 is read as a numeric user id, and null parts mean no deletion.
			int userId = Integer.parseInt(parts[0]);
			if (super.canDelete() || UserContext.getInstance().isLoggedInUser(userId)) {
				ret = true;
			}
		}
		return ret;
	}	


	@Override
	protected void handleData(JSONObject data) throws JSONException {
		super.handleData(data);
		this.getSupportActivity().getSupportActionBar().setTitle(owner.username);
	}	
}
