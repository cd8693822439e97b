/*
 * Shows a microblog post's text as plain text with its thumbnail, both taken from the preview
 * built from the data and ownerVcard objects. Unlike its siblings, it lets a JSON error reach the
 * caller.
 */
package de.caldero.socialobject;

import de.caldero.mapi.SocialObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Microblog extends PlainContent {

	@Override
	protected void handleData(JSONObject data) throws JSONException {
		super.handleData(data);
		
		JSONObject dataObject = data.getJSONObject("data");
		JSONObject ownerObject = data.getJSONObject("ownerVcard");
		
		SocialObject.Preview p = socialObject.formatWithData(dataObject, ownerObject, getSupportActivity());
		this.setupThumbnail(socialObject.formatWithData(dataObject, ownerObject, getSupportActivity()));
		setTextPlain(p.getText());
	}
}
