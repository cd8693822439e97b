/*
 * Shows an event as plain text: after the parent's handling, the data and ownerVcard objects
 * become a preview whose title is the body and whose thumbnail is shown, and the action bar gets
 * the event heading.
 */
package de.caldero.socialobject;

import de.caldero.R;
import de.caldero.mapi.SocialObject;

import helper.JQuery;

import org.json.JSONException;
import org.json.JSONObject;

public class EventFragment extends PlainContent {

	@Override
	protected void handleData(JSONObject data) throws JSONException {
		super.handleData(data);
		
		try {
			JSONObject dataObject = data.getJSONObject("data");
			JSONObject ownerObject = data.getJSONObject("ownerVcard");			

			SocialObject.Preview p = socialObject.formatWithData(dataObject, ownerObject, getSupportActivity());
			setTextPlain(p.getTitle());
			this.getSupportActivity().getSupportActionBar().setTitle(R.string.nightlife_event);
			
			this.setupThumbnail(p);
		} catch (JSONException e) {
			JQuery.e(e);
		}
	}
}
