/*
 * Turns a search intent into a profile lookup. The username comes from a typed query or a chosen
 * suggestion. It is checked with an HTTP GET, and the result either opens ProfileNavigation for
 * that user or closes this activity. Both branches of the callback end with finish, and the
 * activity sets no layout of its own.
 */
package de.caldero.misc;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import de.caldero.ProfileNavigation;

import helper.JQuery;

import org.json.JSONObject;

public class Search extends Activity{
	private void openProfile(final String username) {
		JQuery aq = new JQuery(this);
		// The request path is the username itself. Only a 404 status closes without opening
		// anything; any other status, including other failures, opens the profile.
		aq.http_get(username, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (status.getCode() == 404) {
					Search.this.finish();
				} else {
					Intent intent = new Intent(Search.this, ProfileNavigation.class);
					intent.putExtra("username", username);
					Search.this.startActivity(intent);
					Search.this.finish();
				}
			}
		});
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get the intent, verify the action and get the query
		Intent queryIntent = getIntent();
		final String queryAction = queryIntent.getAction();
		Log.d("CALDERO!","queryAction: "+queryAction);
		if (queryAction.equals(Intent.ACTION_VIEW)) {
			// A suggestion click arrives as ACTION_VIEW and carries the username in EXTRA_DATA_KEY
			// rather than in QUERY.
			String searchKeywords = queryIntent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
			openProfile(searchKeywords);
		} else if (Intent.ACTION_SEARCH.equals(queryAction)) {
			// The typed query text is used directly as the username.
			String searchKeywords = queryIntent.getStringExtra(SearchManager.QUERY);
			openProfile(searchKeywords);
		}

	}
}
