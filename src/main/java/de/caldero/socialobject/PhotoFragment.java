/*
 * Shows a photo item with no user row: setUser does nothing and the row is hidden before the
 * parent handles the data.
 */
package de.caldero.socialobject;

import de.caldero.R;
import de.caldero.mapi.VCard;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFragment extends PlainContent {

	@Override
	protected void setUser(VCard owner) {
				
	}

	@Override
	protected void handleData(JSONObject data) throws JSONException {

		aq.id(R.id.relUserRow).gone();
		
		super.handleData(data);
	}
	
	
}
