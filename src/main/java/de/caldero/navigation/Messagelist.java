/*
 * Lists the conversations of the message folder passed to newInstance and keeps that list in step
 * with the server and with the Conversation screen. onCreateView builds the shared aq helper and
 * the list, and onActivityCreated then uses them to set up the row adapter and start the first
 * load. processData fills the adapter from the "messages" array and sets the next page URL. Row
 * taps, context-menu deletes and returns from Conversation either remove one row by its
 * msgid+channel key or reload. While the fragment is resumed, a broadcast receiver reloads the
 * list on each message push.
 */
package de.caldero.navigation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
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
import de.caldero.mapi.MessageItem;
import de.caldero.messages.Conversation;
import de.caldero.misc.About;
import de.caldero.socialobject.OptinManager;

import helper.FeedBottomView;
import helper.FeedHeaderView;
import helper.JQuery;
import helper.neu.CalderoAdapter;
import helper.neu.CalderoListFragment;
import helper.neu.CalderoListListener;

import java.text.SimpleDateFormat;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ListView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversations of one message folder, newest first, paged like the mail list. A tap opens the
 * conversation.
 */
public class Messagelist extends CalderoListFragment implements
		CalderoListListener, AdapterView.OnItemClickListener,
		View.OnCreateContextMenuListener {

	/**
	 * Request code for opening a conversation; onActivityResult uses it to tell a conversation's
	 * return apart from the new-message screen's.
	 */
	private static final int		OPEN_CONVERSATION		= 1337;
	/**
	 * Request code for the new-message screen (About with modus "message"); a RESULT_OK return
	 * from it shows the ad.
	 */
	private static final int		LOAD_AD					= 133;
	/**
	 * Folder name from the arguments, used to build every URL: the first page, later pages and
	 * delete URLs; "recv" also resets the message counter.
	 */
	protected String				folder;
	/**
	 * Taken from "hasOptIn" in any response; when true, the new-message action skips the opt-in
	 * page even if OptinManager asks for it.
	 */
	protected boolean				hasOptInInfo;
	/**
	 * Non-null only between onResume and onPause, so each registration is matched by one
	 * unregister.
	 */
	private BroadcastReceiver		receiver;
	/**
	 * Set in onCreateView; its header count converts list positions into adapter indexes.
	 */
	ListView						list;

	/**
	 * Keeps the folder in the arguments Bundle, which onCreate reads back, so the fragment can be
	 * recreated with the same folder.
	 */
	public static Messagelist newInstance(String folder) {
		Messagelist f = new Messagelist();
		Bundle args = new Bundle();
		args.putString("folder", folder);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Needs an instance made through newInstance; without arguments, getArguments() returns
		// null and this line throws.
		folder = getArguments().getString("folder");
		getSupportActivity().getSupportActionBar().setTitle(R.string.main_message);
		// Keeps this instance, and with it the folder and the loaded adapter, across configuration
		// changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		JQuery.trackPageView(getActivity(), "main_Nachrichten");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_with_interstitial, container, false);
		// aq is bound to the inflated view; onActivityCreated, loading and processData all use it,
		// so it must exist before them.
		aq = new JQuery(getSupportActivity(), v);
		list = aq.id(R.id.list).getListView();
		list.setOnItemClickListener(this);
		list.setOnCreateContextMenuListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created once and captured by the adapter, so rows do not allocate formatters on each
		// getView.
		final SimpleDateFormat sdf		= new SimpleDateFormat("dd.MM.yyyy - HH:mm");
		final SimpleDateFormat dateDay	= new SimpleDateFormat("dd.MM.yyyy");
		// One helper reused for every row through recycle(), rather than a new one per row.
		final JQuery listAq = new JQuery(getSupportActivity());
		adapter = new CalderoAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				try {
					// A first item carrying ISBADAD is drawn as the banner view.
					if (position==0 && getItem(0).has("ISBADAD") && rectBannerView != null) return rectBannerView;
					// A recycled banner view (it contains adView) has none of the row's fields, so
					// a fresh mailitem layout is inflated instead.
					if (convertView == null || convertView.findViewById(R.id.adView)!=null) {
						convertView = getActivity().getLayoutInflater().inflate(R.layout.mailitem,null);
					}
					MessageItem message = new MessageItem(sdf, dateDay, getItem(position));
					JQuery aq = listAq.recycle(convertView);
					FeedHeaderView header = (FeedHeaderView)aq.id(R.id.toptext).getView();
					header.setUsername(message.vcard.username);
					header.setMeta(message.vcard.sex, message.vcard.age, null);
					header.compile();
					FeedBottomView bottom = (FeedBottomView)aq.id(R.id.timestamp).getView();
					// The newest message gives the time of the row.
					if (message.getSize() > 0) bottom.setTime(message.getTimestamp(),sdf,dateDay);
					bottom.compile();
					aq.id(R.id.icon).imgSquare(message.vcard.userpic);
					aq.id(R.id.bottomtext).text(Html.fromHtml(message.getLastMessage()));
					// The mail-status icon of the shared row layout is always hidden in this list.
					aq.id(R.id.mailstatus).gone();
				} catch(Exception e) { JQuery.e("MessageList!", "", e); }
				return convertView;
			}
		};
		aq.id(R.id.list).itemClicked(this).scrolled(bottomListener);
		loadCurrentFolder();
	}

	/**
	 * The response arrives in processData with type 0.
	 */
	private void loadCurrentFolder() {
		// Starts again from the first page: rows and ad are cleared, and the refresh URL points at
		// the folder without a page number.
		adapter.clearAndDeleteAd();
		setLoadingText(1);
		setRefreshUrl("message/"+folder);
		// processData clears this flag when the response has been applied.
		isLoading = true;
		aq.http_get("message/"+folder, new JsonCallback(0));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Drops items from earlier inflations so the two items below appear only once.
		menu.clear();
		menu.add(0, 10, 1, R.string.menu_newmessage).setIcon(R.drawable.ic_menu_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, JQuery.MENU_ITEM_REFRESH_MESSAGE, 0, R.string.menu_reload).setIcon(R.drawable.header_reload).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// aq is null until onCreateView has run, so the refresh item is handed over only once it
		// exists.
		if (aq != null) aq.setMenuItem(menu.findItem(JQuery.MENU_ITEM_REFRESH_MESSAGE));
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 10:
				// Boolean.TRUE.equals treats a null setting as false; the opt-in page is shown
				// only when it is required and the server has not reported it.
				if (Boolean.TRUE.equals(OptinManager.getWriteNewMessage()) && !hasOptInInfo) openOptInView();
				else startActivityForResult(new Intent(getSupportActivity(),About.class).putExtra("modus", "message"),LOAD_AD);
				return true;
			case JQuery.MENU_ITEM_REFRESH_MESSAGE:
				loadCurrentFolder();
				return true;
			default: return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// initialized is first set by processData, so the first resume does not reload while
		// onActivityCreated's load is still running.
		if (initialized) reload();
		receiver = new PushReceiver();
		IntentFilter filter = new IntentFilter(JQuery.BROADCAST_ACTION_MESSAGE);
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
		// Both entries get item id 0, so onContextItemSelected tells them apart by title.
		menu.setHeaderTitle(null);
		menu.add(0, 0, 0, getString(R.string.notifications_openprofile));
		menu.add(0, 0, 0, getString(R.string.menu_deleteentry));
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		try {
			final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
			final String title = aItem.getTitle().toString();
			// List positions count header views; with one header, position 3 is adapter item 2.
			final JSONObject item = adapter.getItem(menuInfo.position - list.getHeaderViewsCount());
			// both entries share the item id, so they are told apart by title
			if (title.equals(getString(R.string.notifications_openprofile)))
				startActivity(new Intent(getSupportActivity(),ProfileNavigation.class).putExtra("username",
						item.getJSONObject("vcard").getString("username")));
			else if (title.equals(getString(R.string.menu_deleteentry))) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getSupportActivity());
				builder.setMessage(getString(R.string.about_blogreallydelete))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.intentreceiver_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								final String msgid = item.getString("msgid");
								final String channel = item.getString("channel");
								// The row is removed only after the server confirms the delete.
								aq.http_get(getDeleteUrl(msgid, channel), new AjaxJsonCallback() {
									public void onSuccess(JSONObject json) {
										try {
											// Same msgid+channel key as in onActivityResult; msgid
											// "17" and channel "3" give "173".
											adapter.delete(msgid+channel, CalderoAdapter.CounterType.MESSAGE);
										} catch (JSONException e) { JQuery.e(e); }
									}
								});
							} catch (JSONException e) { JQuery.e(e); }
						}
					})
					.setNegativeButton(getString(R.string.intentreceiver_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} catch (Exception e) {
			Toast.makeText(getSupportActivity(), getString(R.string.unknownerror), Toast.LENGTH_LONG).show();
			JQuery.e(e);
		}
		// The base class's result is returned even when an entry was handled here.
		return super.onContextItemSelected(aItem);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Conversation returns its extras, with "deleted" after a delete or a forward as ticket;
		// any other return means an answer was sent.
		if (requestCode==OPEN_CONVERSATION) {
			if (resultCode==Activity.RESULT_OK && data != null) {
				try {
					// A delete removes just that row and shows the ad; an answer changes the
					// conversation, so the whole folder is loaded again.
					if (data.getBooleanExtra("deleted", false)) {
						adapter.delete(data.getStringExtra("msgid")+data.getStringExtra("channel"), CalderoAdapter.CounterType.MESSAGE);
						showAd();
					} else {
						reload();
					}
				} catch (Exception e) {
					Toast.makeText(getSupportActivity(), getString(R.string.unknownerror), Toast.LENGTH_LONG).show();
					Log.w("MessageList!", "", e);
				}
			}
		} else if (requestCode==LOAD_AD) {
			if (resultCode==Activity.RESULT_OK) showAd();
		}
	}

	@Override
	public void processData(int type, JSONObject json) throws JSONException {
		// Touch is off while the adapter is rebuilt and comes back on at the end of this method.
		aq.touchEnabled(false);
		// Read from every response type, including later pages.
		if (json.has("hasOptIn")) hasOptInInfo = json.getBoolean("hasOptIn");
		switch (type) {
			// Types 0 and 1 replace the list: the adapter is detached, the footer added, the rows
			// cleared and the adapter reattached; any other type appends to the current rows.
			case 0:
			case 1:
				aq.id(R.id.list).getListView().setAdapter(null);
				aq.addFooter();
				adapter.clear();
				aq.id(R.id.list).adapter(adapter,true,false);
				// Looking at the received conversations counts as having seen them.
				if (folder.equals("recv") && getSupportActivity() instanceof MainNavigation)
					((MainNavigation)getSupportActivity()).onCounterChange(MainNavigation.CounterType.MESSAGE, 0);
			break;
		}
		// A response without "messages" adds no rows but still updates paging.
		if (json.has("messages")) {
			JSONArray items = json.getJSONArray("messages");
			for (int i=0; i<items.length(); i++) adapter.add(items.getJSONObject(i));
		}
		// Paging continues while page < maxPage, e.g. page 2 of 5 in "recv" gives "message/recv/3".
		if (json.getInt("page") < json.getInt("maxPage")) urlNext = "message/"+folder+"/"+(json.getInt("page")+1);
		else reachedEnd();
		// An empty folder shows the ad in place of rows.
		if (adapter.getCount()==0) showAd();
		setLoadingText(0);
		adapter.notifyDataSetChanged();
		aq.touchEnabled(true);
		// From here on, onResume reloads.
		initialized = true;
		isLoading = false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// A negative position matches no row, so the tap is ignored.
		if (position >= 0) {
			try {
				final int i = position - list.getHeaderViewsCount();
				JSONObject item = adapter.getItem(i);
				// The banner row opens nothing.
				if (item.has("ISBADAD")) return;
				String msgid = item.getString("msgid");
				String channel = item.getString("channel");
				// Conversation gets the same delete URL the context menu would use, and returns
				// msgid and channel so this list can remove the row.
				startActivityForResult(new Intent(v.getContext(), Conversation.class)
					.putExtra("msgid", msgid).putExtra("channel", channel).putExtra("folder", folder)
					.putExtra("deleteurl", getDeleteUrl(msgid, channel)), OPEN_CONVERSATION);
			} catch (Exception e) {Log.w("MessageList!", "", e);}
		}
	}

	/**
	 * Folder "recv", msgid "17" and channel "3" give "message/delete/recv/17/3".
	 */
	private String getDeleteUrl(String msgid, String channel) {
		return "message/delete/"+folder+"/"+msgid+"/"+channel;
	}

	public void openOptInView() {
		String url = getResources().getString(R.string.optinurl);
		String headline = "";
		WebProxy w = new WebProxy(getActivity());
		w.openTouchUrlInWebView(url, headline);
	}

	// BROADCAST RECEIVER

	private class PushReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The list is fetched again so the pushed message shows up.
			reload();
			// Reports to the push service that the new message is shown, so it posts no
			// notification.
			setResultCode(Activity.RESULT_OK);
		}
	}

}
