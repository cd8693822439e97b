/*
 * Pages through users fetched from "userlist/<type>/<reference>/<offset>/<limit>". The
 * AbstractListFragment base drives the loading through load(). fillItems parses each response's
 * "items" into User objects, which are appended to the nested adapter. It also sets urlNext when
 * "hasMore" is true and calls reachedEnd otherwise. onCreate must set type and reference before
 * onActivityCreated builds the first URL, and tapping a row opens that user's profile.
 */
package de.caldero.single;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import de.caldero.R;
import de.caldero.mapi.User;

import helper.FeedHeaderView;
import helper.JQuery;
import helper.neu.AbstractListFragment;
import helper.neu.CalderoListListener;
import helper.neu.ListAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.ListView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListFragment extends AbstractListFragment implements
		AdapterView.OnItemClickListener, CalderoListListener {

	private ListView list;
	SharedPreferences settings;
	/**
	 * Read from the arguments in onCreate and encoded into every page URL.
	 */
	private String type;
	private String reference;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = PreferenceManager
				.getDefaultSharedPreferences(getSupportActivity());
		type = getArguments().getString("type");
		reference = getArguments().getString("reference");

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		setRootView(inflater.inflate(R.layout.mainlist, container, false));
		list = aq.id(R.id.list).getListView();
		list.setOnCreateContextMenuListener(this);
		return getRootView();
	}

	/**
	 * Type and reference are UTF-8 URL-encoded, while offset and limit are appended as plain
	 * numbers. For example, type "Friends", reference "a b", offset 20 and limit 20 give
	 * "userlist/Friends/a+b/20/20". If encoding throws, the result is empty.
	 */
	private String getUrl(int offset) {
		String url = "";
		try {
			url = "userlist/" + URLEncoder.encode(type, "UTF-8") + "/"
					+ URLEncoder.encode(reference, "UTF-8") + "/" + offset
					+ "/" + limit;
		} catch (UnsupportedEncodingException e) {
			JQuery.e(e);
		}

		return url;
	}

	@Override
	public void onActivityCreated(final Bundle icicle) {
		super.onActivityCreated(icicle);
		// Inside this class the simple name resolves to the private nested UserListAdapter, not
		// the package-level class of the same name.
		adapter = new UserListAdapter(getSupportActivity());

		setLoadingText(1);
		// The first page starts at offset 0.
		setRefreshUrl(getUrl(0));

		// Item clicks go to onItemClick, and scroll events go to the inherited bottomListener.
		aq.id(R.id.list).itemClicked(this).scrolled(bottomListener);
		load();
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			getSupportActivity().finish();
			break;
		}
		// Returns true for every item, so all selections count as handled; only home acts, and it
		// finishes the activity.
		return true;
	}

	private class UserListAdapter extends ListAdapter<User> {

		Activity context;
		JQuery listAq;

		UserListAdapter(Activity context) {
			super();
			this.context = context;
			this.listAq = new JQuery(context);
		}

		/**
		 * Returns "" for a null or empty city. Otherwise it returns the localized prefix, a space
		 * and the HTML-parsed city, and the string concatenation keeps only the city's plain text.
		 */
		private String getCity(User user) {
			return user.getCity() != null && !user.getCity().equals("") ? context
					.getString(R.string.friendslist_from)
					+ " "
					+ Html.fromHtml(user.getCity())
					: "";
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {

				convertView = context.getLayoutInflater().inflate(
						R.layout.mailitem, null);
			}
			try {

				User user = getItem(position);
				JQuery aq = listAq.recycle(convertView);

				FeedHeaderView v = (FeedHeaderView) aq.id(R.id.toptext)
						.getView();

				v.setUsername(user.getUsername());
				// Calling toString on a null gender or age throws; the catch below logs it, and
				// the row keeps whatever was set before.
				v.setMeta(user.getGender().toString(), user.getAge().toString(), null);
				v.compile();

				aq.id(R.id.icon).imgSquare(user.getThumbnail());

				aq.id(R.id.bottomtext).text(getCity(user));

			} catch (Exception e) {
				JQuery.e(e);
			}
			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int clickedPosition, long id) {
		if (clickedPosition >= 0) {
			// Header views shift list positions, so their count is subtracted to get the adapter
			// index; with one header, a click at position 3 selects item 2.
			int position = clickedPosition - list.getHeaderViewsCount();
			User user = (User)adapter.getItem(position);
			openProfile(user.getUsername());
		}
	}

	@Override
	protected void fillItems(JSONObject response) throws JSONException {
		// If "items" is absent, get throws JSONException; if it is present but not an array,
		// nothing is added, and "hasMore" is still read.
		Object items = response.get("items");
		if ((items != null) && (items instanceof JSONArray)) {
			Gson gson = new Gson();
			User[] userObjs = gson.fromJson(((JSONArray) items).toString(),
					User[].class);
			for (User user : userObjs) {
				adapter.add(user);
			}
		}

		// The next page starts at the current offset plus limit, so offset 0 with limit 20 leads
		// to offset 20.
		if (response.getBoolean("hasMore")) {
			urlNext = getUrl(offset + limit);
		} else
			reachedEnd();
	}

}
