/*
 * Shows photo galleries as a paged list. onActivityCreated builds the shared adapter, connects
 * item clicks and the scroll-to-bottom listener, sets the refresh URL for offset 0 and starts
 * loading. fillItems appends each gallery returned and builds the next page URL from the server's
 * offset plus limit, or signals the end when a page comes back empty.
 */
package de.caldero.nightlife;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import de.caldero.R;
import de.caldero.mapi.NightlifeGallery;

import helper.Gson;
import helper.neu.AbstractListFragment;
import helper.neu.CalderoListListener;

import org.json.JSONException;
import org.json.JSONObject;

public class NightlifeEventpics extends AbstractListFragment implements CalderoListListener {

	NightlifeEventlistAdapter eventAdapter;

	@Override
	public void onCreate(Bundle icicle) {
		title = getString(R.string.nightlife_eventpics);
		trackingId = "Nightlife/Eventpics";
		super.onCreate(icicle);
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		eventAdapter = new NightlifeEventlistAdapter(this);
		// The adapter is stored both here and in the base class field, so base paging code and
		// fillItems work on the same list.
		adapter = eventAdapter;
		aq	.id(R.id.list)
			.adapter(eventAdapter)
			.itemClicked(eventAdapter)
			.scrolled(bottomListener);
		setRefreshUrl(getUrl(0));
		load();
	}

	private String getUrl(int offset) {
		// With limit 20 and offset 40 this gives "eventpics/gallery/find/20/40".
		return String.format("eventpics/gallery/find/%d/%d", limit, offset);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		addRefreshButton(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void fillItems(JSONObject response) throws JSONException {
		NightlifeGallery[] galleries = Gson.fromJson(response.getJSONArray("list"), NightlifeGallery[].class);
		for (NightlifeGallery g : galleries) {
			eventAdapter.add(g);
		}
		if (galleries.length > 0) {
			// The next offset comes from the response: offset 0 with limit 20 requests offset 20
			// next.
			urlNext = getUrl(response.getInt("offset") + response.getInt("limit"));
		} else {
			reachedEnd();
		}
	}


}
