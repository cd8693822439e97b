/*
 * Shows the user's notifications as a paged list. Each JSON page is parsed into NotificationItems
 * and appended to the adapter, and a next-page URL is set until countTotal is reached. After every
 * page, a fragment tagged "feed" is reloaded if one exists, and all notifications are marked seen
 * on the server. A tap hands the item to NotificationHandler. A long press offers opening the
 * sender's profile or deleting the entry, and the options menu deletes all. Deletes change the
 * adapter only after the server answers, then ask MainNavigation to reload its info box.
 */
package de.caldero.misc;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.AjaxCallback;

import de.caldero.MainNavigation;
import de.caldero.ProfileNavigation;
import de.caldero.R;
import de.caldero.mapi.NotificationItem;

import helper.Gson;
import helper.JQuery;
import helper.NotificationHandler;
import helper.UserContext;
import helper.neu.AbstractListFragment;
import helper.neu.CalderoFragment;
import helper.neu.CalderoListFragment;
import helper.neu.ListAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifications extends AbstractListFragment implements AdapterView.OnItemClickListener {

	ListView list;

	@Override
	public void onCreate(Bundle icicle) {
		// Fields of the base fragment, set before its onCreate runs.
		trackingId = "Notifications";
		title = getString(R.string.main_notifications);
		super.onCreate(icicle);
		// Without this, onCreateOptionsMenu below is not called for this fragment.
		setHasOptionsMenu(true);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // A single helper, created here and recycled onto each row view in getView.
        final JQuery listAq = new JQuery(getSupportActivity());
        
        adapter = new ListAdapter<NotificationItem>(){
        	@Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused, so a layout is inflated only when no convertView is passed in.
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.mailitemmultiline, null);
                }
                try{
                	final NotificationItem item = getItem(position);
	    			JQuery aq = listAq.recycle(convertView);
	    			aq.id(R.id.icon).imgSquare(item.getFrom().getThumbnail());
	    			aq.id(R.id.toptext).text(Html.fromHtml(item.getHeader()));
	    			// A non-empty message follows the title after a colon: title Comment and
	    			// message Nice give "Comment: Nice". An empty message shows the title alone.
	    			if(!item.getMessage().equals(""))
	    				aq.id(R.id.bottomtext).text(Html.fromHtml(item.getTitle()+": "+item.getMessage()));
	    			else
	    				aq.id(R.id.bottomtext).text(Html.fromHtml(item.getTitle()));
	    			aq.id(R.id.timestamp).text(Html.fromHtml(item.getFooter()));
                } catch(Exception e){JQuery.e("CALDERO!","",e);}
                return convertView;
            }
        };
        
        aq.id(R.id.list).itemClicked(this).scrolled(bottomListener);
		list = aq.id(R.id.list).adapter(adapter, true, false).getListView();
		list.setOnCreateContextMenuListener(this);
		// Long presses on the list now reach onCreateContextMenu below.
		registerForContextMenu(list);
        
		// First page: limit items from offset 0. fillItems builds the URLs of the following pages.
		setRefreshUrl("notifications/list/" + limit+"/0");
        load();
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cleared first so items do not pile up each time the menu is rebuilt. Id 10233 is matched
		// in onOptionsItemSelected.
		menu.clear();
		menu.add(Menu.NONE, 10233, 1, "Delete")
			.setIcon(R.drawable.ic_menu_trash)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		addRefreshButton(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	protected void fillItems(JSONObject json) throws JSONException {
		Response data = Gson.fromJson(json, Response.class);
		for(int i=0;i<data.items.size();i++){
			adapter.add(data.items.get(i));
		}
		// Example: offset 0, limit 20 and countTotal 45 give the next URL
		// notifications/list/20/20. At offset 40, 60 is not below 45, so reachedEnd is called.
		if ((offset + limit) < data.countTotal) {
			urlNext = "notifications/list/"+limit+"/"+(offset+limit);
		} else {
			reachedEnd();
		}
		// Refresh feed
		if(getSupportActivity().getSupportFragmentManager().findFragmentByTag("feed")!=null)
			((CalderoListFragment) getSupportActivity().getSupportFragmentManager().findFragmentByTag("feed")).reload();
		// Clear notifications
		aq.http_delete("notifications/setallseen", new AjaxCallback<String>(), true);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
			// Delete everything
			case 10233:
				// On success the whole local list is cleared. The host activity must be a
				// MainNavigation, or the cast throws.
				aq.http_get("notifications/deleteAll", new CalderoFragment.AjaxJsonCallback() {
					@Override
					public void onSuccess(JSONObject json) throws JSONException {
						adapter.clear();
						Toast.makeText(getSupportActivity(), getString(R.string.notifications_notifdeleted), Toast.LENGTH_LONG).show();
						//Reset the notification number in the InfoBox
						((MainNavigation) getSupportActivity()).reloadInfobox();
					}
				});
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * One parsed page: total count, unseen count and the items of this page.
	 */
	public class Response {
		int countTotal;
		int countUnseen;
		ArrayList<NotificationItem> items;
	}

	public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
		if (v!=null) {
			// Skip header views
			int position = pos - aq.id(R.id.list).getListView().getHeaderViewsCount();
			try {
				// pos counts header views too, so with one header a tap at pos 3 reads adapter
				// item 2.
				NotificationItem item = (NotificationItem) adapter.getItem(position);
				NotificationHandler handler = new NotificationHandler(getSupportActivity(),
						UserContext.getInstance());
				handler.handleNotification(item);
			} catch (NumberFormatException e) {
				// Only a NumberFormatException is caught; it is logged and the tap is dropped.
				JQuery.wf(e.getMessage());
			}
		}
	}
	


	/**
	 * Contextmenu
	 * **********************************************************************
	 * * Fügt Inhalte zum Kontextmenu (lang-klick auf Eintrag in der Liste)
	 * hinzu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(null);
		// The entries get no ids; onContextItemSelected tells them apart by comparing their titles
		// with these strings.
		menu.add(getString(R.string.notifications_openprofile));
		menu.add(getString(R.string.menu_deleteentry));
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		try {
			final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
			final String title = aItem.getTitle().toString();
			final NotificationItem item = (NotificationItem) adapter.getItem(menuInfo.position);
			try {
				// Open profile
				if (title.equals(getString(R.string.notifications_openprofile))) {
					startActivity(new Intent(getSupportActivity(), ProfileNavigation.class)
						.putExtra("username", item.getFrom().getUsername())
					);
				}
				// Delete entry
				else if (title.equals(getString(R.string.menu_deleteentry))) {
					String id = (item.getId() + "");

					aq.http_get("notifications/delete/"+id, new GsonCallback<Object>(Object.class) {
						@Override
						public void onSuccess(Object json) {
							// Removes the deleted item where it stands now (an earlier delete may
							// have moved it), and only after the server confirms.
							for (int i = 0; i < adapter.getCount(); i++) {
								if (adapter.getItem(i) == item) adapter.remove(i);
							}
							Toast.makeText(getSupportActivity(), getString(R.string.feed_feeddeleted), Toast.LENGTH_LONG).show();
							//Reset the notification number in the InfoBox
							((MainNavigation) getSupportActivity()).reloadInfobox();
						}
					});
				}

			} catch (Exception e) {
				Toast.makeText(getSupportActivity(), getString(R.string.unknownerror), Toast.LENGTH_LONG).show();
				Log.w("CALDERO!", "", e);
			}
		} catch (Exception e) {
			Toast.makeText(getSupportActivity(), getString(R.string.unknownerror), Toast.LENGTH_LONG).show();
			Log.w("CALDERO!", "", e);
		}
		// Returns false in every case, so the event is not reported as consumed.
		return false;
	}
}
