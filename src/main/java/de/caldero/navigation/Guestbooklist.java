/*
 * Shows one user's guestbook as a paged list, loaded from the path "<username>/guestbook/<page>",
 * with a header row for writing a new entry. onCreate reads the owner's name, onCreateView builds
 * the list and its header, and onActivityCreated installs the row adapter and starts the first
 * load. Server replies come back through processData with a type code: 0 replaces the list, 2
 * appends a page, 1 merges changed entries and 5 removes a deleted one. Between onResume and
 * onPause a broadcast receiver reloads the list, but only when the guestbook belongs to the
 * logged-in user. Entries are deleted either from the context menu or from the detail activity's
 * result.
 */
package de.caldero.navigation;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.caldero.MainNavigation;
import de.caldero.ProfileNavigation;
import de.caldero.R;
import de.caldero.WebProxy;
import de.caldero.mapi.GuestbookItem;
import de.caldero.misc.About;
import de.caldero.single.FeedSO;
import de.caldero.socialobject.OptinManager;
import de.caldero.socialobject.SOFragment;

import helper.FeedBottomView;
import helper.FeedHeaderView;
import helper.JQuery;
import helper.PagerActiveListener;
import helper.html.Text;
import helper.html.URLImageParser;
import helper.neu.CalderoAdapter;
import helper.neu.CalderoFragment;
import helper.neu.CalderoListFragment;
import helper.neu.CalderoListListener;

import java.text.SimpleDateFormat;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * adapter, aq, urlNext, isLoading and bottomListener are inherited, and the callbacks below share
 * them.
 */
public class Guestbooklist extends CalderoListFragment implements AdapterView.OnItemClickListener, CalderoListListener, PagerActiveListener {
	private ListView list;
	/**
	 * Kept so onItemClick can tell a tap on the compose header apart from a tap on an entry.
	 */
	private View composeHeader;
	
	/**
	 * Set only between onResume and onPause, so the receiver is never registered twice.
	 */
	private BroadcastReceiver receiver;

	/**
	 * The guestbook owner; it is compared case-insensitively with the stored "login" to decide who
	 * may delete entries and whether push reloads and notification cancelling apply.
	 */
	private String username;
	/**
	 * Filled from the "hasOptIn" field of a list response; it stays false until such a response
	 * arrives.
	 */
	protected boolean hasOptInInfo;

	private Context mContext;
	SharedPreferences settings;

	/**
	 * Use this factory, because onCreate reads "username" from the arguments, and
	 * onActivityCreated and load call trim() on it.
	 */
	public static Guestbooklist newInstance(String username) {
		Guestbooklist fragment = new Guestbooklist();
		
		Bundle args = new Bundle();
		args.putString("username", username);
		
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		
		settings = PreferenceManager.getDefaultSharedPreferences(getSupportActivity());
		username = getArguments().getString("username");
		mContext = getActivity().getApplicationContext();
		
		// The tracked page name depends on whether the main or the profile activity hosts this
		// fragment.
		if (getSupportActivity() instanceof MainNavigation) JQuery.trackPageView(getActivity(), "main_G\u00e4stebuch");
		else JQuery.trackPageView(getActivity(), "profile_G\u00e4stebuch");
		
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setRootView(inflater.inflate(R.layout.mainlist, container, false));
		list = aq.id(R.id.list).getListView();
		list.setOnItemClickListener(this);
		list.setHeaderDividersEnabled(true);
		
		composeHeader = inflater.inflate(R.layout.guestbookheader);
		
		EditText guestbookEdit = (EditText)composeHeader.findViewById(R.id.editGuestbook);
		// Returning true consumes every touch, so the field never gets focus or typing. On release
		// it opens either the opt-in page (posting needs opt-in and none is recorded) or the About
		// activity in "guestbook" mode for this owner.
		guestbookEdit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                	if (Boolean.TRUE.equals(OptinManager.getGuestbookPost()) && hasOptInInfo == false) {
            			openOptInView();
            		} else {
	                	startActivity(new Intent(getSupportActivity(), About.class).putExtra("modus", "guestbook").putExtra("receiver", username));
	            	}
                }
                return true;
            }
        });
		// The header is added as selectable, so its taps still reach onItemClick, which filters
		// them out.
		list.addHeaderView(composeHeader, null, true);
		
		return getRootView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Both formats are created once and shared by every row instead of being built in each
		// getView call.
		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm");
		final SimpleDateFormat dateDay = new SimpleDateFormat("dd.MM.yyyy");
		// A single helper is rebound to each row with recycle() rather than being created per row.
		final JQuery listAq = new JQuery(getSupportActivity());
		
		new Text(getSupportActivity());

		adapter = new CalderoAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.mailitem, null);
				}

				try {

					// Any failure while filling a row is logged, and the partly filled recycled
					// view is still returned.
					GuestbookItem message = new GuestbookItem(getItem(position),
							settings.getString("login", ""));
					JQuery aq = listAq.recycle(convertView);
					aq.id(R.id.icon).imgSquare(message.vcard_userpic);

					FeedHeaderView header = (FeedHeaderView) aq.id(R.id.toptext).getView();
					header.setUsername(message.vcard_username);
					header.setMeta(message.vcard_sex, message.vcard_age, null);
					header.compile();
	
					FeedBottomView bottom = (FeedBottomView) aq.id(R.id.timestamp)
							.getView();
					bottom.setTime(message.getTime() / 1000, sdf, dateDay);
					bottom.setMeta(message.comments, message.likes, false);
					bottom.compile();
	
					// Cut the message off before an embedded user picture
					String htmlSnippet = message.text;
					String newMessageString = "";
					// Only the text before the first marker is kept and "</a></p>" is appended.
					// Anything after that first marker, including later text, is dropped.
					if (htmlSnippet.contains("Usergrafik\" />")) {
						String[] segments = htmlSnippet.split("Usergrafik\" />");
						newMessageString = segments[0] + "</a></p>";
					} else if (htmlSnippet.contains("Benutzerbild\" />")) {
						String[] segments = htmlSnippet.split("Benutzerbild\" />");
						newMessageString = segments[0] + "</a></p>";
					} else {
						newMessageString = htmlSnippet;
					}
	
					TextView textView = aq.id(R.id.bottomtext).getTextView();
					
			        URLImageParser p = new URLImageParser(textView, mContext);
			        Spanned htmlSpan = Html.fromHtml(newMessageString, p, null);
			        textView.setText(htmlSpan);
			        
			        // The height is chosen from the uncut text, so an entry whose only image was
			        // cut off still gets 300 rather than 50.
			        if (htmlSnippet.contains("<img")) {
			        	textView.setHeight(300);
			        } else {
			        	textView.setHeight(50);
			        }
			        if (message.pinned.equals("1")) {
						aq.id(R.id.bottomtext).getTextView().setCompoundDrawablesWithIntrinsicBounds( 
								getResources().getDrawable(R.drawable.pin), null, null, null);
						aq.id(R.id.bottomtext).getTextView().setCompoundDrawablePadding(4);
					} else {
						aq.id(R.id.bottomtext).getTextView().setCompoundDrawablesWithIntrinsicBounds( 
								null, null, null, null);
					}
				} catch (Exception e) {
					JQuery.e("CALDERO!", "", e);
				}
				return convertView;
			}
		};
		
		setLoadingText(1);
		setRefreshUrl(username.trim()+"/guestbook/0");
		list.setOnCreateContextMenuListener(this);
		aq.id(R.id.list).adapter(adapter, true, false).itemClicked(this).scrolled(bottomListener);
		load();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, JQuery.MENU_ITEM_REFRESH_GUESTBOOK, 0, R.string.menu_reload).setIcon(R.drawable.header_reload).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Guarded because aq may still be null when the menu is created.
		if(aq!=null)aq.setMenuItem(menu.findItem(JQuery.MENU_ITEM_REFRESH_GUESTBOOK));
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case JQuery.MENU_ITEM_REFRESH_GUESTBOOK:
			// The adapter is cleared first because load only fetches when the adapter is empty.
			adapter.clear();
			setLoadingText(1);
			load();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			// The header is excluded both by view identity and by the index check. Entry indices
			// are list positions minus the header count, so with one header, position 3 maps to
			// adapter item 2.
			if(position>=0 && !v.equals(composeHeader)){
				int i = position - list.getHeaderViewsCount();
				if(i>=0){
					GuestbookItem gb = new GuestbookItem(adapter.getItem(i),settings.getString("login", ""));
					final Intent intent = new Intent(v.getContext(), FeedSO.class);
					intent.putExtra("sotype", SOFragment.SOTYPE.GUESTBOOK.name());
					intent.putExtra("vcard_username",gb.vcard_username);
					intent.putExtra("vcard_age",gb.vcard_age);
					intent.putExtra("vcard_sex",gb.vcard_sex);
					intent.putExtra("vcard_city",gb.vcard_city);
					intent.putExtra("vcard_userpic",gb.vcard_userpic);
					intent.putExtra("socialObject_type", gb.socialObject_type);
					intent.putExtra("socialObject_id", gb.socialObject_id);
					intent.putExtra("commentcount", gb.comment);
					intent.putExtra("pinned", gb.pinned);
					intent.putExtra("guestbookUsername", username);
					intent.putExtra("text",gb.text);
					intent.putExtra("id",gb.id);
					intent.putExtra("position", i);
					
					// The delete path is passed only when the viewer owns this guestbook or wrote
					// the entry, so the detail screen can offer deletion only then.
					if (username.equalsIgnoreCase(settings.getString("login", "")) || gb.vcard_username.equalsIgnoreCase(settings.getString("login", ""))) {
						intent.putExtra("deleteurl","socialobject/"+gb.socialObject_type+"/"+gb.socialObject_id+"/delete");
					}
					
					// The request code 1337 is checked again in onActivityResult.
					startActivityForResult(intent,1337);
				}
			}
		} catch (JSONException e1) {
			JQuery.e(e1);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		receiver = new PushReceiver();
		IntentFilter filter = new IntentFilter(JQuery.BROADCAST_ACTION_GUESTBOOK);
		getSupportActivity().registerReceiver(receiver, filter);
		
		// The list is reloaded on every resume, not only on the first.
		reload();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (receiver != null) {
			getSupportActivity().unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1337 && resultCode == Activity.RESULT_OK && data != null) {
    		if(data.hasExtra("id") && data.hasExtra("deleted")) {
    			try {
    				// Removes the entry the detail screen reported as deleted. The long id is
    				// turned into a string, because adapter.delete takes a string id, as with the
    				// type 5 payload.
    				adapter.delete(String.valueOf(data.getLongExtra("id", 0)), CalderoAdapter.CounterType.GUESTBOOK);
    			} catch (JSONException e1) {
					JQuery.e(e1);
				}
    		}
        }
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(null);
		menu.setHeaderTitle(null);
		// Both items share group 4 and item id 0, so onContextItemSelected tells them apart by
		// title text.
		menu.add(4, 0, 0, getString(R.string.notifications_openprofile));
		try {
			// The delete item is offered when the entry's author or the guestbook owner is the
			// logged-in user.
			if (adapter.getItem((info.position-list.getHeaderViewsCount())).getJSONObject("vcard").getString("username").equalsIgnoreCase(settings.getString("login", ""))
					|| username.equalsIgnoreCase(settings.getString("login", ""))) {
				menu.add(4, 0, 0, getString(R.string.menu_deleteentry));
			}
		} catch (JSONException e) {
			JQuery.e(e);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		boolean handled = false;
		// Group 4 limits handling to the items this fragment added. Any exception, such as a
		// failed JSON read, shows a toast and leaves handled false.
		if(aItem.getGroupId()==4) {
			try {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
				if (aItem.getTitle().equals(getString(R.string.notifications_openprofile))) {
					startActivity(new Intent(getSupportActivity(), ProfileNavigation.class).putExtra(
							"username", adapter.getItem((info.position-list.getHeaderViewsCount())).getJSONObject("vcard").getString("username")));
				} else {
					GuestbookItem gb = new GuestbookItem(adapter.getItem((info.position-list.getHeaderViewsCount())), settings.getString("login", ""));
					// The delete result arrives in processData as type 5, which removes the entry
					// named by the response's "payload".
					aq.http_get("socialobject/"+gb.socialObject_type+"/"+gb.socialObject_id+"/delete", new CalderoFragment.JsonCallback(5,false,gb.socialObject_id));
				}
				handled = true;
			} catch (Exception e) {
				Toast.makeText(getSupportActivity(), getString(R.string.unknownerror), Toast.LENGTH_LONG).show();
				JQuery.e(e);
			}
		}
		return handled;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void processData(int type, JSONObject json) throws JSONException {
		JQuery.d(("TYPE: "+type));
		if (type==0 || type==2) {
			// 0 reload | 2 more
			if (type==0) {
				adapter.clear();
			}
			
			if (json.has("hasOptIn")) {
				this.hasOptInInfo = json.getBoolean("hasOptIn");
			}
			
			// When the owners view their own guestbook, notification id 3 is cancelled.
			if(this.username.trim().equalsIgnoreCase(settings.getString("login", ""))) {
				NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mgr.cancel(3);
			}
			
			JSONArray items;
			if (json.has("entrys")) {
				items = json.getJSONArray("entrys");
				for(int i=0;i<items.length();i++){
					adapter.add(items.getJSONObject(i));
				}
			}
			// Resets the main activity's guestbook counter to zero.
			if (getSupportActivity() instanceof MainNavigation) ((MainNavigation) getSupportActivity()).onCounterChange(MainNavigation.CounterType.GUESTBOOK,0);
			// The next page is queued only when more pages exist and the item count is a multiple
			// of 10. For example, page 0 of maxPage 2 with 10 items sets urlNext to
			// "<user>/guestbook/1" and adds a footer, while 7 items call reachedEnd. An empty list
			// (0 % 10 == 0) still queues the next page.
			if(json.getInt("page")<json.getInt("maxPage") && adapter.getCount()%10==0) {
				urlNext = username.trim()+"/guestbook/"+(json.getInt("page")+1) ;
				if (aq.getFooter() == null){
        			aq.addFooter();
        		}
			}else{
				reachedEnd();
			}
			isLoading = false;
		} else if (type==1) {
			// 1 update with new entries
			JSONArray ar;
			if (json.has("entrys")) {
				ar = json.getJSONArray("entrys");
				// Entries are merged from last to first, then sorted, so the final order comes
				// from sort() and not from the arrival order.
				for( int i=ar.length()-1;i>=0;i-- ){
					adapter.update(ar.getJSONObject(i),CalderoAdapter.CounterType.GUESTBOOK);
				}
			}
			adapter.sort();
			isLoading = false;
		} else if (type==5) {
			// delete
			if (json.has("payload")) {
				adapter.delete(json.getString("payload"),CalderoAdapter.CounterType.GUESTBOOK);
			}
		}
		// Runs for every type. Type 5 does not reset isLoading, and any other unknown type only
		// refreshes the view.
		adapter.notifyDataSetChanged();
		this.setLoadingText(0);
	}
	
	@Override
	public void load(){
		// Fetches page 0 only when the list is empty, which is why a refresh clears the adapter
		// first. The context menu is registered on every call.
		if (adapter == null || adapter.getCount() == 0) {
			isLoading = true;
			aq.http_get(username.trim()+"/guestbook/0", new CalderoFragment.JsonCallback(0));
		}
		this.registerForContextMenu(list);
	}
	
	public void openOptInView() {
		// The opt-in page opens in the web view with an empty headline.
		String url = getResources().getString(R.string.optinurl);
		String headline = "";
		
		WebProxy wp = new WebProxy(getActivity());
		wp.openTouchUrlInWebView(url, headline);
	}

	private class PushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
    		// Broadcasts reload the list only when the logged-in user owns this guestbook.
    		if(username.equalsIgnoreCase(settings.getString("login", ""))) {
    			reload();
    		}
        }
	}

}
