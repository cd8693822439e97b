/*
 * Shows one user's profile details as a list of label and value rows. The username comes from the
 * fragment arguments. onActivityCreated binds a row adapter to the list and requests
 * "<username>/about". The reply reaches processData with code 0. processUserInfo then appends rows
 * in a fixed order and refreshes the list once. Single-value attributes become one row each, and
 * array attributes become one comma-joined row each. setRetainInstance keeps the fragment object,
 * and with it username, across configuration changes.
 */
package de.caldero.misc;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import de.caldero.R;

import helper.JQuery;
import helper.html.StringEscapeUtils;
import helper.neu.CalderoAdapter;
import helper.neu.CalderoFragment;
import helper.neu.CalderoListFragment;

import org.holoeverywhere.LayoutInflater;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileAbout extends CalderoListFragment {
	private String					username;

	/**
	 * The username travels in the arguments bundle so Android can rebuild the fragment with it;
	 * onCreate reads it back under the same "username" key.
	 */
	public static ProfileAbout newInstance(String username) {
		ProfileAbout fragment = new ProfileAbout();
		Bundle args = new Bundle();
		args.putString("username", username);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setRetainInstance(true);
		// A fragment created without newInstance has no arguments bundle, so this line depends on
		// the bundle that newInstance puts there.
		username = getArguments().getString("username");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout must contain the view with id list that onActivityCreated attaches
		// the adapter to.
		setRootView((inflater.inflate(R.layout.profileabout, container, false)));
		return getRootView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// One JQuery is made per list and recycled onto each row in getView, rather than
		// allocating a new one for every row.
		final JQuery listAq = new JQuery(getSupportActivity());
		adapter = new CalderoAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row;
				// A row view is inflated only when the list offers no recycled view to reuse.
				if (convertView == null)
					row = getSupportActivity().getLayoutInflater().inflate(R.layout.aboutitem, null);
				else
					row = convertView;
				// Both branches below set the typeface explicitly because a recycled row may still
				// carry italics from an earlier "no info" item.
				try {
					// Items are the JSONObjects built by processUserInfo and getDataFromArray,
					// each holding a "field" label and a "value" string.
					JSONObject json = this.getItem(position);
					JQuery aq = listAq.recycle(row);
					aq.id(R.id.textField).text(StringEscapeUtils.unescapeHtml(json.getString("field")));
					// empty, "false" and "null" values are shown as "no info" in italics
					if (json.getString("value").equals("") || json.getString("value").equals("false") || json.getString("value").equals("null"))
						aq.id(R.id.textValue).text(R.string.profileabout_noinfo).getTextView()
								.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
					else
						aq.id(R.id.textValue).text(StringEscapeUtils.unescapeHtml(json.getString("value"))).getTextView()
								.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				} catch (Exception e) {
					// A missing key or another failure is only logged, and the row is returned as
					// it was, possibly showing the text of a previously recycled item.
					JQuery.e("CALDERO!", "", e);
				}

				return row;
			}
		};
		setLoadingText(1);
		// The adapter is attached while still empty; rows appear only after the HTTP reply is
		// processed.
		aq.id(R.id.list).adapter(adapter,true,false);
		// The path is relative, for example "someuser/about". JsonCallback(0) routes the parsed
		// reply to processData with code 0.
		aq.http_get(String.format("%s/about", username), new CalderoFragment.JsonCallback(0));
	}

	@Override
	public void processData(int code, JSONObject json) throws JSONException {
		// Any code other than 0 is ignored.
		if (code == 0)
			processUserInfo(json);
	}

	private void processUserInfo(JSONObject json) throws JSONException {
		// The order of these calls is the display order. Any getString or getJSONArray on an
		// absent key throws JSONException, which stops the method before notifyDataSetChanged and
		// passes the exception to the caller.
		adapter.add(new JSONObject().put("field", getString(R.string.profileabout_relationship)).put("value", json.getString("family")));
		adapter.add(new JSONObject().put("field", getString(R.string.profileabout_children)).put("value", json.getString("children")));
		adapter.add(new JSONObject().put("field", getString(R.string.profileabout_nationality)).put("value", json.getString("nationality")));
		getDataFromArray(json.getJSONArray("languages"), getSupportActivity().getString(R.string.profileabout_languages));
		adapter.add(new JSONObject().put("field", getString(R.string.profileabout_education)).put("value", json.getString("education")));
		adapter.add(new JSONObject().put("field", getString(R.string.profileabout_agitation)).put("value", json.getString("agitation")));
		adapter.add(new JSONObject().put("field", getString(R.string.profileabout_job)).put("value", json.getString("job")));
		adapter.add(new JSONObject().put("field", getString(R.string.profileabout_smoker)).put("value", json.getString("smoker")));
		getDataFromArray(json.getJSONArray("interests"), getSupportActivity().getString(R.string.profileabout_hobbies));
		getDataFromArray(json.getJSONArray("music"), getSupportActivity().getString(R.string.profileabout_music));
		getDataFromArray(json.getJSONArray("movies"), getSupportActivity().getString(R.string.profileabout_movies));
		getDataFromArray(json.getJSONArray("tvseries"), getSupportActivity().getString(R.string.profileabout_tv));
		getDataFromArray(json.getJSONArray("books"), getSupportActivity().getString(R.string.profileabout_books));
		getDataFromArray(json.getJSONArray("food"), getSupportActivity().getString(R.string.profileabout_food));
		getDataFromArray(json.getJSONArray("sports"), getSupportActivity().getString(R.string.profileabout_sport));
		getDataFromArray(json.getJSONArray("holidays"), getSupportActivity().getString(R.string.profileabout_counitry));
		// The list is refreshed a single time, after all rows have been added.
		adapter.notifyDataSetChanged();
	}

	private void getDataFromArray(JSONArray array, String title) throws JSONException {
		// Joins the array elements into one value. For example, ["chess","hiking"] becomes "chess,
		// hiking". An empty array yields "", which getView shows as "no info".
		String[] inter = new String[array.length()];
		for (int i = 0; i < array.length(); i++) {
			inter[i] = array.getString(i);
		}
		adapter.add(new JSONObject().put("field", title).put("value", TextUtils.join(", ", inter)));
	}
}
