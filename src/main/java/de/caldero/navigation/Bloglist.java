/*
 * Shows one user's blog entries as a list that loads five entries per page, using server paths
 * built from the username, such as "name/blog/5/0" for the first page. Every response goes to
 * processData, which picks its work by the request type: 0 replaces the whole list, 1 updates
 * entries already shown, 2 appends another page, and HTTP_DELETE_BLOG removes the entry the server
 * names. The stored "login" setting is compared with the username to decide whether the viewer
 * owns the blog. Only the owner gets the add menu item and the delete context menu. When the
 * new-entry screen or the entry screen returns, onActivityResult either changes the list in place
 * or fetches it again.
 */
package de.caldero.navigation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.caldero.R;
import de.caldero.emoji.Emoji;
import de.caldero.mapi.BlogItem;
import de.caldero.misc.About;
import de.caldero.single.FeedSO;
import de.caldero.socialobject.SOFragment;

import helper.FeedBottomView;
import helper.JQuery;
import helper.PagerActiveListener;
import helper.html.ImageGetter;
import helper.html.StringEscapeUtils;
import helper.neu.CalderoAdapter;
import helper.neu.CalderoFragment;
import helper.neu.CalderoListFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bloglist extends CalderoListFragment implements
		AdapterView.OnItemClickListener, PagerActiveListener {

	/**
	 * The two request codes tell onActivityResult which screen returned; HTTP_DELETE_BLOG is
	 * handed to JsonCallback as the request type that processData checks for.
	 */
	protected static final int REQUEST_NEWBLOG = 1;
	protected static final int REQUEST_NEWEDIT = 2;
	protected static final int HTTP_DELETE_BLOG = 1293;

	SharedPreferences settings;
	String username;

	/**
	 * The username is stored in the arguments Bundle, which Android keeps when it recreates the
	 * fragment; onCreate reads it back from there.
	 */
	public static Bloglist newInstance(String username) {
		Bloglist f = new Bloglist();

		Bundle bundle = new Bundle();
		bundle.putString("username", username);
		f.setArguments(bundle);

		return f;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		settings = PreferenceManager.getDefaultSharedPreferences(getSupportActivity());
		username = getArguments().getString("username");
		// This is the first page: five entries starting at offset 0.
		this.urlCurrent = username + "/blog/5/0";

		// The comparison ignores case, and an unset login reads as "" here.
		if (username.equalsIgnoreCase(settings.getString("login", "")))
			JQuery.trackPageView(getActivity(), "main_Blog");
		else
			JQuery.trackPageView(getActivity(), "profile_Blog");

		// These three formats are passed to every BlogItem, both here and in onItemClick.
		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm");
		final SimpleDateFormat dateDay = new SimpleDateFormat("dd.MM.yyyy");
		final SimpleDateFormat sdfOrig = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		final JQuery listAq = new JQuery(getSupportActivity());
		final ImageGetter getter = new ImageGetter(getSupportActivity());
		// Once an inline image has been cached, the list is redrawn so that rows built before the
		// image arrived can show it.
		getter.setCachedListener(new ImageGetter.CachedListener() {
			@Override
			public void onSourceCached(String source) {
				adapter.notifyDataSetChanged();
			}
		});
		final Emoji emoji = new Emoji(getActivity());

		adapter = new CalderoAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row is inflated on every call, and convertView is never reused.
				View row = getSupportActivity().getLayoutInflater().inflate(
						R.layout.blogitemtext, null);
				// Any failure while filling a row is logged, and the row is still returned with
				// whatever parts were already set.
				try {
					BlogItem item = new BlogItem(sdf, dateDay, sdfOrig,
							getItem(position));

					JQuery aq = listAq.recycle(row);

					aq.id(R.id.title).text(StringEscapeUtils
							.unescapeHtml(item.title));

					// A pinned entry shows the pin drawable to the left of its title, 4 px away.
					if (item.isPinned) {
						aq.id(R.id.title)
								.getTextView()
								.setCompoundDrawablesWithIntrinsicBounds(
										getResources().getDrawable(
												R.drawable.pin), null, null,
										null);
						aq.id(R.id.title).getTextView()
								.setCompoundDrawablePadding(4);
					}

					// The entry text goes through the emoji encoder first, and the HTML is then
					// parsed with the shared ImageGetter so that img tags load through it.
					Spanned htmlSpan = Html.fromHtml(emoji.encodeHtml(item.text), getter, null);
					aq.id(R.id.webView).text(htmlSpan);

					FeedBottomView bottom = (FeedBottomView) aq
							.id(R.id.subtitle).getView();
					bottom.setTime(item.getDate());
					bottom.setMeta(item.comments, item.likes, false);
					bottom.compile();
				} catch (Exception e) {
					JQuery.e("CALDERO!", "", e);
				}
				return (row);
			}
		};

		setHasOptionsMenu(true);
		// Because the instance is retained, the adapter and its entries survive a configuration
		// change, which lets load() redraw them without a new request.
		setRetainInstance(true);
	}

	/**
	 * Counts how far paging has got. processData sets it to 0 on a full load and adds 5 each time
	 * another page exists.
	 */
	private int offset = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mainlist, container, false);
		aq = new JQuery(getSupportActivity(), v);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setLoadingText(1);
		load();
		aq.id(R.id.list).itemClicked(this).scrolled(bottomListener);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getSupportActivity());

		// The menu is built only when both the preferences and the username are available.
		if (pref != null && username != null) {
			if (username.equalsIgnoreCase(pref.getString("login", ""))) {
				// The old item is removed before it is added again, so that creating the menu
				// repeatedly leaves only one add item.
				menu.removeItem(-110);
				menu.add(0, -110, 2, R.string.manu_add)
					.setIcon(R.drawable.ic_menu_new)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			menu.add(0, JQuery.MENU_ITEM_REFRESH_BLOG, 0, R.string.menu_reload)
					.setIcon(R.drawable.header_reload)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (aq != null) {
				aq.setMenuItem(menu.findItem(JQuery.MENU_ITEM_REFRESH_BLOG));
			}

			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		// The add item opens the editor in "blog" mode; its result comes back to onActivityResult
		// as REQUEST_NEWBLOG.
		case -110: {
			startActivityForResult(new Intent(getSupportActivity(), About.class)
					.putExtra("modus", "blog"), REQUEST_NEWBLOG);
		}
			break;
		case JQuery.MENU_ITEM_REFRESH_BLOG: {
			reload();
		}
			break;
		default:
			ret = super.onOptionsItemSelected(item);

		}

		return ret;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {
		// Only the owner gets a menu item. Its group 3 is what onContextItemSelected checks for.
		if (username.equalsIgnoreCase(settings.getString("login", ""))) {
			menu.setHeaderTitle(null);
			menu.add(3, 0, 0, R.string.menu_deleteentry);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem aItem) {

		if (aItem.getGroupId() == 3) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSupportActivity());
				builder.setMessage(getString(R.string.about_blogreallydelete))
						.setCancelable(true)
						.setPositiveButton(
								getString(R.string.intentreceiver_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {

										// Subtracting the list's header count turns the pressed
										// row's position into an adapter index. The entry's id is
										// used both in the delete path and as the value given to
										// the callback.
										AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem
												.getMenuInfo();

										try {
											aq.http_get(
													username
															+ "/blog/delete/"
															+ adapter.getItem(info.position - aq
																			.id(R.id.list)
																			.getListView()
																			.getHeaderViewsCount())
																	.getString("id"),
													new JsonCallback(
															HTTP_DELETE_BLOG,
															false,
															adapter.getItem(info.position - aq
																			.id(R.id.list)
																			.getListView()
																			.getHeaderViewsCount())
																	.getString("id")));
										} catch (ArrayIndexOutOfBoundsException e) {
										} catch (JSONException e) {
											JQuery.e(e);
										}
									}
								})
						.setNegativeButton(
								getString(R.string.intentreceiver_no),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} catch (Exception e) {
				Toast.makeText(getSupportActivity(),
						getString(R.string.unknownerror), Toast.LENGTH_LONG).show();
				Log.w("CALDERO!", "", e);
			}
		}
		// This method returns false for every item, including the one it handles.
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The new entry is inserted locally instead of reloading the list.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_NEWBLOG
				&& data != null && data.hasExtra("json")) {
			try {
				JSONObject blog = new JSONObject(data.getStringExtra("json"));

				// unpinned entries are placed after the pinned ones
				if (!blog.getBoolean("isPinned")) {
					// Stops at the first unpinned entry, so the new one goes in front of it and
					// behind every pinned one; without one it goes to the end.
					for (int i = 0; i < adapter.getCount(); i++)
						if (!adapter.getItem(i).getBoolean("isPinned")) {
							adapter.add(i, blog);
							return;
						}
					adapter.add(blog);
				} else
					adapter.add(0, blog);
				// For an unpinned entry that goes in front of an existing unpinned one, the early
				// return inside the loop skips this call.
				setLoadingText(0);
			} catch (JSONException e) {
				JQuery.e(e);
			}
			return;
		}

		// This is the result from the entry screen opened in onItemClick. If it reports a
		// deletion, the entry is removed by its int id converted to a string; otherwise the whole
		// list is fetched again.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_NEWEDIT) {
			if (data.hasExtra("deleted")) {
				try {
					adapter.delete(String.valueOf(data.getIntExtra("id", -1)), CalderoAdapter.CounterType.BLOG);
				} catch (JSONException e) {
					JQuery.e(e);
				}
			} else {
				reload();
			}
			return;
		}

		// Any other result, including a cancelled one, fetches the current page again as type 1,
		// which updates the entries that are already shown.
		this.isLoading = true;
		aq.http_get(this.urlCurrent,
				new CalderoFragment.JsonCallback(1));

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm");
		final SimpleDateFormat dateDay = new SimpleDateFormat("dd.MM.yyyy");
		final SimpleDateFormat sdfOrig = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		// The list's header rows are not in the adapter, so the clicked position is shifted down
		// by their count. The shifted value is also what goes into the "position" extra.
		position = position
				- aq.id(R.id.list).getListView()
						.getHeaderViewsCount();
		try {
			BlogItem item = new BlogItem(sdf, dateDay, sdfOrig,
					adapter.getItem(position));

			Intent intent = new Intent(view.getContext(), FeedSO.class);

			intent.putExtra("sotype", SOFragment.SOTYPE.BLOG.name());
			intent.putExtra("title", item.title);
			intent.putExtra("subtitle", item.getDate());

			intent.putExtra("text", item.text);
			intent.putExtra("socialObject_id", item.socialObject_id);
			intent.putExtra("socialObject_type", item.socialObject_type);
			intent.putExtra("position", position);
			intent.putExtra("id", item.id);
			intent.putExtra("isPinned", item.isPinned);
			intent.putExtra("commentcount", item.comments);
			intent.putExtra("likes", item.likes);

			// The delete path is only offered to the owner. Here the stored login is trimmed
			// before the compare, which the other owner checks don't do.
			if (username.equalsIgnoreCase(settings.getString("login", "").trim()))
				intent.putExtra("deleteurl", username + "/blog/delete/" + item.id);

			// The result comes back to onActivityResult as REQUEST_NEWEDIT.
			startActivityForResult(intent, REQUEST_NEWEDIT);

		} catch (ParseException e) {
			JQuery.e(e);
		} catch (JSONException e) {
			JQuery.e(e);
		}
	}

	@Override
	public void processData(int type, JSONObject json) throws JSONException {
		if (type == 0) {

			// A full load empties the list, detaches the adapter, adds the footer, and only then
			// attaches the adapter again.
			adapter.clear();
			aq.id(R.id.list).getListView().setAdapter(null);
			aq.id(R.id.list).addFooter();

			if (json.has("entries")) {
				JSONArray entries = json.getJSONArray("entries");
				for (int i = 0; i < entries.length(); i++)
					adapter.add(entries.getJSONObject(i));
			}

			aq.id(R.id.list).adapter(adapter, true, false);

			// A full load pages again from offset 0. Paging, e.g. overallCount 12: offset 0 to 5,
			// then 10, then 15 > 12 ends the list.
			offset = 0;
			if (offset + 5 <= json.getInt("overallCount")) {
				offset += 5;
				urlNext = username + "/blog/5/" + offset;
			} else {
				reachedEnd();
			}

		} else if (type == 1) {
			// Type 1 changes entries the adapter already holds instead of adding new ones.
			if (json.has("entries")) {
				JSONArray entries = json.getJSONArray("entries");
				for (int i = 0; i < entries.length(); i++)
					adapter.update(entries.getJSONObject(i), CalderoAdapter.CounterType.BLOG);
			}
		} else if (type == 2) {
			// Type 2 appends the next page and uses the same paging check as type 0 without
			// resetting the offset. For example, with offset 5 and overallCount 12, 10 <= 12 gives
			// offset 10 and the path "name/blog/5/10".
			if (json.has("entries")) {
				JSONArray entries = json.getJSONArray("entries");
				for (int i = 0; i < entries.length(); i++)
					adapter.add(entries.getJSONObject(i));
			}

			if (offset + 5 <= json.getInt("overallCount")) {
				offset += 5;
				urlNext = username + "/blog/5/" + offset;
			} else {
				reachedEnd();
			}

		} else if (type == HTTP_DELETE_BLOG){
			// The server's "payload" holds the id of the deleted entry.
			if (json.has("payload"))
				adapter.delete(json.getString("payload"), CalderoAdapter.CounterType.BLOG);
		}
		// Every request type ends by clearing the loading flag, redrawing the list and hiding the
		// loading text.
		isLoading = false;
		adapter.notifyDataSetChanged(); 
		setLoadingText(0);
	}

	@Override
	public void load() {

		// If retained entries already exist, they are shown again without a request; otherwise a
		// type 0 full load starts.
		if (adapter != null && adapter.getCount() != 0) {
			aq.id(R.id.list).adapter(adapter, true, false);
			setLoadingText(0);
		} else {
			this.isLoading = true;
			aq.http_get(urlCurrent,
					new CalderoFragment.JsonCallback(0));
		}

		// The context menu is registered every time load() runs.
		registerForContextMenu(aq.id(R.id.list).getListView());

	}
}
