/*
 * Shows a magazine article as plain text, its title in bold above its text with a blank line
 * between, then its thumbnail, and sets the magazine heading; a JSON error is only logged.
 */
package de.caldero.socialobject;

import de.caldero.R;
import de.caldero.mapi.SocialObject;

import helper.JQuery;

import org.json.JSONException;
import org.json.JSONObject;

public class MagazineFragment extends PlainContent {

	@Override
	protected void handleData(JSONObject data) throws JSONException {
		super.handleData(data);
		
		try {
			JSONObject dataObject = data.getJSONObject("data");
			JSONObject ownerObject = data.getJSONObject("ownerVcard");			

			SocialObject.Preview p = socialObject.formatWithData(dataObject, ownerObject, getSupportActivity());
			
			setTextPlain("<b>" + p.getTitle() + "</b><br/><br/>" + p.getText());	
			this.getSupportActivity().getSupportActionBar().setTitle(R.string.magazine);
			this.setupThumbnail(p);
		} catch (JSONException e) {
			JQuery.e(e);
		}
	}
}
