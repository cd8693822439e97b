/*
 * Lists nightlife events near the user, grouped under day headers, and loads further pages as the
 * list scrolls. LocationUpdater reports the position through onUpdateLocation, which builds the
 * first page URL around it and loads. fillItems then appends each page and sets urlNext from the
 * response's offset and limit, or ends paging on an empty page.
 */
package de.caldero.nightlife;

import android.location.Location;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import de.caldero.R;
import de.caldero.mapi.NightlifeEvent;

import helper.DateFormatter;
import helper.Gson;
import helper.neu.AbstractListFragment;
import helper.neu.CalderoListListener;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NightlifeEvents extends AbstractListFragment implements CalderoListListener, NightlifeLocationListener {
	NightlifeEventlistAdapter eventAdapter;
	LocationUpdater locationUpdater;
	Location myLocation;

	@Override
	public void onCreate(Bundle icicle) {
		title = this.getString(R.string.nightlife_events);
		trackingId = "Nightlife/Events";
		super.onCreate(icicle);
		this.setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		eventAdapter = new NightlifeEventlistAdapter(this);
		adapter = eventAdapter;
		aq.id(R.id.list).adapter(eventAdapter).itemClicked(eventAdapter).scrolled(bottomListener);
		locationUpdater = new LocationUpdater();
		locationUpdater.setListener(this);
		locationUpdater.getLocation(getSupportActivity());
		// The location prompt stays until a location arrives, since no URL can be built before
		// then.
		aq.id(loaderTextId).visible().text(R.string.allowCurrentLocation);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Asks for the location on every resume; each report rebuilds the refresh URL at offset 0
		// and loads.
		locationUpdater.getLocation(getSupportActivity());
	}

	@Override
	public void onUpdateLocation(Location location) {
		myLocation = location;
		setRefreshUrl(getUrl(0));
		load();
	}

	/**
	 * Locale.US keeps a dot as the decimal separator in the coordinates; order is sent empty and
	 * distance is fixed at 50.0.
	 */
	private String getUrl(int offset) {
		return String.format(Locale.US, "nightlife/event/find?limit=%d&offset=%d&longitude=%f&latitude=%f&order=%s&distance=%f", limit, offset, myLocation.getLongitude(),
				myLocation.getLatitude(), "", 50.0);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		addRefreshButton(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void fillItems(JSONObject json) throws JSONException {
		NightlifeEvent[] events = Gson.fromJson(json.getJSONArray("list"), NightlifeEvent[].class);

		for (NightlifeEvent e : events) {

			NightlifeEvent lastItem = null;
			if (eventAdapter.getCount() > 0)
				lastItem = (NightlifeEvent) eventAdapter.getItem(eventAdapter.getCount() - 1);
			// A day header is added whenever an event's start differs from the last item, so two
			// Friday events and one Saturday event give header, event, event, header, event.
			if (lastItem == null || !e.getStart().equals(lastItem.getStart())) {
				eventAdapter.add(new NightlifeEventlistAdapter.SectionHeaderItem(DateFormatter.autoFormatDay(e.getStartDateTime())));
			}
			eventAdapter.add(e);
		}
		if (events.length > 0) {
			// The next page starts where this response ended, e.g. offset 20 and limit 20 give
			// offset 40.
			urlNext = this.getUrl(json.getInt("offset") + json.getInt("limit"));
		} else {
			reachedEnd();
		}
	}

}
