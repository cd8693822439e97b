/*
 * Shows member search results as a paged grid, loaded either from a filter URL built from a stored
 * preference or from a username query typed into the action-bar SearchView. Every request goes
 * through aq.http_get with a JsonCallback whose status code tells processData how to read the
 * JSON. Statuses 0 and 1 replace the list from "users", status 2 adds to it without clearing, and
 * HTTP_SEARCH_USERNAME replaces it from a "result" object or array. Tapping a cell opens a profile
 * unless a contextual action mode is active. Long-pressing starts that mode, and selectedPos and
 * selectedView are shared by the cells, the click handlers and the action-mode callback.
 */
package de.caldero.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.SearchView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.caldero.ProfileNavigation;
import de.caldero.R;
import de.caldero.misc.About;

import helper.JQuery;
import helper.neu.CalderoAdapter;
import helper.neu.CalderoListFragment;
import helper.neu.CalderoListListener;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchGallery extends CalderoListFragment implements CalderoListListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, SearchView.OnQueryTextListener, SlidingMenu.OnOpenedListener {

	public final static int MENU_DISLIKE = 2;
	public final static int MENU_BLOCK = 3;
	public static final int MENU_FILTER = 8;
	private final static int MENU_SEARCH = 9;
	/**
	 * Kept apart from the statuses 0, 1 and 2 that processData also checks, so username results
	 * take their own branch there.
	 */
	private final static int HTTP_SEARCH_USERNAME = 10;
	public final static int MENU_LIKE = 0;
	public final static int MENU_MESSAGE = 1;
	public final static int MENU_DUMMY = 7;
	private SearchView searchView;
	/**
	 * Decides which request reload() repeats: the current username query, or the filter search.
	 */
	private boolean isUsernameSearchMode = false;
	private String currentQuery;
	/**
	 * -1 means no cell is selected; the action-mode code checks for it before reading the adapter.
	 */
	private int selectedPos = -1;
	private View selectedView;
	/**
	 * Holds the pending debounced username search, so each keystroke can cancel the previous one.
	 */
	private Handler mHandler;
	private MenuItem searchViewMenuItem;

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu is built only on the first prepare. Later invalidate() calls, made when the
			// selection moves, only update the icon of item 1.
			if (menu.size() == 0) {
				menu.add(0, MENU_MESSAGE, 0, R.string.search_writemessage).setIcon(
						R.drawable.ic_menu_new_mail).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				try {
					// With no selection, only the message item is shown.
					if (selectedPos != -1) {
						boolean like = adapter.getItem(selectedPos).getJSONObject("relationState")
								.getBoolean("like");
						if (like) {
							menu.add(0, MENU_LIKE, 0, R.string.like).setIcon(
									R.drawable.ic_menu_new_mail).setShowAsAction(
									MenuItem.SHOW_AS_ACTION_ALWAYS);
						} else {
							menu.add(0, MENU_LIKE, 0, R.string.like).setIcon(
									R.drawable.ic_menu_new_mail).setShowAsAction(
									MenuItem.SHOW_AS_ACTION_ALWAYS);
						}
						// The submenu labels follow the selected user's relationState flags, so a
						// flag that is set shows the undo wording.
						SubMenu sub = menu.addSubMenu(0, -1, 0, "Men\ufffd");

						boolean dislike = adapter.getItem(selectedPos).getJSONObject("relationState")
								.getBoolean("dislike");
						if (!dislike) {
							sub.add(0, MENU_DISLIKE, 0, "Don't like");
						} else {
							sub.add(0, MENU_DISLIKE, 0, "Delete like");
						}

						boolean blocked = adapter.getItem(selectedPos).getJSONObject("relationState")
								.getBoolean("blocked");
						if (!blocked) {
							sub.add(0, MENU_BLOCK, 0, "Block");
						} else {
							sub.add(0, MENU_BLOCK, 0, "Cancel");
						}
						MenuItem subitem = sub.getItem();
						subitem.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_light);
						subitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					}
				} catch (IndexOutOfBoundsException e) {
					JQuery.e(e);
				} catch (JSONException e) {
					JQuery.e(e);
				}
			} else {

				try {
					if (selectedPos != -1) {
						boolean like = adapter.getItem(selectedPos).getJSONObject("relationState")
								.getBoolean("like");
						if (like) {
							// Index 1 is the like item only because it was added second when the
							// menu was first built, so that order must be kept.
							menu.getItem(1).setIcon(R.drawable.ic_menu_new_mail);
						} else {
							menu.getItem(1).setIcon(R.drawable.ic_menu_new_mail);
						}
					}
				} catch (JSONException e) {
					JQuery.e(e);
				}
			}

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Only MENU_MESSAGE is handled here; any other id returns false.
			switch (item.getItemId()) {
			case MENU_MESSAGE:
				try {
					if (selectedPos != -1) {
						startActivity(new Intent(getActivity(), About.class).putExtra("modus",
								"message").putExtra("receiver", adapter.getItem(selectedPos)
								.getString("username")));
					}
				} catch (JSONException e) {
					JQuery.e(e);
				}
				mode.finish(); // Action picked, so close the CAB
				return true;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// onItemLongClick sets selectedView before starting the mode, so it is non-null here;
			// resetting both fields lets the next getView draw no highlight.
			mActionMode = null;
			selectedView.setSelected(false);
			selectedView = null;
			selectedPos = -1;
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		// These inherited fields are set before super.onCreate is called.
		this.title = getString(R.string.main_search);
		trackingId = "Search/Grid";
		this.layout = R.layout.searchgallery;
		super.onCreate(icicle);
		mHandler = new Handler();
	}

	@Override
	public void onOpened() {
		hideKeyboard();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Builds the grid adapter, wires the grid to this fragment and requests the first page.
		super.onActivityCreated(savedInstanceState);

		final JQuery gridAq = new JQuery(getActivity());
		adapter = new CalderoAdapter() {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {

				// Rows are recycled, so every view below is rebound on each call.
				if (convertView == null) {
					convertView = getSupportActivity().getLayoutInflater().inflate(
							R.layout.search_gallery_item, null);

				}
				try {

					JQuery cellAq = gridAq.recycle(convertView);
					cellAq.itemClicked(SearchGallery.this);
					cellAq.itemLongClicked(SearchGallery.this);
					JSONObject item = getItem(position);

					// For username "anna", gender 1 and age 25 this builds "<b>anna</b><small>
					// ♀25</small>"; any gender other than 1 gets the male sign.
					StringBuilder builder = new StringBuilder("<b>" + item.getString("username")
							+ "</b><small>");
					if (item.getInt("gender") == 1) {
						builder.append(" ♀");
					} else {
						builder.append(" ♂");
					}

					builder.append(item.getInt("age")).append("</small>");

					if (item.has("sign")) {
						cellAq.id(R.id.signImage).setSignIcon(item.getString("sign"));
					} else {
						cellAq.id(R.id.signImage).setSignIcon("");
					}

					// Swaps the /u2/ path segment of the thumbnail URL for /u3/ before loading it
					// as a square image.
					cellAq.id(R.id.imagePic).imgSquare(
							item.getString("thumbnail").replace("/u2/", "/u3/"));
					cellAq.id(R.id.textUserName).setOnlineIcon(item.getInt("onlinestatus"), true)
							.text(Html.fromHtml(builder.toString()));
					// Set explicitly in both cases so a recycled cell does not keep a stale
					// highlight.
					if (position != selectedPos) {
						cellAq.id(R.id.imageOverlay).getView().setSelected(false);
					} else {
						cellAq.id(R.id.imageOverlay).getView().setSelected(true);
					}

					// The overlay and the picture send taps to onItemClick with a null parent,
					// after clearing the old highlight.
					cellAq.id(R.id.imageOverlay).clicked(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (selectedView != null) {
								selectedView.setSelected(false);
							}

							onItemClick(null, v, position, 0);
						}
					});

					cellAq.id(R.id.imagePic).clicked(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (selectedView != null) {
								selectedView.setSelected(false);
							}
							onItemClick(null, v, position, 0);
						}
					});

					cellAq.id(R.id.imageOverlay).getView().setOnLongClickListener(
							new View.OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {
									if (selectedView != null) {
										selectedView.setSelected(false);
									}
									onItemLongClick(null, v, position, 0);
									return true;
								}
							});
				} catch (Exception e) {
					JQuery.e(e);
				}

				return convertView;
			}
		};

		final GridView grid = aq.id(R.id.grid).getGridView();

		// The column count comes from resources, so it can differ per screen configuration.
		int columnCount = getResources().getInteger(R.integer.gallery_items);
		grid.setNumColumns(columnCount);
		grid.setOnItemClickListener(this);
		grid.setOnItemLongClickListener(this);
		grid.setOnScrollListener(bottomListener);
		aq.id(R.id.grid).adapter(adapter);

		setLoadingText(1);
		grid.requestFocus();

		// isLoading is cleared again at the end of processData.
		isLoading = true;
		// The first page is 20 members at offset 0, handled as status 0.
		aq.http_get(getSearchUrl(20, 0), new JsonCallback(0));
	}

	@Override
	public void reload() {
		adapter.clear();
		if (isUsernameSearchMode) {
			offset = 0;
			isLoading = true;
			aq.http_get("search/?query=" + Uri.encode(currentQuery) + "&limit=" + limit + "&offset=" + offset,
					new JsonCallback(HTTP_SEARCH_USERNAME));
		} else {
			isLoading = true;
			aq.http_get(getSearchUrl(20, 0), new JsonCallback(1));
		}
	}

	/**
	 * Loads a caller-supplied URL as a fresh list and leaves username mode.
	 */
	public void reload(String url) {
		adapter.clear();
		isUsernameSearchMode = false;
		isLoading = true;
		aq.http_get(url, new JsonCallback(0));
	}

	@Override
	public void processData(int status, JSONObject json) throws JSONException {
		JSONArray array;
		// Statuses 0 and 1 replace the list. With limit 20 and offset 0, hasMore makes urlNext
		// point at offset 20.
		if (status == 0 || status == 1) {
			adapter.clear();
			array = json.getJSONArray("users");
			for (int i = 0; i < array.length(); i++) {
				adapter.add(array.getJSONObject(i));
			}
			if (json.getBoolean("hasMore")) {
				urlNext = getSearchUrl(json.getInt("limit"), json.getInt("offset")
						+ json.getInt("limit"));
			} else {
				urlNext = null;
			}
		} else if (status == 2) {
			aq.id(R.id.loader).animate(android.R.anim.fade_out).gone();
			if (json.has("users")) {
				array = json.getJSONArray("users");
				for (int i = 0; i < array.length(); i++) {
					adapter.add(array.getJSONObject(i));
				}
				if (json.getBoolean("hasMore")) {
					urlNext = getSearchUrl(json.getInt("limit"), json.getInt("offset")
							+ json.getInt("limit"));
				} else {
					urlNext = null;
				}
			} else if (json.has("result")) {
				if (!json.isNull("result") && !(json.get("result") instanceof JSONArray)) {
					JSONObject result = json.getJSONObject("result");
					Iterator<?> iter = result.keys();
					while (iter.hasNext()) {
						String key = iter.next().toString();
						if (result.getJSONObject(key).getString("type").equals("User")) {
							adapter.add(result.getJSONObject(key).getJSONObject("data"));
						}
					}
				} else if (!json.isNull("result") && json.get("result") instanceof JSONArray
						&& json.getJSONArray("result").length() > 0) {
					JSONArray result = json.getJSONArray("result");
					for (int i = 0; i < result.length(); i++) {
						if (result.getJSONObject(i).getString("type").equals("User")) {
							adapter.add(result.getJSONObject(i).getJSONObject("data"));
						}
					}
				}

				if (json.getInt("hasMore") != 0) {
					urlNext = "search/?query=" + Uri.encode(currentQuery) + "&limit=" + limit + "&offset="
							+ json.getInt("nextOffset");
				} else {
					urlNext = null;
				}
			}
		} else if (status == HTTP_SEARCH_USERNAME) {
			adapter.clear();
			// if result is an object, its entries are keyed by identifier;
			// if it is an array, the entries are iterated by index
			if (!json.isNull("result") && !(json.get("result") instanceof JSONArray)) {
				JSONObject result = json.getJSONObject("result");
				Iterator<?> iter = result.keys();
				while (iter.hasNext()) {
					String key = iter.next().toString();
					if (result.getJSONObject(key).getString("type").equals("User")) {
						adapter.add(result.getJSONObject(key).getJSONObject("data"));
					}
				}
			} else if (!json.isNull("result") && json.get("result") instanceof JSONArray
					&& json.getJSONArray("result").length() > 0) {
				JSONArray result = json.getJSONArray("result");
				for (int i = 0; i < result.length(); i++) {
					if (result.getJSONObject(i).getString("type").equals("User")) {
						adapter.add(result.getJSONObject(i).getJSONObject("data"));
					}
				}
			}
			aq.id(R.id.grid).getGridView().smoothScrollToPosition(0);
			if (json.getInt("hasMore") != 0) {
				urlNext = "search/?query=" + Uri.encode(currentQuery) + "&limit=" + limit + "&offset="
						+ json.getInt("nextOffset");
			} else {
				urlNext = null;
			}
		}
		// Every branch ends here, so the grid refreshes and isLoading is reset even when nothing
		// was added.
		adapter.notifyDataSetChanged();
		isLoading = false;
		setLoadingText(2);

		// When the loading text stays visible, tapping it opens the filter.
		if (aq.id(R.id.loadingtext).getView().getVisibility() == View.VISIBLE) {
			aq.id(R.id.loadingtext).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFilterFragment();
				}
			});
		}
	}

	/**
	 * The stored "searchurl" preference is appended as it is, so it must begin with "&". With
	 * limit 20 and offset 40 the URL starts "search/members?limit=20&offset=40".
	 */
	private String getSearchUrl(int limit, int offset) {
		String parameters = PreferenceManager.getDefaultSharedPreferences(getSupportActivity())
				.getString("searchurl", "");
		return "search/members?limit=" + limit + "&offset=" + offset + parameters;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The items are built once; menu.clear() first drops whatever items the menu already held.
		if (menu.findItem(MENU_SEARCH) == null) {
			menu.clear();
			searchView = new SearchView(getSupportActivity().getSupportActionBar().getThemedContext());
			searchView.setQueryHint(getString(R.string.search_username));
			searchView.setIconifiedByDefault(true);
			searchView.setOnQueryTextListener(this);
			searchViewMenuItem = menu.add(0, MENU_SEARCH, 1, R.string.search_search)
					.setIcon(R.drawable.ic_menu_search);

			searchViewMenuItem.setActionView(searchView);
			searchViewMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			menu.add(0, MENU_FILTER, 2, R.string.searchfilter_options).setIcon(
					R.drawable.ic_action_filter).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			// Keeps the collapsed search field from taking focus and opening the keyboard.
			searchView.clearFocus();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// The superclass result is ignored; handled reflects only this switch.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_DUMMY:
			break;
		case MENU_FILTER:
			showFilterFragment();
			break;
		case MENU_SEARCH:
			break;
		case JQuery.MENU_ITEM_REFRESH_SEARCH:
			reload();
			break;
		default:
			handled = false;
			break;
		}
		return handled; // says that we handled the event
	}

	/**
	 * add() rather than replace() keeps this fragment under the SearchFilter, which is tagged
	 * "settings".
	 */
	private void showFilterFragment() {
		getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content,
				new SearchFilter(), "settings").commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void scrolledBottom(AbsListView listview, int scrollstate) {
		// only do next if there are more items to load from server
		if (hasMoreItems()) {
			aq.id(R.id.loader).animate(android.R.anim.fade_in).visible();
			super.scrolledBottom(listview, scrollstate);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (!isDetached()) {

			if (mActionMode != null) {
				selectedPos = position;
				selectedView = v;
				v.setSelected(true);
				mActionMode.invalidate();
			} else {
				try {
					String username = adapter.getItem(position).getString("username");
					Intent profileIntent = new Intent(getSupportActivity(), ProfileNavigation.class)
							.putExtra("username", username);
					startActivityForResult(profileIntent, 0);
				} catch (JSONException e) {
					JQuery.e(e);
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		if (mActionMode != null) {
			selectedPos = position;
			selectedView = v;
			v.setSelected(true);
		} else {
			selectedPos = position;
			selectedView = v;
			mActionMode = getSupportActivity().startActionMode(mActionModeCallback);
			v.setSelected(true);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		if (currentQuery == null || !currentQuery.equals(query)) {
			isUsernameSearchMode = true;
			currentQuery = query;
			offset = 0;
			isLoading = true;
			aq.http_get("search/?query=" + Uri.encode(query) + "&limit=" + limit + "&offset=" + offset,
					new JsonCallback(HTTP_SEARCH_USERNAME));
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(final String query) {

		if (aq != null && mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			if (!query.equals("") && query.length() >= 2) {
				// debounce typing before searching by username
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						isUsernameSearchMode = true;
						currentQuery = query;
						offset = 0;
						isLoading = true;
						aq.http_get("search/?query=" + Uri.encode(query) + "&limit=" + limit + "&offset="
								+ offset, new JsonCallback(HTTP_SEARCH_USERNAME));
					}

				}, 600);
			} else if (query.equals("")) {
				isUsernameSearchMode = false;
				offset = 0;
				isLoading = true;
				aq.http_get(getSearchUrl(20, 0), new JsonCallback(0));
			}
		}
		return false;
	}

	/**
	 * A focused view is needed for its window token; without one the keyboard is left alone.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && getSupportActivity().getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getSupportActivity().getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
