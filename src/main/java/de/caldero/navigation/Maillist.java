/*
 * Shows the messages of one mail folder as a paged list, with a folder dropdown in the action bar.
 * loadCurrentFolder requests "email/<currentFolder>", and processData takes the response: it fills
 * the adapter with messages, rebuilds folderHolder and the dropdown, and sets the next page URL.
 * Picking a folder in the dropdown or tapping refresh changes currentFolder and loads again.
 * Tapping a row opens Mail with request code 1337, and onActivityResult then deletes or marks that
 * row read. A broadcast receiver registered in onResume and removed in onPause reloads the list on
 * push.
 */
package de.caldero.navigation;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.caldero.MainNavigation;
import de.caldero.ProfileNavigation;
import de.caldero.R;
import de.caldero.WebProxy;
import de.caldero.mapi.MailFolder;
import de.caldero.mapi.MailHolder;
import de.caldero.mapi.MailItem;
import de.caldero.misc.About;
import de.caldero.single.Mail;
import de.caldero.socialobject.OptinManager;

import helper.FeedBottomView;
import helper.FeedHeaderView;
import helper.JQuery;
import helper.neu.CalderoAdapter;
import helper.neu.CalderoListFragment;
import helper.neu.CalderoListListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ListView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Maillist extends CalderoListFragment implements
		View.OnClickListener, CalderoListListener, AdapterView.OnItemClickListener,
		View.OnCreateContextMenuListener {

	/**
	 * Filled with one MailFolder per server folder in processData; delete and item click look up
	 * the folder name by the dropdown's selected index.
	 */
	private MailHolder				folderHolder			= new MailHolder();
	private static final int		LOAD_AD					= 133;
	/**
	 * Parallel to spinneradapter: entry i of the dropdown belongs to folder name i here, since
	 * both are filled in the same loop of setFolderList.
	 */
	protected ArrayList<String>		folderNames;
	private ArrayAdapter<CharSequence>	spinneradapter;
	/**
	 * Folder name used in every list URL ("email/" + currentFolder); setFolderList selects the
	 * dropdown entry whose name matches it.
	 */
	protected String				currentFolder			= "0";
	protected JSONArray				folders;
	protected boolean				hasOptInInfo;
	private BroadcastReceiver		receiver;
	ListView						list;
	/**
	 * Set back to true whenever a new dropdown adapter is installed, so the callback that comes
	 * from installing it does not trigger a load.
	 */
	boolean setNavigationAdapter = true;
	public static Maillist newInstance() {
		return new Maillist();
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getSupportActivity().getSupportActionBar().setDisplayUseLogoEnabled(false);
		// Retained fields such as folders and currentFolder survive a configuration change, which
		// lets onCreateView rebuild the dropdown without a new request.
		setRetainInstance(true);  
		setHasOptionsMenu(true);
		JQuery.trackPageView(getActivity(),"main_E-Mail");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_with_interstitial,container,false);
		aq = new JQuery(getSupportActivity(), v);
		list = aq.id(R.id.list).getListView();
		list.setOnItemClickListener(this);
		list.setOnCreateContextMenuListener(this);
		// folders is only non-null after a response has been processed, so a recreated view gets
		// its dropdown back from the retained data.
		if (folders != null) try { setFolderList(); } catch (JSONException e) { JQuery.e(e); }
		return v;
	}
	
	/**
	 * Reuses the dropdown adapter while the action bar is still in list navigation mode; otherwise
	 * it creates and installs a new one. It then refills both lists from folders, labelling each
	 * entry "beautyname (status)" with "&nbsp;" removed: beautyname "Inbox" and status "3&nbsp;"
	 * give "Inbox (3)". Finally it passes the unseen count of folder 0 to the host activity. That
	 * activity must be a MainNavigation, and an empty folders array throws JSONException at
	 * getJSONObject(0).
	 */
	private void setFolderList() throws JSONException {
        if (spinneradapter != null && getSupportActionBar().getNavigationMode()==ActionBar.NAVIGATION_MODE_LIST) {
        	spinneradapter.clear();
			folderNames.clear();
        } else {
        	folderNames = new ArrayList<String>();
			spinneradapter = new ArrayAdapter<CharSequence>(getSupportActivity(),R.layout.sherlock_spinner_item);
			spinneradapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
			setNavigationAdapter = true;
	        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			getSupportActionBar().setListNavigationCallbacks(spinneradapter, new ActionBar.OnNavigationListener() {
				@Override
				public boolean onNavigationItemSelected(int position, long itemId) {
					// the first callback fires when the adapter is set and is ignored
					if (!setNavigationAdapter) {
							((MainNavigation)getSupportActivity()).closeMenuDrawer();
							// position indexes folderNames directly because entries were added to
							// both lists in the same order.
							currentFolder = folderNames.get(position);
							loadCurrentFolder();
					}					
					else setNavigationAdapter = false;
					return false;
				}
			});        	
        }
		for (int i=0; i<folders.length(); i++) {
			JSONObject folder = folders.getJSONObject(i);
			String beautyName = folder.getString("beautyname");
			String status = folder.getString("status").replace("&nbsp;", "");
			String name = folder.getString("name");
			folderNames.add(name);
			spinneradapter.add(beautyName+ " ("
					+ status + ")");
            // Restores the selection to the current folder on every rebuild, so a refill does not
            // silently switch folders.
            if (currentFolder.equals(name)) getSupportActionBar().setSelectedNavigationItem(i);
		}
        ((MainNavigation)getSupportActivity()).onCounterChange(MainNavigation.CounterType.MAIL, folders.getJSONObject(0).getInt("unseen"));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created once here and captured by getView, so rows do not build new formatters while
		// scrolling.
		final SimpleDateFormat sdf		= new SimpleDateFormat("dd.MM.yyyy - HH:mm");
		final SimpleDateFormat dateDay	= new SimpleDateFormat("dd.MM.yyyy");
		final JQuery listAq = new JQuery(getSupportActivity());
		adapter = new CalderoAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				try {
					// When the first item carries ISBADAD and a banner view exists, the banner
					// takes the place of the mail row.
					if (position==0 && getItem(0).has("ISBADAD") && rectBannerView != null) return rectBannerView;
					// A recycled view that holds an ad view lacks the mail row layout, so a fresh
					// mailitem row is inflated instead.
					if (convertView == null || convertView.findViewById(R.id.adView)!=null) {
						convertView = getActivity().getLayoutInflater().inflate(R.layout.mailitem,null);
					}
					MailItem message = new MailItem(sdf, dateDay, getItem(position));
					JQuery aq = listAq.recycle(convertView);
					FeedHeaderView header = (FeedHeaderView)aq.id(R.id.toptext).getView(); 
					header.setUsername(message.from_username);
					if (message.is_user) header.setMeta(message.vcard_user_sex, message.vcard_user_age, null);
					header.compile();
					FeedBottomView bottom = (FeedBottomView)aq.id(R.id.timestamp).getView();
					bottom.setTime(message.time,sdf,dateDay);
					bottom.compile();
					aq.id(R.id.icon).imgSquare(message.vcard_userpic);
					aq.id(R.id.bottomtext).text(message.getFooter());
					// Read state sets the icon and the footer weight, bold for unread; answered
					// and then forwarded overwrite the icon, so a forwarded mail shows the forward
					// icon even if it was also answered.
					if (message.is_read == 1) {
						aq.id(R.id.mailstatus).visible().image(R.drawable.mail_read);
						aq.id(R.id.bottomtext).getTextView().setTypeface(Typeface.DEFAULT);
					} else {
						aq.id(R.id.mailstatus).visible().image(R.drawable.mail_new);
						aq.id(R.id.bottomtext).getTextView().setTypeface(Typeface.DEFAULT_BOLD);						
					}
					if (message.is_answered == 1) {
						aq.id(R.id.mailstatus).visible().image(R.drawable.mail_replied);
					}
					if (message.is_forwarded == 1) {
						aq.id(R.id.mailstatus).visible().image(R.drawable.mail_forward);
					}							
				} catch(Exception e) { JQuery.e("MailList!", "", e); } 
				return convertView;
			}
		};
		aq.id(R.id.list).itemClicked(this).scrolled(bottomListener);
		loadCurrentFolder();
	}

	/**
	 * The response arrives through JsonCallback(0), so processData handles it in its reset branch.
	 * Recording the refresh URL and isLoading before the request lets reload and paging know what
	 * is in flight.
	 */
	private void loadCurrentFolder() {
		adapter.clearAndDeleteAd();
		setLoadingText(1);
		setRefreshUrl("email/"+currentFolder);
		isLoading = true;		
		aq.http_get("email/"+currentFolder, new JsonCallback(0));		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		// Item 10 opens compose, or first the opt-in page; item MENU_ITEM_REFRESH_MAILS reloads
		// the selected folder.
		menu.add(0, 10, 1, R.string.menu_reload).setIcon(R.drawable.ic_menu_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, JQuery.MENU_ITEM_REFRESH_MAILS, 0, R.string.menu_reload).setIcon(R.drawable.header_reload).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// aq exists only after onCreateView, and the menu can be created earlier.
		if (aq != null) aq.setMenuItem(menu.findItem(JQuery.MENU_ITEM_REFRESH_MAILS));
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 10:
				// The opt-in page is shown only while OptinManager asks for it and no response has
				// yet reported hasOptIn as true.
				if (Boolean.TRUE.equals(OptinManager.getWriteNewEmail()) && !hasOptInInfo) openOptInView();
				else startActivityForResult(new Intent(getSupportActivity(),About.class).putExtra("modus", "mail"),LOAD_AD);
				return true;
			case JQuery.MENU_ITEM_REFRESH_MAILS:
				if (folderNames != null) {
					// An index of -1 means nothing is selected, so the first folder is used.
					int i = getSupportActionBar().getSelectedNavigationIndex()!=-1 ? getSupportActionBar().getSelectedNavigationIndex() : 0;
					currentFolder = folderNames.get(i);
					loadCurrentFolder();	
				}
				return true;
			default: return super.onOptionsItemSelected(item);
		}
	}
	 
	@Override
	public void onResume() {
		super.onResume();
		// initialized is set by processData, so no reload happens before the first load has
		// finished.
		if (initialized) reload();
		// Registered here and unregistered in onPause, so pushes only reload the list while the
		// fragment is in the foreground.
		receiver = new PushReceiver(); 
	     IntentFilter filter = new IntentFilter(JQuery.BROADCAST_ACTION_MAIL);
	     getSupportActivity().registerReceiver(receiver, filter);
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
	public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(null);
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	// info.position counts header views, so the header count is subtracted to index the
    	// adapter; "open profile" is offered only when the row has is_user set to true.
    	try {
	    	if (adapter.getItem(info.position - list.getHeaderViewsCount()).has("is_user")
	    		&& adapter.getItem(info.position - list.getHeaderViewsCount()).getBoolean("is_user"))
	    		menu.add(0, 0, 0, getString(R.string.notifications_openprofile));
	    } catch (JSONException e) { JQuery.e(e); }
	    // Both entries use id 0, so onContextItemSelected tells them apart by title.
	    menu.add(0, 0, 0, getString(R.string.maillist_deletemail));
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
	    try { 
	    	final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
	    	final String title = aItem.getTitle().toString();
	    	// both entries share the item id, so they are told apart by title
	    	if (title.equals(getString(R.string.notifications_openprofile))) 
	    		startActivity(new Intent(getSupportActivity(),ProfileNavigation.class).putExtra("username",adapter.getItem(menuInfo.position - list.getHeaderViewsCount())
						.getString("from_username")));
	    	else if (title.equals(getString(R.string.maillist_deletemail))) {
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
				builder.setMessage(getString(R.string.mail_reallydelete))
				    .setCancelable(false)
				    .setPositiveButton(getString(R.string.intentreceiver_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								// Builds "email/delete/<folder>/<mail_id>", taking the folder from
								// folderHolder at the selected dropdown index. On success the
								// returned payload is removed from the adapter and the folder is
								// reloaded.
								aq.http_get("email/delete/"+folderHolder.getFolder(getSupportActivity().getSupportActionBar().getSelectedNavigationIndex()).name+"/"+adapter.getItem(menuInfo.position - list.getHeaderViewsCount()).getString("mail_id"), new AjaxJsonCallback() {
									public void onSuccess(JSONObject json) {
										try {
											if (json.has("payload")) adapter.delete(json.getString("payload"), CalderoAdapter.CounterType.MAIL);
											reload();
										} catch (JSONException e) { }
									}
						    	});
							} catch (JSONException e) { JQuery.e(e); }
				       }
				    })
				    .setNegativeButton(getString(R.string.intentreceiver_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
				               dialog.cancel();
				   }});
					AlertDialog alert = builder.create();
					alert.show();	    	
	    	}
	    } catch (Exception e) { 
	    	// Any failure while handling the menu choice, such as a missing mail field, ends in a
	    	// toast and a log entry.
	    	Toast.makeText(getSupportActivity(), getString(R.string.unknownerror), Toast.LENGTH_LONG).show(); 
	    	JQuery.e(e);
	    }
	    return super.onContextItemSelected(aItem);			
	}	
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// 1337 is the request code used by onItemClick. Result action "delete" removes the row
		// with that mailid; any other result sets is_read to 1 on that row, and an answered mail
		// also triggers showAd.
		if (requestCode==1337) {
			if (resultCode==Activity.RESULT_OK) {
				try {
					String action = data.getExtras().getString("action");
					if (action!=null && action.equals("delete")) {
						JQuery.d("delete id: "+data.getStringExtra("mailid"));
						adapter.delete(data.getStringExtra("mailid"), CalderoAdapter.CounterType.MAIL);
						showAd();
					} else {
						JSONObject json = adapter.getItemByName(data.getStringExtra("mailid"),CalderoAdapter.CounterType.MAIL);
						json.put("is_read", 1);
						adapter.update(json,CalderoAdapter.CounterType.MAIL);
						if (data.getBooleanExtra("hasAnswered", false)) showAd();
					}
				} catch (Exception e) { 
					Toast.makeText(getSupportActivity(), getString(R.string.unknownerror), Toast.LENGTH_LONG).show(); 
					Log.w("MailList!", "", e);
				}
			}
		} else if (requestCode==LOAD_AD) {
			if (resultCode==Activity.RESULT_OK) showAd();
		}
	}

	/**
	 * Types 0 and 1 reset the list: the adapter is detached, a footer is added, the list is
	 * cleared and reattached, notification 2 is cancelled and the folder data is rebuilt. Other
	 * types only append. Messages are then appended, the dropdown is rebuilt and paging is
	 * advanced. Touch input stays off while the list changes and is turned back on at the end.
	 */
	@Override
	public void processData(int type, JSONObject json) throws JSONException {
		aq.touchEnabled(false);
		if (json.has("hasOptIn")) hasOptInInfo = json.getBoolean("hasOptIn");
		switch (type) {
			case 0:
			case 1:
				aq.id(R.id.list).getListView().setAdapter(null);
				aq.addFooter();
				adapter.clear();
				aq.id(R.id.list).adapter(adapter,true,false);
				((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
				JSONArray folders	=json.getJSONArray("folders");
				for(int i=0; i<folders.length(); i++) {
					JSONObject folder	= folders.getJSONObject(i);
					MailFolder mailDir	= new MailFolder();
					mailDir.messages	= folder.getInt("total");
					mailDir.unseen		= folder.getInt("unseen");
					// The status shortened here is stored in folderHolder; the dropdown labels
					// come from updateSpinner, which reads the full status string.
					mailDir.status		= folder.getString("status").substring(0, folder.getString("status").length()-12);
					mailDir.name		= folder.getString("name");
					mailDir.beautyname	= folder.getString("beautyname");
					folderHolder.addFolder(mailDir);
				}
			break;
		}
		if (json.has("messages")) {
			JSONArray items = json.getJSONArray("messages");
			for (int i=0; i<items.length(); i++) adapter.add(items.getJSONObject(i));
		}
		updateSpinner(json);
		// With page 2 and maxPage 5 the next URL is "email/<folder>/3"; once page reaches maxPage,
		// reachedEnd stops further paging.
		if (json.getInt("page") < json.getInt("maxPage")) urlNext = "email/"+currentFolder+"/"+(json.getInt("page")+1);
		else reachedEnd();
		// An empty folder shows the ad in place of messages.
		if (adapter.getCount()==0) showAd();
		setLoadingText(0);
		adapter.notifyDataSetChanged();
		aq.touchEnabled(true);
		initialized = true;
		isLoading = false;
	}
	
	/**
	 * Keeps the folder array so that a recreated view can rebuild the dropdown without a new
	 * request.
	 */
	public void updateSpinner(JSONObject json) throws JSONException {
		folders	=json.getJSONArray("folders");
		setFolderList();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		if (position >= 0) {
			try {
				// Subtracting the header count turns the ListView position into an adapter index.
				final int i = position - list.getHeaderViewsCount();
				final SimpleDateFormat sdf		= new SimpleDateFormat("dd.MM.yyyy - HH:mm");
				final SimpleDateFormat dateDay	= new SimpleDateFormat("dd.MM.yyyy");
				MailItem mail 		= new MailItem(sdf, dateDay, adapter.getItem(i));
				String folder 		= folderHolder.getFolder(getSupportActivity().getSupportActionBar().getSelectedNavigationIndex()).name;
				String mailid 		= String.valueOf(mail.mail_id);
				// Request code 1337 matches the branch in onActivityResult that deletes the row or
				// marks it read.
				startActivityForResult(new Intent(v.getContext(), Mail.class)
					.putExtra("position", i).putExtra("mailid",mailid).putExtra("folder",folder).putExtra("icon",mail.vcard_userpic)
					.putExtra("subject",mail.subject)
					.putExtra("name",mail.getHeaderNoColor()).putExtra("is_user", mail.is_user),1337);
			} catch (Exception e) {Log.w("MailList!", "", e);}
		}
	}	
	
	/**
	 * Opens the URL from the optinurl resource in the in-app web view, with an empty headline.
	 */
	public void openOptInView() {
		String url = getResources().getString(R.string.optinurl);
		String headline = "";
		WebProxy w = new WebProxy(getActivity());
		w.openTouchUrlInWebView(url,headline);
	}	
	
	// BROADCAST RECEIVER
	
	private class PushReceiver extends BroadcastReceiver {
     @Override
     public void onReceive(Context context, Intent intent) {
         reload();
         // Setting RESULT_OK reports the broadcast as handled to later receivers of an ordered
         // broadcast.
         setResultCode(Activity.RESULT_OK);
     }	
	}

}
