/*
 * Shows nightlife highlights (a capped set of events and event galleries) and replaces them with
 * paged search results while the user types or submits a query. mSearchMode tells fillItems how to
 * turn each JSON response into adapter rows. enterHighlightsMode and enterSearchMode switch the
 * mode, reset offset and start the first request. Typing schedules a delayed search through one
 * reusable Runnable, which leaving search mode cancels. Search pages keep loading through urlNext
 * while responses are non-empty.
 */
package de.caldero.nightlife;

import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.androidquery.util.AQUtility;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.caldero.R;
import de.caldero.mapi.NightlifeEvent;
import de.caldero.mapi.NightlifeGallery;
import de.caldero.mapi.NightlifeHighlights;

import helper.Gson;
import helper.JQuery;
import helper.neu.AbstractListFragment;
import helper.neu.CalderoFragment;
import helper.neu.CalderoListListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NightlifeIndex extends AbstractListFragment implements CalderoListListener, SearchView.OnQueryTextListener, SlidingMenu.OnOpenedListener  {
	
	/**
	 * Same object as the inherited adapter field, kept with its concrete type so fillItems can add
	 * section headers and more-items rows.
	 */
	NightlifeEventlistAdapter eventAdapter;
	
	/**
	 * Menu item id that onCreateOptionsMenu looks up so the search item is not added twice.
	 */
	private final static int MENU_SEARCH = 9;
    
    private SearchView searchView;
    
    /**
     * Created once in onQueryTextChange and reused, so AQUtility.removePost can cancel a pending
     * delayed search by the same reference.
     */
    Runnable mSearchTrigger;
    
    /**
     * Chooses how fillItems parses a response: a highlights object when false, a page of search
     * results when true.
     */
    boolean mSearchMode;
    String mCurrentQuery = "";
	@Override
	public void onCreate(Bundle icicle) {
		title = getString(R.string.nightlife_title);
		trackingId = "Nightlife/Index";
		super.onCreate(icicle);
		// Keeps this fragment instance, with its query, mode and adapter, across activity
		// recreation such as rotation.
		setRetainInstance(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setAdapter(new NightlifeEventlistAdapter(this));
		
		enterHighlightsMode();
	}
	
	private void setAdapter(NightlifeEventlistAdapter adapter) {
		eventAdapter = adapter;
		this.adapter = adapter;
		// List item clicks are handled by the adapter itself.
		aq.id(R.id.list).adapter(adapter).itemClicked(adapter);
	}
	
	private String getSearchUrl(int offset) {
		String s = "";
		try {
			// Builds a relative URL for one page of Events and Eventpics results, sized by the
			// inherited limit. UTF-8 is supported on every Java platform, so the catch, which
			// would leave s empty, does not run in practice.
			s = "search/?query=" + URLEncoder.encode(mCurrentQuery, "UTF-8")+"&sources=Events,Eventpics&limit="+limit+"&offset="+offset;
		} catch (UnsupportedEncodingException e) {}
		
		return s;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// When the menu is built again the guard skips everything; on the first build it clears
		// other items before adding the search item.
		if (menu.findItem(MENU_SEARCH) == null) {
			menu.clear();
			
			searchView = new SearchView(getSupportActivity().getSupportActionBar().getThemedContext());
	        
	        searchView.setQueryHint("");
	        searchView.setIconifiedByDefault(true);
	        searchView.setOnQueryTextListener(this);
	        MenuItem searchViewMenuItem = menu.add(0, MENU_SEARCH, 1, R.string.search_search)
	                .setIcon(R.drawable.ic_menu_search);
	        searchViewMenuItem.setActionView(searchView);
	        searchViewMenuItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        searchView.clearFocus();
	        
	        super.onCreateOptionsMenu(menu, inflater);			
		}
	}
	
	@Override
	public void fillItems(JSONObject json) throws JSONException {
		// Highlights mode: one response fills both sections, each opened by a header and closed by
		// a more-items row, and paging ends at once.
		if (!mSearchMode) {
			NightlifeHighlights data = Gson.fromJson(json, NightlifeHighlights.class);
			eventAdapter.add(new NightlifeEventlistAdapter.SectionHeaderItem(getString(R.string.nightlife_events)));
			int i = getResources().getInteger(R.integer.nightlife_index_items);
			for (NightlifeEvent event : data.getEvents()) {
				eventAdapter.add(event);
				// Caps each section at the nightlife_index_items count: with 5, the fifth add
				// brings i to 0 and breaks. A value of 0 or less never reaches 0, so every item is
				// added.
				if (--i == 0)
					break;
			}
			eventAdapter.add(new NightlifeEventlistAdapter.MoreEventsItem());
			
			eventAdapter.add(new NightlifeEventlistAdapter.SectionHeaderItem(getString(R.string.nightlife_eventpics)));
			i = getResources().getInteger(R.integer.nightlife_index_items);
			for (NightlifeGallery gallery : data.getEventpics()) {
				eventAdapter.add(gallery);
				if (--i == 0)
					break;
			}
			eventAdapter.add(new NightlifeEventlistAdapter.MoreGalleriesItem());
			reachedEnd();
			
			return;
		}
		
		// Search mode: each result carries a type and a data object, and types other than Events
		// and Eventpics are skipped.
		JSONArray jsonItems = json.getJSONArray("result");
		
		for (int i = 0; i < jsonItems.length(); i++) {
    		JSONObject item = jsonItems.getJSONObject(i);
    		if (item.getString("type").equals("Events")) {
    			eventAdapter.add(Gson.fromJson(item.getJSONObject("data"), NightlifeEvent.class));
    		}

    		if (item.getString("type").equals("Eventpics"))
    			eventAdapter.add(Gson.fromJson(item.getJSONObject("data"), NightlifeGallery.class));
    	}       
    		                                     	
        // A non-empty page points urlNext at the server-given nextOffset for the next scroll load;
        // an empty page stops paging.
        if (jsonItems.length() > 0) {                      	
           urlNext = getSearchUrl(json.getInt("nextOffset"));
        } else reachedEnd();		
	}
	
	@Override
	public void reload() {
		// A reload always leaves any search and shows highlights again.
		enterHighlightsMode();
	}
	
	private void enterSearchMode() {
		JQuery.e("Search");
		mSearchMode = true;
		
		// Paging restarts at offset 0, and the inherited bottomListener attached below loads later
		// pages.
		offset = 0;
    	aq.http_get(getSearchUrl(0), new CalderoFragment.JsonCallback(0));
    	aq.id(R.id.list).scrolled(bottomListener);
    	setLoadingText(2);
	}
	
	private void enterHighlightsMode() {
		mSearchMode = false;
		offset = 0;
    	// Detaching the scroll listener stops search paging, and removing the pending trigger
    	// keeps a delayed search from switching back to search mode afterwards.
    	aq.id(R.id.list).scrolled(null);
    	if (mSearchTrigger != null)
    		AQUtility.removePost(mSearchTrigger);
    	if (searchView != null) {
    	    searchView.setIconified(true);
    		searchView.clearFocus();
    	}
        
        setRefreshUrl("/nightlife/highlights");
        load();
	}
	
	@Override
    public boolean onQueryTextSubmit(String query) {
		// Hide Keyboard
		InputMethodManager in = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(searchView.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		
		// onQueryTextChange already stores typed text, so this starts a search only when the
		// submitted text differs from the last change; otherwise any search comes from the delayed
		// trigger.
		if (mCurrentQuery == null || !mCurrentQuery.equals(query)) {
			
			mCurrentQuery = query;
			enterSearchMode();
		}
		return true;
	}
	
	@Override
	public boolean onQueryTextChange(String query){
		
		if (mSearchTrigger == null) {
    		mSearchTrigger = new Runnable() {    	        
    			public void run() {
    				enterSearchMode();
    	        }
    	    };
		}
		
		mCurrentQuery = query;
		
		// Debounce: each keystroke cancels the pending search and, for 3 or more characters,
		// schedules one 600 ms later, so typing club quickly runs one search for club. One or two
		// characters only cancel, and clearing the box returns to highlights.
		AQUtility.removePost(mSearchTrigger);
		if (!query.equals("") && query.length() >= 3)
			AQUtility.postDelayed(mSearchTrigger, 600);
		else if (query.equals("")) {
			enterHighlightsMode();
		}
		
	    // Returning false leaves the SearchView's own handling in place.
	    return false;
	}

	public void onOpened() {
        hideKeyboard();
    }
	
	private void hideKeyboard() {
		InputMethodManager in = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Skips when there is no input service or no focused view, since the window token comes
		// from the focused view.
		if (in != null && getSupportActivity().getCurrentFocus() != null)
			in.hideSoftInputFromWindow(getSupportActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
