/*
 * Base for list screens that are filled page by page from JSON. load, reload and scrolling near
 * the end send GET requests tagged HTTP_LOAD_INITIAL, HTTP_RELOAD or HTTP_LOAD_MORE. processData
 * receives each response, empties the list for the first two tags, lets the subclass add rows in
 * fillItems and updates the loading text. isLoading keeps a second request from starting until a
 * response has been processed. Subclasses set adapter and urlCurrent, and set urlNext to keep
 * paging or call reachedEnd to stop.
 */
package helper.neu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.caldero.R;

import helper.JQuery;

import org.holoeverywhere.LayoutInflater;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractListFragment extends CalderoFragment implements CalderoListListener {
	protected final String TAG = "CALDERO!";
	/**
	 * Paging position: reload resets offset to 0, and each scrolledBottom call adds limit to it.
	 */
	protected int limit = 30;
	protected int offset = 0;
	protected String urlCurrent;
	protected ListAdapter adapter;
	protected int count;
	/**
	 * Address of the next page; null means there are no more pages, so scrolledBottom sends
	 * nothing.
	 */
	protected String urlNext;
	protected final int LIST_EMPTY = 0;
	protected final int LIST_FIRST_LOAD = 1;
	protected final int LIST_NORESULTS = 2;
	protected final int HTTP_RELOAD = 1;
	protected final int HTTP_LOAD_MORE = 2;
	protected final int HTTP_LOAD_INITIAL = 0;
	protected final int HTTP_DELETE_ITEM = 5;
	protected Boolean initialized = false;
	/**
	 * trackingId and title are only read in onCreate, so both must be set before the fragment is
	 * created to take effect.
	 */
	protected String trackingId = null;
	protected String title = null;
	protected int layout = R.layout.mainlist;
	protected int listId = R.id.list;
	protected int loaderTextId = R.id.loaderText;
	protected boolean isLoading = false;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setHasOptionsMenu(true);
		
        if (trackingId != null) {
        	JQuery.trackPageView(getActivity(), trackingId);
        }
        
        if (title != null) {
        	getSupportActivity().getSupportActionBar().setTitle(title);
        }
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setLoadingText(LIST_FIRST_LOAD);
		loadInterstitial();
		loadBanner();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setRootView(inflater.inflate(layout , container, false));
		return getRootView();
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void onStop() {
		super.onStop();
		
        if (mActionMode != null) {
        	mActionMode.finish();
            mActionMode = null;
        }
	}

	protected ActionMode mActionMode;

	
	public String getStringS(int id) {
		return getSupportActivity().getString(id);
	}
	
	public boolean hasMoreItems() {
		return urlNext != null;
	}
	
	public void setRefreshUrl(String url) {
		this.urlCurrent = url;
	}
	
	protected boolean hasItems() {
		return adapter != null && adapter.getCount() != 0;
	}
	
	/**
	 * LIST_EMPTY shows the footer when there are rows, while LIST_NORESULTS leaves the footer as
	 * it is; both show the no-entries text when the list is empty.
	 */
	public void setLoadingText(int mode) {
		if (mode == LIST_FIRST_LOAD) {
    		aq.id(loaderTextId).visible().text(R.string.loadingdata);
    		aq.setFooterInvisible();
    		
    	} else if (mode == LIST_EMPTY) {
    		if (!hasItems()) {
    			aq.id(loaderTextId).visible().text(R.string.guestbooklist_noentries);
    		} else {
    			aq.id(loaderTextId).gone();
    			aq.setFooterVisible();
    		}
    		
    	} else if (mode == LIST_NORESULTS) {
    		if (!hasItems()) {
    			aq.id(loaderTextId).visible().text(R.string.guestbooklist_noentries);
    		} else {
    			aq.id(loaderTextId).gone();
    		}
    	}
	}
	
	/**
	 * Clearing urlNext stops further paging, and the footer is taken off the list.
	 */
	protected void reachedEnd() {
		urlNext = null;
		aq.removeFooter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	protected void fillItems(JSONObject json) throws JSONException {
		
	}
	
	@Override
	public void processData(int requestCode, JSONObject json) throws JSONException {
		// Touch is turned off while rows are replaced and back on at the end; if fillItems throws
		// JSONException, touch stays off.
		JQuery aqList = aq.id(listId);
		aqList.touchEnabled(false);
		isLoading = false;
		
		switch(requestCode) {
			case HTTP_LOAD_INITIAL:
				onLoadFinished();
				break;
				
			case HTTP_RELOAD:
				
				onReloadFinished();
				break;
			
			case HTTP_LOAD_MORE:
				onLoadMoreFinished();
				break;
		}
		
		// a fresh load replaces the list contents
		switch(requestCode) {
			case HTTP_LOAD_INITIAL:
			case HTTP_RELOAD:
				
				// The adapter is detached while the footer is added and the rows are cleared, then
				// set again. adapter must be non-null here and at the notify call below.
				aq.id(listId).adapter(null, false, false);
				aq.addFooter();
				adapter.clear();
				aq.id(listId).adapter(adapter, true, false);
				break;
		}
		
		fillItems(json);
		adapter.notifyDataSetChanged();
		
		setLoadingText(LIST_EMPTY);
		
		aqList.touchEnabled(true);
	}

	public void addRefreshButton(Menu menu) {
		menu.add(0, JQuery.MENU_ITEM_REFRESH, 0,
				R.string.menu_reload)
				.setIcon(R.drawable.header_reload)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM);
        aq.setMenuItem(menu.findItem(JQuery.MENU_ITEM_REFRESH));
	}
	
	@Override
	public void scrolledBottom(AbsListView listview, int scrollstate) {
		aq.setFooterVisible();
		offset+= limit;
		
		if (hasMoreItems() && !isLoading) {
			onLoadMore();
			isLoading = true;
			aq.http_get(urlNext, new JsonCallback(HTTP_LOAD_MORE));
		}
	}

	
	protected void showAd() {
		
	}
	
	protected void onLoadMore() {
		
	}
	
	protected void onLoad() {
		
	}
	
	protected void onReload() {
		
	}
	
	protected void onLoadMoreFinished() {
		
	}
	
	protected void onLoadFinished() {
		
	}
	
	protected void onReloadFinished() {
		
	}
	
	public void load() {
        if (!isLoading && urlCurrent != null) {
        	onLoad();
        	isLoading = true;
        	aq.http_get(urlCurrent, new JsonCallback(HTTP_LOAD_INITIAL));
        }
    }
	
	/**
	 * Clears the in-flight guard so a reload is sent even while another request is pending.
	 */
	public void forceReload() {
		isLoading = false;
		reload();
	}
	
	public void reload() {
        if (!isLoading && urlCurrent != null) {
        	offset = 0;
        	onReload();
        	isLoading = true;
        	aq.http_get(urlCurrent, new JsonCallback(HTTP_RELOAD));
        }
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
			case JQuery.MENU_ITEM_REFRESH:
				reload();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
			}
	}
	
	// loads more items once three quarters of the list have been scrolled
	protected AbsListView.OnScrollListener bottomListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// For example, 40 items with 25 first and 5 visible gives lastItem 30, which reaches
			// 30 = 40 x 0.75. An empty list always counts as being at the end, and scrolledBottom
			// then sends nothing when urlNext is unset.
			final int lastItem = firstVisibleItem + visibleItemCount;
			boolean end = (lastItem >= totalItemCount * 0.75);
			
			if (!isLoading && end) {
				scrolledBottom(null, 0);
			}
		}
	};
}
