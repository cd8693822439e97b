/*
 * Shows a member's profile: a header filled from one profile request, a tab pager of feed, photos,
 * blog and guestbook lists, and an options menu whose entries depend on the profile's permissions
 * and relationship flags. onActivityCreated requests the profile under HTTP_LOAD_INITIAL, and
 * processData stores the response in json, builds the tabs from its perms, then asks for like
 * data. Most later responses patch json or likedJson and rebuild the menu through
 * supportInvalidateOptionsMenu, so the menu flips state without a reload. On the user's own
 * profile, a picture change runs through the camera or gallery, a crop step and an upload dialog.
 * Dismissing that dialog broadcasts a photo change, which the registered receiver turns into a
 * profile reload.
 */
package de.caldero.navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.androidquery.callback.AjaxStatus;
import com.jaumo.cropimage.CropImageIntentBuilder;
import com.viewpagerindicator.TabPageIndicator;

import de.caldero.R;
import de.caldero.Report;
import de.caldero.WebProxy;
import de.caldero.mapi.FriendSingle;
import de.caldero.misc.About;
import de.caldero.misc.ProfileAbout;
import de.caldero.single.ProfilePicUpload;
import de.caldero.socialobject.OptinManager;

import helper.JQuery;
import helper.TextViewIcon;
import helper.Toaster;
import helper.UserContext;
import helper.neu.CalderoFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePager extends CalderoFragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
		DialogInterface.OnDismissListener {

	public static final int GROUP_FEED = 1;
	public final static int GROUP_BLOG = 3;
	public final static int GROUP_GUESTBOOK = 4;
	/**
	 * Menu item ids and request types share one numbering: handlers pass the chosen item id as the
	 * JsonCallback type, so processData branches on the same constants that built the menu.
	 */
	protected static final int EDIT_ABOUTME = 22;
	protected static final int HTTP_FAN_SEND = 10;
	protected static final int HTTP_FAN_DELETE = 11;
	protected static final int HTTP_FA_ACCEPT = 8;
	protected static final int HTTP_FA_DENY = 9;
	protected static final int HTTP_FA_SEND = 5;
	protected static final int HTTP_FA_CANCEL = 6;
	protected static final int HTTP_FA_DELETE = 7;
	protected static final int HTTP_ACTION_MAIL = 1;
	protected static final int HTTP_ACTION_MESSAGE = -2;
	protected static final int HTTP_CHANGE_PROFILE_PIC_GALLERY = 19;
	protected static final int HTTP_CHANGE_PROFILE_PIC_CAMERA = 17;
	/**
	 * Shared scratch file under the external storage root: gallery crop output, camera capture,
	 * the camera crop and the upload all read or write this one file.
	 */
	private static final String TEMP_PHOTO_FILE = "temporary_holder.jpg";
	/**
	 * Request codes for startActivityForResult, routed in onActivityResult.
	 */
	protected static final int PICKED_AND_CROPPED = 1348;
	protected static final int HTTP_NEW_STATUS_MESSAGE = 18;
	protected static final int HTTP_GET_LIKE = 14;
	protected static final int HTTP_BAN_SEND = 15;
	protected static final int HTTP_BAN_DELETE = 16;
	protected static final int HTTP_REPORT = 17;

	/**
	 * Set from the profile's hasOptIn flag. While false, each action that OptinManager gates opens
	 * the opt-in page instead of running.
	 */
	protected boolean hasOptInInfo;
	/**
	 * About panel, created lazily by toggleAbout. onPause removes it and nulls this field, so the
	 * next toggle builds a fresh one.
	 */
	private Fragment aboutFragment;
	protected static final int CAPTURED_IMAGE = 20;
	protected static final int CROPPED_CAPTURED_IMAGE = 21;
	protected static final int HTTP_ACTION_LIKE = 12;
	protected static final int HTTP_ACTION_UNLIKE = 13;

	/**
	 * The username travels in the arguments because onCreate reads it from there, so the fragment
	 * has to be created through this method.
	 */
	public static Fragment newInstance(String username) {

		Fragment feed = new ProfilePager();
		Bundle args = new Bundle();
		args.putString("username", username);
		feed.setArguments(args);
		return feed;
	}

	/**
	 * Response of the socialobject like/getData request. Its data.likes.own decides between the
	 * like and unlike menu items, and the like/unlike responses patch it in place.
	 */
	private JSONObject likedJson;

	/**
	 * Pager adapter whose model is a list of tab titles. getItem maps a title back to its list
	 * fragment, so the titles double as page keys.
	 */
	class TabAdapter extends FragmentStatePagerAdapter {
		private ArrayList<String> model = new ArrayList<String>();

		public TabAdapter(FragmentManager fm) {
			super(fm);
		}

		public void addItem(String title) {
			model.add(title);
		}

		/**
		 * indexOf gives -1 for a title that is not present, and remove(-1) then throws
		 * IndexOutOfBoundsException.
		 */
		public void removeItem(String title) {
			JQuery.d("removeItem : " + model.remove(model.indexOf(title)));
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			JQuery.d("remove item position: " + position);
			super.destroyItem(container, position, object);
		}

		@Override
		public Fragment getItem(int position) {

			// Compares the stored title with the localized strings. Blog, guestbook and photos
			// titles get their lists, and any other title, the news tab included, falls back to
			// the feed at username + "/news".
			return model.get(position).equals(getString(R.string.profile_blog)) ? Bloglist.newInstance(username) : model.get(
					position).equals(getString(R.string.profile_guestbook)) ? Guestbooklist.newInstance(username) : model.get(
					position).equals(getString(R.string.profile_photos)) ? Photoslist.newInstance(username) : Feedlist
					.newInstance(username + "/news");
		}

		@Override
		public CharSequence getPageTitle(int position) {

			// Titles are shown upper-cased, which is why onPageSelected compares them with
			// equalsIgnoreCase.
			return model.get(position).toUpperCase();
		}

		@Override
		public int getCount() {

			return model.size();
		}

		/**
		 * POSITION_NONE makes the pager drop and recreate every page on each notifyDataSetChanged,
		 * so the pages always follow the current model list.
		 */
		@Override
		public int getItemPosition(Object object) {

			return POSITION_NONE;
		}

	}

	private TabAdapter adapter;
	/**
	 * Index of the selected tab, saved and restored across instance state. Both menu methods show
	 * the like item and the own-profile items only on tab 0.
	 */
	private int pagerPosition;
	private ViewPager pager;
	String username = null;
	/**
	 * Full profile response. Action handlers overwrite its friend, fan and ban flags locally after
	 * the server confirms.
	 */
	private JSONObject json;
	private HashMap<String, Boolean> perms;
	/**
	 * Type codes held as instance fields, with values 3 and 4. processData checks them first in
	 * its chain.
	 */
	private int HTTP_LOAD_INITIAL = 3;
	private int HTTP_SEND_REQUEST = 4;
	/**
	 * Running vertical offset applied by update.
	 */
	private float distanceY;
	/**
	 * Age suffix for the action bar title, built in processData and reused by onPageSelected. It
	 * stays empty until the profile has loaded.
	 */
	private String gender = "";
	private Toaster toaster = new Toaster();

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Requires the username argument put there by newInstance.
		username = getArguments().getString("username");
		getSupportActivity().getSupportActionBar()
				.setTitle(Html.fromHtml(String.format("<b>%s</b>", username)));
		// With a retained instance, fields such as json, perms and likedJson survive configuration
		// changes, and onCreate does not run again. That is why onStart also re-registers the
		// receiver.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt("position");
		}
		
		// Only the own profile listens for photo-change broadcasts, the same broadcast onDismiss
		// sends after an upload.
		if (UserContext.getInstance() != null && UserContext.getInstance().isLoggedInUser(username) ) {
			receiver = new PhotoUpdatedReceiver();
			IntentFilter filter = new IntentFilter("com.jaumo.broadcast.profilePhotoChanged");
			getActivity().registerReceiver(receiver, filter);
		}
		

	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Registered again after onStop released it, e.g. on the way back from the camera or after
		// a rotation, with the activity the fragment now belongs to.
		if (receiver == null && UserContext.getInstance() != null && UserContext.getInstance().isLoggedInUser(username)) {
			receiver = new PhotoUpdatedReceiver();
			getActivity().registerReceiver(receiver, new IntentFilter("com.jaumo.broadcast.profilePhotoChanged"));
		}
	}

	@Override
	public void onStop() {

		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is ignored. Nulling the field makes repeated calls skip this block; onStart registers it
		// again.
		if (receiver != null) {
			try {
				getActivity().unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {

			}
			receiver = null;
		}
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.profile_tabs_pager);
		aq = new JQuery(getSupportActivity(), v);

		// A new, empty adapter comes with each view. Tabs appear only once processData adds them
		// from perms.
		adapter = new TabAdapter(getActivity().getSupportFragmentManager());

		pager = (ViewPager) aq.id(R.id.pager).getView();
		pager.setAdapter(adapter);

		TabPageIndicator indicator = (TabPageIndicator) aq.id(R.id.indicator).getView();
		indicator.setViewPager(pager);
		// Page changes reach onPageSelected through the indicator, which updates pagerPosition and
		// the menu.
		indicator.setOnPageChangeListener(this);

		// Applied before any tabs exist, because the adapter is only filled after the profile
		// response.
		indicator.setCurrentItem(pagerPosition);

		aq.id(R.id.linProfile).clicked(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		loadInterstitial();
		// The response is handled in processData under HTTP_LOAD_INITIAL.
		aq.http_get(username, new JsonCallback(HTTP_LOAD_INITIAL));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Clears every entry, including ones from the activity, before rebuilding from the current
		// flags and tab.
		menu.clear();

		// Without a username or a session, the menu stays empty.
		if (username == null || UserContext.getInstance() == null ) {
			return; 
		}  else if (!UserContext.getInstance().isLoggedInUser(username)) {

			// For another member, nothing is added until the profile response has set both perms
			// and json.
			if (perms != null) {
				try {

					JQuery.d("perms: " + (perms != null) + " json: " + (json == null ? false : true) + " - " + likedJson);

					if (perms != null && json != null) {

						// The like toggle needs loaded like data and the first tab. For example,
						// likes {"own":true} adds the unlike item with the filled icon, while
						// likes that are not an object, or have own false or missing, add the like
						// item.
						if (likedJson != null && pagerPosition == 0) {

							if (likedJson.getJSONObject("data").get("likes") instanceof JSONObject
									&& likedJson.getJSONObject("data").getJSONObject("likes").has("own")
									&& likedJson.getJSONObject("data").getJSONObject("likes").getBoolean("own")) {
								menu.add(0, HTTP_ACTION_UNLIKE, 1, R.string.like).setIcon(R.drawable.ic_menu_like_a)
										.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
							} else {
								menu.add(0, HTTP_ACTION_LIKE, 1, R.string.like).setIcon(R.drawable.ic_menu_like)
										.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
							}
						}

						menu.addSubMenu(0, HTTP_ACTION_MESSAGE, 0, R.string.profile_writemessage);
						menu.addSubMenu(0, HTTP_ACTION_MAIL, 0, R.string.profile_writemail);

						// Becoming a fan is offered when permitted and not already a fan. Removing
						// a fan is offered whenever isStar is set, whatever the permission says.
						if (perms.get("BECOME_FAN") && !json.getBoolean("isStar")) {
							menu.addSubMenu(0, HTTP_FAN_SEND, 0, R.string.profile_sendfan);
						} else if (json.getBoolean("isStar")) {
							menu.addSubMenu(0, HTTP_FAN_DELETE, 0, R.string.profile_nofan);
						}

						// Friend states, checked in this order. Not friends with nothing pending
						// gives send (if FRIEND_REQUEST is permitted); an outgoing request gives
						// cancel; an incoming request gives accept and deny; friends gives end
						// friendship. Any other combination adds no friend item.
						if (perms.get("FRIEND_REQUEST") && !json.getBoolean("isFriend")
								&& !json.getBoolean("friendRequestPendingOut")
								&& json.isNull("friendRequestPendingIn")) {
							menu.addSubMenu(0, HTTP_FA_SEND, 0, R.string.profile_sendfa);
						} else if (!json.getBoolean("isFriend") && json.getBoolean("friendRequestPendingOut")
								&& json.isNull("friendRequestPendingIn")) {
							menu.addSubMenu(0, HTTP_FA_CANCEL, 0, getString(R.string.profile_fa_cancel));
						} else if (!json.getBoolean("isFriend") && !json.getBoolean("friendRequestPendingOut")
								&& !json.isNull("friendRequestPendingIn")) {
							menu.addSubMenu(0, HTTP_FA_ACCEPT, 0, getString(R.string.profile_fa_accept));
							menu.addSubMenu(0, HTTP_FA_DENY, 0, R.string.profile_rejectfa);
						} else if (json.getBoolean("isFriend")) {
							menu.addSubMenu(0, HTTP_FA_DELETE, 0, R.string.profile_cancelfriendship);
						}

						// Ban or unban follows the isBanned flag.
						if (!json.getBoolean("isBanned")) {
							menu.addSubMenu(0, HTTP_BAN_SEND, 0, R.string.user_ban);
						} else {
							menu.addSubMenu(0, HTTP_BAN_DELETE, 0, "Kontaktsperre aufheben");
						}
						
						
						// Report is offered on every other member's profile and goes to
						// handleReportAction.
						menu.addSubMenu(0, HTTP_REPORT, 0, R.string.user_report);

					}

				} catch (JSONException e) {
					JQuery.e(e);
				}

			}

		} else if( pagerPosition == 0 ) {
	
			menu.addSubMenu(0, HTTP_NEW_STATUS_MESSAGE, 0, R.string.menu_newstatus);
			// The submenu id has no handler; only its two children act.
			SubMenu sub = menu.addSubMenu(0, -0xFE, 1, R.string.menu_change_profile_pic);

			// HTTP_CHANGE_PROFILE_PIC_CAMERA has the value of HTTP_REPORT. onOptionsItemSelected
			// separates the two meanings by checking whether the profile is the logged-in user's.
			sub.add(0, HTTP_CHANGE_PROFILE_PIC_CAMERA, 0, getString(R.string.about_newphoto));
			sub.add(0, HTTP_CHANGE_PROFILE_PIC_GALLERY, 0, getString(R.string.about_fromcard));
			menu.add(0, EDIT_ABOUTME, 0, getString(R.string.about_edit));

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	
		// Ids for other profiles are handled only when the profile is not the user's, and
		// own-profile ids only on the first tab. Anything unmatched goes to the superclass.
		if (!UserContext.getInstance().isLoggedInUser(username) ) {
		
			switch (item.getItemId()) {

			case HTTP_REPORT:
				 handleReportAction();
				return true;
				
			case HTTP_ACTION_MAIL:
				// When OptinManager requires opt-in for e-mail and hasOptInInfo is still false,
				// the opt-in page opens instead of the mail screen.
				if (Boolean.TRUE.equals(OptinManager.getWriteNewEmail()) && !hasOptInInfo) {
					openOptInView();
				} else {
					startActivity(new Intent(getSupportActivity(), About.class).putExtra("modus", "mail")
							.putExtra("receiver", username));
				}
				return true;
				
			case HTTP_ACTION_MESSAGE:

				if (Boolean.TRUE.equals(OptinManager.getWriteNewMessage()) && !hasOptInInfo) {
					openOptInView();

				} else {
					startActivity(new Intent(getSupportActivity(), About.class).putExtra("modus", "message")
							.putExtra("receiver", username));
				}
				return true;
			case HTTP_FA_SEND:
				// A friend request asks for a message in its own dialog instead of the yes/cancel
				// confirmation.
				sendFriendRequest();
				return true;
			case HTTP_ACTION_LIKE:

				try {
					// The URL comes from likedJson's data type and id. For example, type t and id
					// 42 give socialobject/t/42/like/1, and unlike sends /like/0 instead.
					aq.http_get( "socialobject/" + likedJson.getJSONObject("data").getString("type") + "/" + likedJson.getJSONObject("data").getString("id") + "/like/1",
							new JsonCallback(HTTP_ACTION_LIKE));

				} catch (JSONException e) {
					JQuery.e(e);
				}

				return true;
			case HTTP_ACTION_UNLIKE:
				try {
					aq.http_get(  "socialobject/" + likedJson.getJSONObject("data").getString("type") + "/" + likedJson.getJSONObject("data").getString("id") + "/like/0",
							new JsonCallback(HTTP_ACTION_UNLIKE));
				} catch (JSONException e) {
					JQuery.e(e);
				}

				return true;
			case HTTP_FA_CANCEL:
				// Confirmed first by sendAction; the item id becomes the response type.
				sendAction(username + "/friendrequest/withdraw", new JsonCallback(item.getItemId()), item.getItemId());
				return true;
			case HTTP_FA_DELETE:
				sendAction(username + "/friend/delete", new JsonCallback(item.getItemId()), item.getItemId());
				return true;
			case HTTP_FA_ACCEPT:
				sendAction(username + "/friendrequest/accept", new JsonCallback(item.getItemId()), item.getItemId());
				return true;
			case HTTP_FA_DENY:
				sendAction(username + "/friendrequest/reject", new JsonCallback(item.getItemId()), item.getItemId());
				return true;
			case HTTP_FAN_SEND:

				if (Boolean.TRUE.equals(OptinManager.getAddStar()) && !hasOptInInfo) {
					openOptInView();
				} else {
					// Adding a fan, once past the opt-in check, is sent at once without a
					// confirmation dialog.
					aq.http_get(username + "/fan/add", new JsonCallback(item.getItemId()));
				}

				return true;
			case HTTP_FAN_DELETE:
				sendAction(username + "/fan/remove", new JsonCallback(item.getItemId()), item.getItemId());
				return true;

			case HTTP_BAN_SEND:
				sendAction(username + "/ban/set", new JsonCallback(item.getItemId()), item.getItemId());
				return true;

			case HTTP_BAN_DELETE:

				// Ban removal is also sent without confirmation.
				aq.http_get(username + "/ban/remove", new JsonCallback(item.getItemId()));

				return true;

			}
			
		} else if( pagerPosition == 0 ) {
	
			switch (item.getItemId()) {
			
			case HTTP_CHANGE_PROFILE_PIC_CAMERA:

				retrieveFromCamera();
				return true;

			case HTTP_CHANGE_PROFILE_PIC_GALLERY:

				retrieveAndCropFromGallery();
				return true;

			case HTTP_NEW_STATUS_MESSAGE:

				if (Boolean.TRUE.equals(OptinManager.getStatusMessagePost()) && !hasOptInInfo) {
					openOptInView();
				} else {
					startActivity(new Intent(getSupportActivity(), About.class).putExtra("modus", "status"));
				}

				return true;

			case EDIT_ABOUTME:

				WebProxy webProxy = new WebProxy(getActivity());

				// The edit URL uses the logged-in username, which on this branch is the shown
				// profile.
				webProxy.openTouchUrlInWebView("/" + UserContext.getInstance().getUsername() + "/about/edit",
						getString(R.string.about_me));
				return true;
			}

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reports the profile's social object by its type and id. A JSONException is ignored, so a
	 * response without socialObject reports nothing.
	 */
	private void handleReportAction() {
		
		try {
			Report report = new Report(getSupportActivity());
			report.reportSocialObject(json.getJSONObject("socialObject").getString("type"), json.getJSONObject("socialObject").getString("id"));
		} catch (JSONException e) {

		}

	}

	/**
	 * Every broadcast this receiver gets reloads the profile through profilePhotoChanged.
	 */
	protected class PhotoUpdatedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			profilePhotoChanged();
		}
	}


	/**
	 * Set when registered in onCreate or onStart, nulled in onStop. onStart tests it to avoid
	 * registering twice.
	 */
	PhotoUpdatedReceiver receiver;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putInt("position", pagerPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (data != null) {
			JQuery.d(String.format("request: %d | result: %d | data: %s", requestCode, resultCode, data.getDataString()));
		} else {
			JQuery.d(String.format("request: %d | result: %d | data: null", requestCode, resultCode));
		}

		// PICKED_AND_CROPPED uploads the temp file the picker wrote through EXTRA_OUTPUT, and data
		// is only tested for null. CAPTURED_IMAGE crops the URI the camera returned, or the temp
		// file when it returned no data.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {
			case PICKED_AND_CROPPED:

				if (data != null) {
					uploadProfilePic();
				}
				break;

			case CAPTURED_IMAGE:
	
					if( data != null ) {
						
						cropFromCamera(data.getData());
						
					} else {
						cropFromCamera(getTempUri());
					}
					
					break;
				
			case CROPPED_CAPTURED_IMAGE:

				uploadProfilePic();
				break;

		
			}

		} else {

			
			
			// For the camera crop step, any result code uploads the temp file; other non-OK
			// results do nothing.
			if (requestCode == CROPPED_CAPTURED_IMAGE ) {
				uploadProfilePic();
			}
		}

	}

	@Override
	public void onPause() {

		// Removes the about panel with the transaction; toggleAbout recreates it because the field
		// is nulled.
		if( aboutFragment != null ) {
			getActivity().getSupportFragmentManager().beginTransaction().remove(aboutFragment).commit();
			aboutFragment = null;
		
		}
		
		super.onPause();
	}

	@Override
	public void processData(int type, JSONObject json) throws JSONException {

		// Responses that arrive after the fragment has left its activity are dropped.
		if( getActivity() != null ) {
			
			if (type == HTTP_LOAD_INITIAL) {
				this.json = json;
				friend = new FriendSingle(json);
	
				// Updated only when the key is present, so a reload without it keeps the earlier
				// value.
				if (json.has("hasOptIn"))
					hasOptInInfo = json.getBoolean("hasOptIn");
	
				aq.id(R.id.imgPic).img(friend.vcard_userpic).clicked(this);
				aq.id(R.id.textCity).text(Html.fromHtml(friend.getCity() + friend.getDistance()));
	
				aq.id(R.id.textRelationship).text(Html.fromHtml(friend.getFamily()));
	
				aq.id(R.id.textBirthday).text(friend.getBirthday());
				aq.id(R.id.textStatus).text(friend.getOnlineTime(getSupportActivity()));
	
				aq.id(R.id.textCity).getTextView().setSelected(true);
	
				// vcard_sex "1" gets the female sign and any other value the male sign, followed
				// by the age. For example, sex "1" and age 30 give " ♀ 30", shown as
				// <b>name</b><small> ♀ 30</small>.
				if (friend.vcard_sex.equals("1")) {
					gender = " ♀ " + friend.vcard_age;
				} else {
					gender = " ♂ " + friend.vcard_age;
				}
	
				getSupportActivity().getSupportActionBar().setTitle(
						Html.fromHtml(String.format("<b>%s</b><small>%s</small>", username, gender)));
				((TextViewIcon) aq.id(R.id.textCity).getView()).setIcon(R.drawable.ic_action_home);
				((TextViewIcon) aq.id(R.id.textBirthday).getView()).setIcon(R.drawable.ic_icon_cake);
	
				aq.id(R.id.textStatus).setOnlineIcon(friend.vcard_status, false);
	
				// This local shadows the field; updatePerms stores the same map in the field as
				// well.
				HashMap<String, Boolean> perms = updatePerms(json);
	
	
				// Tabs are built only while the adapter is empty, so a reload after a photo change
				// keeps them. For example, PHOTOS "1", BLOG "0" and GUESTBOOK true give news,
				// photos and guestbook.
				if( adapter.getCount() == 0 ) {
				
				adapter.addItem(getString(R.string.main_news));
	
				if (perms.containsKey("PHOTOS") && perms.get("PHOTOS"))
					adapter.addItem(getString(R.string.profile_photos));
	
				if (perms.containsKey("BLOG") && perms.get("BLOG"))
					adapter.addItem(getString(R.string.profile_blog));
	
				if (perms.containsKey("GUESTBOOK") && perms.get("GUESTBOOK"))
					adapter.addItem(getString(R.string.profile_guestbook));
	
				adapter.notifyDataSetChanged();

				}
	
				TabPageIndicator indicator = (TabPageIndicator) aq.id(R.id.indicator).getView();
				indicator.notifyDataSetChanged();
	
				// The menu is rebuilt now that perms and json are set.
				getSupportActivity().supportInvalidateOptionsMenu();
	
				// Passing the response on to super.callback delivers it to processData as
				// HTTP_GET_LIKE.
				aq.http_get( "socialobject/" + json.getJSONObject("socialObject").getString("type") + "/"
						+ json.getJSONObject("socialObject").getString("id") + "/like/getData", new JsonCallback(HTTP_GET_LIKE) {
	
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
	
						// like data of profiles the user may not see is silently ignored
						try {
							if( json != null && json.has("error") && json.getBoolean("error") && json.getString("errorMsg").equals("Access denied") ) {
								return;
							}
						} catch( JSONException e ) {
							JQuery.e(e);
						}
						super.callback(url, json, status);
	
					}
	
				}  );
	
			} else if (type == HTTP_SEND_REQUEST) {
				Toast.makeText(getSupportActivity(), json.getString("textMsg"), Toast.LENGTH_SHORT).show();
			} else if (type == HTTP_FA_SEND) {
	
				// Each action branch changes the local json only when the response carries
				// textMsg, then redraws the menu and shows the message. A response without textMsg
				// changes and shows nothing.
				if (json.has("textMsg")) {
					this.json.put("friendRequestPendingOut", true);
					getSupportActivity().supportInvalidateOptionsMenu();
					Toast.makeText(getSupportActivity(), json.getString("textMsg"), Toast.LENGTH_LONG).show();
				}
	
			} else if (type == HTTP_FA_ACCEPT) {
	
				if (json.has("textMsg")) {
					this.json.put("isFriend", true);
					// JSONObject.NULL makes isNull("friendRequestPendingIn") true, which the menu
					// reads as no incoming request.
					this.json.put("friendRequestPendingIn", JSONObject.NULL);
					getSupportActivity().supportInvalidateOptionsMenu();
					Toast.makeText(getSupportActivity(), json.getString("textMsg"), Toast.LENGTH_LONG).show();
				}
	
			} else if (type == HTTP_FA_DENY) {
	
				if (json.has("textMsg")) {
					this.json.put("friendRequestPendingIn", JSONObject.NULL);
					getSupportActivity().supportInvalidateOptionsMenu();
					Toast.makeText(getSupportActivity(), json.getString("textMsg"), Toast.LENGTH_LONG).show();
				}
	
			} else if (type == HTTP_FA_CANCEL) {
	
				if (json.has("textMsg")) {
					this.json.put("friendRequestPendingOut", false);
					getSupportActivity().supportInvalidateOptionsMenu();
					Toast.makeText(getSupportActivity(), json.getString("textMsg"), Toast.LENGTH_LONG).show();
				}
	
			} else if (type == HTTP_FA_DELETE) {
	
				if (json.has("textMsg")) {
					this.json.put("isFriend", false);
					getSupportActivity().supportInvalidateOptionsMenu();
					Toast.makeText(getSupportActivity(), json.getString("textMsg"), Toast.LENGTH_LONG).show();
				}
	
			} else if (type == HTTP_FAN_SEND) {
	
				if (json.has("textMsg")) {
					this.json.put("isStar", true);
					getSupportActivity().supportInvalidateOptionsMenu();
					Toast.makeText(getSupportActivity(), json.getString("textMsg"), Toast.LENGTH_LONG).show();
				}
	
			} else if (type == HTTP_FAN_DELETE) {
	
				if (json.has("textMsg")) {
					this.json.put("isStar", false);
					getSupportActivity().supportInvalidateOptionsMenu();
					Toast.makeText(getSupportActivity(), json.getString("textMsg"), Toast.LENGTH_LONG).show();
				}
	
			} else if (type == HTTP_BAN_SEND) {
	
				if (json.has("textMsg")) {
					this.json.put("isBanned", true);
					getSupportActivity().supportInvalidateOptionsMenu();
					Toast.makeText(getSupportActivity(), json.getString("textMsg"), Toast.LENGTH_LONG).show();
				}
	
			} else if (type == HTTP_BAN_DELETE) {
	
				if (json.has("textMsg")) {
					this.json.put("isBanned", false);
					getSupportActivity().supportInvalidateOptionsMenu();
					Toast.makeText(getSupportActivity(), json.getString("textMsg"), Toast.LENGTH_LONG).show();
				}
	
			} else if (type == HTTP_GET_LIKE) {
				likedJson = json;
				getSupportActivity().supportInvalidateOptionsMenu();
	
			} else if (type == HTTP_ACTION_UNLIKE) {
	
				// Unlike expects likes to already be an object, since the unlike item only appears
				// when likes is an object with own set.
				JSONObject likes = likedJson.getJSONObject("data").getJSONObject("likes");
				likes = likes.put("own", false);
				likedJson.getJSONObject("data").put("likes", likes);
				getSupportActivity().supportInvalidateOptionsMenu();
	
			} else if (type == HTTP_ACTION_LIKE) {
	
				JSONObject likes;
	
				// When likes is not an object, for example an empty array, it is replaced by a new
				// object holding only own = true.
				if (likedJson.getJSONObject("data").get("likes") instanceof JSONObject) {
					likes = likedJson.getJSONObject("data").getJSONObject("likes");
				} else {
					likes = new JSONObject();
				}
	
				likes = likes.put("own", true);
				likedJson.getJSONObject("data").put("likes", likes);
				getSupportActivity().supportInvalidateOptionsMenu();
	
			}
	
		} 
	}

	/**
	 * Normalises each perms value: strings "0" and "1" become false and true, and anything else
	 * goes through getBoolean, which throws JSONException for non-boolean values. For example,
	 * {"BLOG":"1","PHOTOS":false} gives BLOG true and PHOTOS false. The result replaces the field
	 * wholesale.
	 */
	private HashMap<String, Boolean> updatePerms(JSONObject json) throws JSONException {

		HashMap<String, Boolean> perms = new HashMap<String, Boolean>();

		Iterator it = json.getJSONObject("perms").keys();
		while (it.hasNext()) {
			String key = it.next().toString();

			if (json.getJSONObject("perms").getString(key).equals("0")) {
				perms.put(key, false);
			} else if (json.getJSONObject("perms").getString(key).equals("1")) {
				perms.put(key, true);
			} else {
				perms.put(key, json.getJSONObject("perms").getBoolean(key));
			}
		}
		this.perms = perms;
		return perms;
	}

	/**
	 * Shows a confirmation whose title depends on the type; a type without a case gets an empty
	 * title. Yes sends a GET with the given callback, and cancel only closes the dialog.
	 */
	private void sendAction(final String url, final JsonCallback callback, final int type) {

		String text = "";
		switch (type) {

		case HTTP_FA_CANCEL:
			text = getString(R.string.profile_fa_cancel_really);
			break;

		case HTTP_FA_ACCEPT:
			text = getSupportActivity().getString(R.string.profile_fa_reallyaccept);
			break;

		case HTTP_FA_DENY:
			text = getSupportActivity().getString(R.string.profile_fa_reallydeny);
			break;

		case HTTP_FA_DELETE:
			text = username + " " + getString(R.string.profile_fa_delete_really);
			break;

		case HTTP_FAN_SEND:
			text = String.format(getSupportActivity().getString(R.string.profile_fan_reallysend), username);
			break;

		case HTTP_FAN_DELETE:
			text = String.format(getSupportActivity().getString(R.string.profile_fan_reallydelete), username);
			break;

		case HTTP_BAN_SEND:
			text = String.format(getSupportActivity().getString(R.string.profile_ban_really), username);
			break;

		}

		new AlertDialog.Builder(getActivity())

		.setTitle(text).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

				// The request fires only from the yes button, with the url and callback captured
				// by the final parameters.
				aq.http_get(url, callback);

				dialog.cancel();
			}
		})

		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

				dialog.cancel();
			}
		}).show();

	}

	/**
	 * Asks for a message and posts it as "reason" with a progress indicator. A blank or
	 * whitespace-only message shows a toast and sends nothing. Both buttons hide the soft
	 * keyboard.
	 */
	private void sendFriendRequest() {

		final EditText input = new EditText(getActivity());
		input.setHint("Nachricht");

		new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.profile_yourmessageto) + username)

		.setView(input).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				String value = input.getText().toString();

				if (value.trim().equals("")) {
					Toast.makeText(getActivity(), R.string.profile_pleaseentermessage, Toast.LENGTH_SHORT).show();
				} else {

					List<NameValuePair> list = new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("reason", value));

					aq.progress(getSupportActivity()).http_post(username + "/friendrequest/create", list,
							new JsonCallback(HTTP_FA_SEND));

				}

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel pressed
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		}).show();

	}

	/**
	 * Parsed view of the profile response, used for the header fields and the gender suffix.
	 */
	private FriendSingle friend;

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Shows the picture in a dialog, loaded with a progress indicator and without the image cache.
	 * Tapping the image closes the dialog.
	 */
	protected void showAvatar(String userpic) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		ImageView img = new ImageView(getSupportActivity());

		aq.progress(getSupportActivity()).id(img).imgNoCache(userpic);

		builder.setView(img);
		final AlertDialog alert = builder.create();

		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				alert.dismiss();
			}
		});

		alert.show();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * Subtracts each delta from the running offset and shifts the pager and indicator together.
	 * For example, calls with 10 and then 5 move both to -15.
	 */
	public void update(float distanceY) {

		this.distanceY -= distanceY;
		aq.id(R.id.pager).getView().setTranslationY(this.distanceY);
		aq.id(R.id.indicator).getView().setTranslationY(this.distanceY);

	}

	@Override
	public void onPageSelected(int position) {

		JQuery.d("onPageSelected" + position);

		pagerPosition = position;

		// The photos tab clears the title. Other tabs restore the username plus gender suffix,
		// without the bold markup, in standard navigation mode.
		if (adapter.getPageTitle(position).toString().equalsIgnoreCase(getSupportActivity().getString(R.string.profile_photos)) ) {
			getSupportActivity().getSupportActionBar().setTitle("");
		} else {
			getSupportActivity().getSupportActionBar().setTitle(username + (gender));
			getSupportActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
	
		// The menu depends on pagerPosition, so it is rebuilt on every tab change.
		getSupportActivity().supportInvalidateOptionsMenu();

	}

	/**
	 * Returning false leaves context items unconsumed.
	 */
	public boolean onContextItemSelected(MenuItem item) {

		JQuery.d("PROFILEPAGER ONCONTEXTITEMLOL");
		return false;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.linProfile:

			toggleAbout();

			break;

		case R.id.imgPic:

			try {
				// Needs the profile response, and reads the userpic entry keyed "400".
				showAvatar(json.getJSONObject("vcard").getJSONObject("userpic").getString("400"));
			} catch (JSONException e) {
				JQuery.e(e);
			}

			break;

		}
	}

	/**
	 * Adds the panel with slide animations when it is not attached, shows it when hidden and hides
	 * it when visible. Page views are tracked whenever a branch opens the panel. The expander icon
	 * changes along with each transaction.
	 */
	private void toggleAbout() {

		if (aboutFragment == null) {

			aboutFragment = ProfileAbout.newInstance(username);
		} 
			
		if(!aboutFragment.isAdded()) {
			
			JQuery.trackPageView(getActivity(), "profile_about");
			getActivity().getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_top,
            R.anim.slide_in_from_top, R.anim.slide_out_to_top)
					.add(R.id.cabout, aboutFragment, "about").commit();

			aq.id(R.id.imageExpander).image(R.drawable.expander_close_holo_dark);

		} else if (aboutFragment.isHidden()) {
			
			JQuery.trackPageView(getActivity(), "profile_about");
			getActivity().getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_in_from_top,
					R.anim.slide_in_from_top, R.anim.slide_in_from_top)
					.show(aboutFragment).commit();

			aq.id(R.id.imageExpander).image(R.drawable.expander_close_holo_dark);

		} else if (aboutFragment.isVisible()) {
			
			
			getActivity().getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_out_to_top, R.anim.slide_out_to_top, R.anim.slide_out_to_top,
					R.anim.slide_out_to_top)
					.hide(aboutFragment).commit();
			
			aq.id(R.id.imageExpander).image(R.drawable.expander_open_holo_dark);

		} else {
			
			JQuery.trackPageView(getActivity(), "profile_about");
			getActivity().getSupportFragmentManager().beginTransaction().
			setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_in_from_top,
            R.anim.slide_in_from_top, R.anim.slide_in_from_top)
					.hide(aboutFragment).commit();

			aq.id(R.id.imageExpander).image(R.drawable.expander_close_holo_dark);

		}

	}

	/**
	 * The extras ask the picker for a square 400 by 400 JPEG crop written to the temp file. A
	 * device without a picker gets a toast instead.
	 */
	private void retrieveAndCropFromGallery() {

		try {

			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			photoPickerIntent.setType("image/*");
			photoPickerIntent.putExtra("crop", "true");
			photoPickerIntent.putExtra("scale", true);
			photoPickerIntent.putExtra("aspectX", 1);
			photoPickerIntent.putExtra("aspectY", 1);
			photoPickerIntent.putExtra("outputX", 400);
			photoPickerIntent.putExtra("outputY", 400);
			photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
			photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

			startActivityForResult(photoPickerIntent, PICKED_AND_CROPPED);

		} catch (ActivityNotFoundException e) {

			toaster.toast(R.string.no_activity_found).show();
		}

	}

	/**
	 * The capture is written to the temp file; onActivityResult then sends it to the crop step.
	 */
	private void retrieveFromCamera() {

		try {
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
			cameraIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			cameraIntent.putExtra("return-data", true);

			startActivityForResult(cameraIntent, CAPTURED_IMAGE);
		} catch (ActivityNotFoundException e) {
			
			toaster.toast(R.string.no_activity_found).show();
		}

	}

	private void cropFromCamera(Uri picUri) {

		// Square crop at 600 by 600 with face detection, saved to the same temp URI the upload
		// later reads. The result returns as CROPPED_CAPTURED_IMAGE.
		CropImageIntentBuilder builder = new CropImageIntentBuilder(1, 1, 600, 600, getTempUri());

		builder.setSourceImage(picUri);
		builder.setDoFaceDetection(true);
	
		Intent intent = builder.getIntent(getActivity());
		intent.putExtra("getcrop", true);
		intent.putExtra("dosave", true);
		intent.putExtra("saveLabel", getString(R.string.register_stepUpload_save));

		startActivityForResult(intent, CROPPED_CAPTURED_IMAGE);
	}

	private Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}

	/**
	 * Returns null when external storage is not mounted. If creating the file fails, that is
	 * logged and the File is still returned.
	 */
	private File getTempFile() {

		File file = null;
		if (isSDCardMounted()) {
			file = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					Log.w("CALDERO!", "Could not create tempfile: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	private boolean isSDCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Reloads through the initial request; the tabs stay as they are because the adapter is no
	 * longer empty.
	 */
	public void profilePhotoChanged() {

		aq.http_get(username, new JsonCallback(HTTP_LOAD_INITIAL));

	}

	/**
	 * Called when the upload dialog closes. The broadcast reaches the own-profile receiver, which
	 * reloads the header.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		Intent intent = new Intent();
		intent.setAction("com.jaumo.broadcast.profilePhotoChanged");
		
		if( getActivity() != null ) {
			getActivity().sendBroadcast(intent);
		}
	}

	/**
	 * The upload dialog gets the login name from default preferences, or "" if none is stored,
	 * plus the temp file path. commitAllowingStateLoss lets the transaction run even when the
	 * result arrives after the activity has saved its state.
	 */
	private void uploadProfilePic() {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getSupportActivity());

		ProfilePicUpload ppu = new ProfilePicUpload();
		Bundle bundle = new Bundle();
		bundle.putString("username", settings.getString("login", ""));
		bundle.putString("uri", getTempFile().getPath());
		ppu.setArguments(bundle);
		ppu.setOnDismissListener(this);
		getActivity().getSupportFragmentManager().beginTransaction().add(ppu, "photo").commitAllowingStateLoss();

	}

	/**
	 * Opens the configured opt-in URL in the web view with an empty headline.
	 */
	public void openOptInView() {

		String url = getResources().getString(R.string.optinurl);
		String headline = "";
		WebProxy w = new WebProxy(getActivity());
		w.openTouchUrlInWebView(url, headline);

	}
}
