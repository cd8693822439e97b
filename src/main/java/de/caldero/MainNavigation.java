package de.caldero;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.facebook.UiLifecycleHelper;
import com.google.android.gcm.GCMRegistrar;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.caldero.announcements.Announcements;
import de.caldero.misc.MenuListView;
import de.caldero.misc.Notifications;
import de.caldero.misc.Preferences;
import de.caldero.misc.WidgetService;
import de.caldero.navigation.FeedPager;
import de.caldero.navigation.Friendslist;
import de.caldero.navigation.Maillist;
import de.caldero.navigation.Messagelist;
import de.caldero.navigation.ProfilePager;
import de.caldero.nightlife.NightlifeIndex;
import de.caldero.search.SearchGallery;
import de.caldero.single.PhotoUpload;
import de.caldero.socialobject.OptinManager;

import helper.HttpClientFactory;
import helper.JQuery;
import helper.NotificationHandler;
import helper.SafeAsyncTask;
import helper.UserContext;
import helper.neu.CalderoActivity;
import helper.neu.CalderoListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

public class MainNavigation extends CalderoActivity implements
		CalderoListener, View.OnClickListener, SlidingMenu.OnOpenedListener, AdapterView.OnItemClickListener {
	private static final int HTTP_CHECK_FB = 0;
	private static final int HTTP_LOGOUT = 2;
	private static final int HTTP_GET_STATUS = -1212;
	private static final int HTTP_GET_INFOBOX = -1213;
	private static final int OPEN_PREFERENCES = 1000;

	private static final int LOGOUT = 401;
	
	private static final int HTTP_GET_CONFIG = 1754;

	public enum CounterType {
		MESSAGE, MAIL, GUESTBOOK, PHOTO, BLOG, FRIENDS
	};

	private Fragment currentMainFragment;

	private Handler handler;

	private boolean isLayoutInflated = false;

	/** True between onResume and onPause; only then does an infobox answer schedule the next poll. */
	private boolean resumed;

	private boolean dontChangePage;

	private BroadcastReceiver receiver;

	private PhotoUpdatedReceiver receiverPhoto;

	private SharedPreferences settings;

	UiLifecycleHelper uiHelper;


	private class PhotoUpdatedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A changed profile photo triggers a new login. When the response carries a non-null
			// session id, the session is stored and the drawer redrawn, which reloads the
			// thumbnail in the profile row.
			aq.http_login(new AjaxCallback<JSONObject>() {
				public void callback(String url, JSONObject json, AjaxStatus status) {
					try {
						if (json != null && json.has("session_id") && !json.isNull("session_id")) {
							aq.storeSession(json);
							((MenuAdapter) mList.getAdapter()).notifyDataSetChanged();
						}
					} catch (JSONException e) {
						JQuery.e(e);
					}
				};
			});
		}

	}

	private class PushReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadInfobox();
		}
	}

	public void reloadInfobox() {
		// Two independent requests. Their responses reach processData separately, and each one
		// ends in a drawer rebuild.
		aq.http_get("status/get", new JsonCallback(HTTP_GET_STATUS));
		aq.http_get("infobox", new JsonCallback(HTTP_GET_INFOBOX));

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this precedes
		// super.onCreate and the setContentView in resultOkay.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		announcements = new Announcements(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ab_icon);
		setProgressBarIndeterminateVisibility(true);
		handler = new Handler();
		aq = new JQuery(this);
		Facebook fb = Facebook.getInstance(getApplicationContext());
		uiHelper = new UiLifecycleHelper(this, fb.getStatusCallback());
		uiHelper.onCreate(savedInstanceState);

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		UserContext.load();
		// Showing the navigation needs both a stored session id and a loaded user context.
		// Otherwise the splash screen takes over and this activity finishes.
		if (settings.contains("sessionId") && UserContext.hasUserContext()) {
			resultOkay(savedInstanceState);
			new DoBackgroundStuff().execute();
		} else {
			startActivity(new Intent(getApplicationContext(), Splash.class));
			finish();
		}
		
		AdManager.load(this);

		receiver = new PushReceiver();
		receiverPhoto = new PhotoUpdatedReceiver();
		registerReceiver(receiver, new IntentFilter("com.jaumo.broadcast."));
		registerReceiver(receiverPhoto, new IntentFilter(
				"com.jaumo.broadcast.profilePhotoChanged"));
		checkForUpdates();
		OptinManager.load(this);
	}

	private class DoBackgroundStuff extends SafeAsyncTask<Object> {

		/**
		 * Deletes every file beside webview.db whose name contains webview, and only when that
		 * database exists. Errors are ignored and leave the remaining files in place.
		 */
		public void trimCache(Context context) {
			try {
				File database = context.getDatabasePath("webview.db");
				if (database != null && database.exists()) {
					File path = database.getParentFile();
					if (path.isDirectory()) {
						File[] files = path.listFiles();
						if (files != null) {
							for (File file : files) {
								if (file.getName().contains("webview")) {
									file.delete();
								}
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}

		@Override
		public Object call() throws Exception {
			trimCache(getApplicationContext());
			return null;
		}

	}
	@Override
	public void onResume() {
		super.onResume();
		resumed = true;

		checkForCrashes();

		// resultOkay already handles and removes a notificationId present at creation. This branch
		// catches one merged in later by onNewIntent, which runs before onResume. isLayoutInflated
		// keeps it from running when resultOkay never built the layout.
		if (isLayoutInflated && getIntent().hasExtra("notificationId")) {
			new NotificationHandler(this, UserContext.getInstance())
					.handleGCMEvent(getIntent().getLongExtra("notificationId", 0));
			getIntent().removeExtra("notificationId");
		} else {
			announcements.get();
		}

		reloadInfobox();

		uiHelper.onResume();

		nospecial = settings.getBoolean("NOSPECIAL", false); 
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the scheduled infobox poll so it cannot fire while paused, and keeps an answer
		// still in flight from scheduling another.
		resumed = false;
		handler.removeCallbacksAndMessages(null);
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. The exception is ignored and the field nulled, so a second pass does
		// nothing.
		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
			}
			receiver = null;
		}
		if (receiverPhoto != null) {
			try {
				unregisterReceiver(receiverPhoto);
			} catch (IllegalArgumentException e) {
			}
			receiverPhoto = null;
		}
		uiHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Merges the new extras into the current intent so onResume can see a notificationId
		// delivered to an existing instance.
		getIntent().putExtras(intent);
	}

	@Override
	public void onBackPressed() {
		// Back first returns to the feed from any other page, and leaves the activity only from
		// the feed.
		if (currentPosition != 1)
			onItemClick(null, null, 1, 0);
		else
			super.onBackPressed();
	}

	private int currentPosition = 1;

	@Override
	public void onSaveInstanceState(Bundle instance) {
		instance.putInt("currentPosition", currentPosition);
		super.onSaveInstanceState(instance);
		uiHelper.onSaveInstanceState(instance);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Preferences reports a logout with result code LOGOUT. The push registration for this
		// device is then removed on the server, and the splash screen gets the logout flag and the
		// stored token. Other request codes go to the superclass and the Facebook helper, which
		// never sees OPEN_PREFERENCES results.
		if (requestCode == OPEN_PREFERENCES) {
			if (resultCode == LOGOUT) {
				JQuery.trackEvent("Menu", "Click", "Logout", 0);

				String deviceId = Settings.Secure.getString(getContentResolver(),
						Settings.Secure.ANDROID_ID);

				aq.http_get("push/unregister/" + deviceId,
						new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url, JSONObject json,
									AjaxStatus status) {
								aq.checkResult(url, json, status);
								JQuery.d("JSON PUSH UNREGISTER: " + json);
							}
						});

				startActivity(new Intent(this, Splash.class).putExtra("logout",
						true).putExtra("token",
						settings.getString("token", "")));
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			uiHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	private MenuListView mList;

	private Announcements announcements;

	private boolean nospecial;

	protected int mActivePosition;

	private SlidingMenu mMenuDrawer;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			mMenuDrawer.toggle();
			return true;
		}
		return false;
	}

	private void checkForCrashes() {
		CrashManager.register(this, getResources().getString(R.string.hockey_app_id));
	}

    private void checkForUpdates() {
      if ("release".equals("beta")) {
    	  UpdateManager.register(this, getResources().getString(R.string.hockey_app_id));
      }
    }

	private void resultOkay(Bundle savedInstanceState) {

		setContentView(R.layout.maintestmain);

		// The drawer and its list must exist before changePage or setMenuPosition run below, since
		// both call showContent and rebuild the adapter.
		mMenuDrawer = new SlidingMenu(this);
		mMenuDrawer.setBehindWidth(AQUtility.dip2pixel(this, 250));
		mMenuDrawer.setOnOpenedListener(this);

		initialiseMenuDrawer();

		// Below API 11 the drawer slides only the content view; from API 11 on it slides the whole
		// window.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mMenuDrawer.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		} else {
			mMenuDrawer.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		}

		// We can now dismiss any pending notifications.
		((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(R.string.app_name);

		getSupportActionBar()
				.setDisplayShowTitleEnabled(true);

		getSupportActionBar().setTitle("");
		if (getIntent().hasExtra("uri")) {
			Bundle b = new Bundle(getIntent().getExtras());
			PhotoUpload up = new PhotoUpload();
			up.setArguments(b);
			up.show(getSupportFragmentManager());
		}
		// Restores the page saved in onSaveInstanceState. On recreation only setMenuPosition runs
		// below, because the fragment manager restores the shown fragment itself. A fresh start
		// opens the page through changePage.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("currentPosition")) {
			currentPosition = savedInstanceState.getInt("currentPosition");
		}

		if (getIntent().hasExtra("notificationId")) {
			new NotificationHandler(this, UserContext.getInstance())
					.handleGCMEvent(getIntent().getLongExtra("notificationId", 0));
			getIntent().removeExtra("notificationId");
		} else if (savedInstanceState == null)
			changePage(currentPosition);
		else
			setMenuPosition(currentPosition);
		// Set only after the first notification or page is handled, so onResume knows the layout
		// is built.
		isLayoutInflated = true;
		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);

		// Registers for GCM only on a fresh start and only where the services framework package is
		// installed. Registration repeats when no id is stored or the server has not confirmed it.
		if (savedInstanceState == null && doesContainGsfPackage(this)) {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
			if (regId.equals("")) {
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");  
			} else {
			   if(GCMRegistrar.isRegisteredOnServer(this)){
				   JQuery.d("Already registered");
			   } else {
				   GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			   }
			}
		}

	}

	private void initialiseMenuDrawer() {
		if (mList == null) {

			mList = new MenuListView(this);
			mList.setBackgroundColor(Color.parseColor("#303030"));
			mList.setSelector(R.drawable.list_selector_caldero_dark);
			mList.setOnItemClickListener(this);
			mMenuDrawer.setMenu(mList);
		}
		// The list view is created once; later calls only rebuild its rows from the cached
		// infobox.
		updateMenuDrawer(settings.getString("infobox", ""));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public void closeMenuDrawer() {
		mMenuDrawer.showContent();
	}

	public void updateMenuDrawer(String json) {
		GetSpecialFromJson asyncTask = new GetSpecialFromJson();
		// Each rebuild also starts a background fetch of the promotion config. When that fetch
		// changes nospecial, onPostExecute builds the rows again.
		asyncTask.execute();
	
		List<Object> items = new ArrayList<Object>();
		// A plain substring test on the raw JSON. Without an infobox, the fallback list below has
		// zero counters, no special row and no logout row.
		if (json != null && json.contains("infobox")) {
			try {
				JSONObject root = new JSONObject(json);
				// A missing counter key throws JSONException, which is logged, and only the rows
				// added so far reach the adapter.
				JSONObject info = root.getJSONObject("infobox");

				items.add(new MenuDrawerProfile(settings.getString("login", "") .trim(), R.drawable.ic_icon_social_person));
				items.add(new MenuDrawerItem(getString(R.string.main_news),
						R.drawable.ic_action_home, 0));
				items.add(new MenuDrawerItem(getString(R.string.main_message),
						R.drawable.ic_action_dialog, info
								.getInt("messages_recv")));
				items.add(new MenuDrawerItem(getString(R.string.main_notifications),
						R.drawable.ic_icon_action_about, root
								.getInt("ticker_unseen")));
				items.add(new MenuDrawerItem(getString(R.string.main_search),
						R.drawable.ic_menu_search, 0));
				items.add(new MenuDrawerItem(getString(R.string.main_friends),
						R.drawable.ic_icon_social_group, info
								.getInt("buddies")));
				items.add(new MenuDrawerItem(getString(R.string.nightlife_title),
						R.drawable.ic_calendar, 0));
				items.add(new MenuDrawerItem(getString(R.string.mein_email),
						R.drawable.ic_icon_content_email, info
								.getInt("mails_recv")));
				// When nospecial is true, the special row goes in at position 8 and settings and
				// logout each move down by one.
				if(nospecial){
				items.add(new MenuDrawerItem(settings.getString("SPECIALLINKTEXT", "Special"),
						R.drawable.ratingstar, 0));
				}
				items.add(new MenuDrawerItem(getString(R.string.menu_settings),
						android.R.drawable.ic_menu_preferences, 0));
				items.add(new MenuDrawerItem(getString(R.string.menu_logout),
						android.R.drawable.ic_lock_power_off, 0));
				
				
				// Sum of the four counters shown in the drawer. gb is not part of it.
				int count = info.getInt("messages_recv") + info.getInt("mails_recv") + info.getInt("buddies") + root.getInt("ticker_unseen");
				if(count > 0) {
					// The stored count defaults to the new count, so with nothing stored the
					// difference is 0 and no badge appears. Example: stored 3 and a new total of 5
					// show a badge of 2.
					if(count - settings.getInt("infoboxcount", count) > 0) {
						getSupportActionBar().setIcon(writeOnDrawable(count - settings.getInt("infoboxcount", count)));
					}
				}
				settings.edit().putInt("infoboxcount", count).commit();
			} catch (JSONException e) {
				JQuery.e(e);
			}
		} else {
			items.add(new MenuDrawerProfile(settings.getString("login", "") .trim(), R.drawable.ic_icon_social_person));
			items.add(new MenuDrawerItem(getString(R.string.main_news),
					R.drawable.ic_action_home, 0));
			items.add(new MenuDrawerItem(getString(R.string.main_message),
					R.drawable.ic_action_dialog, 0));
			items.add(new MenuDrawerItem(getString(R.string.main_notifications),
					R.drawable.ic_icon_action_about, 0));
			items.add(new MenuDrawerItem(getString(R.string.main_search),
					R.drawable.ic_menu_search, 0));
			items.add(new MenuDrawerItem(getString(R.string.main_friends),
					R.drawable.ic_icon_social_group, 0));
			items.add(new MenuDrawerItem(getString(R.string.nightlife_title),
					R.drawable.ic_calendar, 0));
			items.add(new MenuDrawerItem(getString(R.string.mein_email),
					R.drawable.ic_icon_content_email, 0));
			items.add(new MenuDrawerItem(getString(R.string.menu_settings),
					R.drawable.ic_menu_search, 0));
		}
		MenuAdapter mAdapter = new MenuAdapter(items);

		mList.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	
	/**
	 * Renders the counter into a 32dp square bitmap used as the action bar icon. The view is never
	 * attached, so it must be measured and laid out by hand before draw. The text size is the
	 * height minus 18dp in pixels, e.g. 32 - 18 = 14 at density 1.
	 */
	public BitmapDrawable writeOnDrawable(int count) {
		LinearLayout layout = new LinearLayout(this);
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(AQUtility.dip2pixel(this, 32), AQUtility.dip2pixel(this, 32));
        params.gravity = Gravity.CENTER;
        TextView text = new TextView(this);
        text.setLayoutParams(params);
        text.setText(String.valueOf(count));
        text.setBackgroundResource(R.drawable.sidebar_counter);
		// The negative top padding lifts the number inside the counter background.
		text.setPadding(AQUtility.dip2pixel(this, 4), -AQUtility.dip2pixel(this, 3), AQUtility.dip2pixel(this, 4), 0);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.height - AQUtility.dip2pixel(this, 18));
		text.setTypeface(Typeface.DEFAULT_BOLD);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.WHITE);

        layout.addView(text);
        
        //Pre-measure the layout
        layout.measure(AQUtility.dip2pixel(this, 32), AQUtility.dip2pixel(this, 32));
        //Layout the layout
        layout.layout(0, 0, AQUtility.dip2pixel(this, 32), AQUtility.dip2pixel(this, 32));

        //Convert to BitmapDrawable
        Bitmap bm = Bitmap.createBitmap(AQUtility.dip2pixel(
				 this, 32), AQUtility.dip2pixel(this, 32), Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(bm);
        layout.draw(canvas);
        return new BitmapDrawable(getResources(),bm);
    }
	
	
	/**
	 * Walks every installed package and returns true only when the services framework package is
	 * among them.
	 */
	public static boolean doesContainGsfPackage(Context context) {
		boolean retVal = false;
		PackageManager pm = context.getPackageManager();
		final List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (PackageInfo pi : packages) {
			if ("com.google.android.gsf".equals(pi.packageName)) {
				retVal = true;
				break;
			}
		}
		return retVal;
	}

	@Override
	public void processData(int type, JSONObject json) throws JSONException {
		if (type == HTTP_GET_STATUS) {
			// Joins the first status entry and sneakMode into one string, then splits it after the
			// first character. Example: status "1" and sneakMode "0" give "10", so status 1 is
			// stored and schleichen becomes false.
			String statusBoth = json.getJSONArray("status").getString(0)
					+ json.getString("sneakMode");
			int statusFirst = Integer.valueOf(statusBoth.substring(0, 1));
			int statusLast = Integer.valueOf(statusBoth.substring(1));
			settings.edit().putInt("status", statusFirst).commit();
			if (statusLast == 0)
				settings.edit().putBoolean("schleichen", false).commit();
			else
				settings.edit().putBoolean("schleichen", true).commit();

			updateMenuDrawer(settings.getString("infobox", ""));
		} else if (type == HTTP_GET_INFOBOX) {
			settings.edit().putString("infobox", json.toString()).commit();
			parseInfobox(json);
		}
	}

	public void parseInfobox(JSONObject json) throws JSONException {
		updateMenuDrawer(json.toString());
		// Drops any pending poll before scheduling the next, so at most one reload is queued.
		// onPause clears it, an answer that arrives while paused schedules none, and onResume
		// restarts the cycle, so the 30 second polling runs only while the activity is in the
		// foreground.
		handler.removeCallbacksAndMessages(null);
		if (resumed)
			handler.postDelayed(new Runnable() {
				public void run() {
					reloadInfobox();
				}
			}, 30000);
		// With the widget enabled, the service is stopped and started again with the UPDATE action
		// after each infobox load.
		if (settings.getBoolean("widget", false)) {
			stopService(new Intent(this, WidgetService.class));
			startService(new Intent("de.caldero.widget.UPDATE", null,
					this, WidgetService.class));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mMenuDrawer.isMenuShowing()) {
			mMenuDrawer.showContent();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		// Bound to the status button in the profile row; it opens the status dialog.
		new de.caldero.misc.Status().show(getSupportFragmentManager().beginTransaction());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		changePage(position);
	}

	@SuppressWarnings("deprecation")
	protected void setMenuPosition(int position) {
		currentPosition = position;
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(false);

		getSupportActionBar().setTitle("");
		mActivePosition = position;

		// Closes the drawer and rebuilds it so the highlighted row follows the new position.
		mMenuDrawer.showContent();
		updateMenuDrawer(settings.getString("infobox", ""));

	}

	private void showOwnProfile() {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(
						R.id.content,
						ProfilePager.newInstance(settings.getString("login",
								"")), "profile").commit();
	}

	/**
	 * Positions are row indexes of the list built in updateMenuDrawer, so this switch must follow
	 * that order. Rows 0 to 7 are profile, feed, messages, notifications, search, friends,
	 * nightlife and mail. After them come 8 settings and 9 logout, or, when nospecial is true and
	 * the special row sits at 8, 8 special, 9 settings and 10 logout. A position of -1 is ignored.
	 * While dontChangePage is set, a tap on the profile row is dropped, and any other position
	 * clears the flag.
	 */
	public void changePage(int position) {

		if (position == -1 || (dontChangePage && position == 0))
			return;
		if (dontChangePage)
			dontChangePage = false;
		setMenuPosition(position);
		switch (position) {
		case 0:
			showOwnProfile();
			break;
		case 1:
			currentMainFragment = new FeedPager();
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content, currentMainFragment, "feed").commit();
			break;
		case 2:
			currentMainFragment = Messagelist.newInstance("recv");
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content, currentMainFragment, "messagelist")
					.commit();
			break;
		case 3:
			currentMainFragment = new Notifications();
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content, currentMainFragment).commit();
			break;
		case 4:
			currentMainFragment = new SearchGallery();
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content, currentMainFragment, "search")
					.commit();
			break;
		case 5:
			currentMainFragment = Friendslist.newInstance(false);
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content, currentMainFragment).commit();
			break;
		case 6:
			currentMainFragment = new NightlifeIndex();
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content, currentMainFragment).commit();
			break;
		case 7:
			currentMainFragment = Maillist.newInstance();
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content, currentMainFragment).commit();
			break;
		case 8:
			if(!nospecial){
				JQuery.trackPageView(this, "Einstellungen");
				startActivityForResult(new Intent(this, Preferences.class),
						OPEN_PREFERENCES);  
			} else {
				String url = settings.getString("SPECIALURL", "");
				String headline = settings.getString("SPECIALLINKTEXT", "Special");
				WebProxy w = new WebProxy(this);
				w.openTouchUrlInWebView(url, headline);
			}
			break;
		case 9:
			if(!nospecial){
			String deviceId = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);

			aq.http_get("push/unregister/" + deviceId,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							aq.checkResult(url, json, status);
							JQuery.d("JSON PUSH UNREGISTER: " + json);
						}
					});

			startActivity(new Intent(this, Splash.class).putExtra("logout",
					true).putExtra("token", settings.getString("token", "")));
			finish();
			} else {
				JQuery.trackPageView(this, "Einstellungen");
				startActivityForResult(new Intent(this, Preferences.class),
						OPEN_PREFERENCES);  
			}
			break;
		case 10:
			String deviceId = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);

			aq.http_get("push/unregister/" + deviceId,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							aq.checkResult(url, json, status);
							JQuery.d("JSON PUSH UNREGISTER: " + json);
						}
					});

			startActivity(new Intent(this, Splash.class).putExtra("logout",
					true).putExtra("token", settings.getString("token", "")));
			finish();
			break;
		default:
			break;

		}

	
	}

	/**
	 * Writes one counter into the stored infobox JSON and rebuilds the drawer from it. PHOTO and
	 * BLOG change nothing but still trigger the rebuild. If no infobox is stored, parsing the
	 * empty string throws, the error is logged and the drawer stays as it is.
	 */
	public void onCounterChange(CounterType type, int newvalue) {
		try {
			switch (type) {
			case MESSAGE:
				JSONObject j = new JSONObject(settings.getString("infobox", ""));
				j.getJSONObject("infobox").put("messages_recv", newvalue);
				settings.edit().putString("infobox", j.toString()).commit();
				break;
			case MAIL:
				JSONObject k = new JSONObject(settings.getString("infobox", ""));
				k.getJSONObject("infobox").put("mails_recv", newvalue);
				settings.edit().putString("infobox", k.toString()).commit();
				break;
			case GUESTBOOK:
				JSONObject l = new JSONObject(settings.getString("infobox", ""));
				l.getJSONObject("infobox").put("gb", newvalue);
				settings.edit().putString("infobox", l.toString()).commit();
				break;
			case FRIENDS:
				JSONObject m = new JSONObject(settings.getString("infobox", ""));
				m.getJSONObject("infobox").put("buddies", newvalue);
				settings.edit().putString("infobox", m.toString()).commit();
				break;
			}
			updateMenuDrawer(settings.getString("infobox", ""));
		} catch (JSONException e) {
			JQuery.e(e);
		}
	}

	@Override
	public void onOpened() {
		getSupportActionBar().setIcon(R.drawable.ab_icon);
		settings.edit().remove("infoboxcount").commit();
		if (currentMainFragment != null && currentMainFragment instanceof SlidingMenu.OnOpenedListener) {
			((SlidingMenu.OnOpenedListener) currentMainFragment).onOpened();
		}
	}

	private class MenuAdapter extends BaseAdapter {
		private List<Object> mItems;

		MenuAdapter(List<Object> items) {
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			View v;
			if (item instanceof MenuDrawerProfile) {
				v = getLayoutInflater().inflate(
						R.layout.menu_row_category, parent, false);

				((TextView) v.findViewById(R.id.menuText)).setText(((MenuDrawerProfile) item).mTitle);
				((TextView) v.findViewById(R.id.menuText))
						.setCompoundDrawablesWithIntrinsicBounds(
								((MenuDrawerProfile) item).mIconRes, 0, 0, 0);

				// load the image
				String url = UserContext.getInstance().getUser().getThumbnail();
				final TextView tv = ((TextView) v.findViewById(R.id.menuText));
				aq.id(new ImageView(getApplicationContext())).image(url, true, true, 70,
						((MenuDrawerProfile) item).mIconRes, new BitmapAjaxCallback() {
					public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						super.callback(url, iv, bm, status);
						// The downloaded bitmap is scaled to 34dp square and replaces the left
						// icon of the profile row.
						Bitmap res = Bitmap.createScaledBitmap(bm, AQUtility.dip2pixel(
								getApplicationContext(), 34), AQUtility.dip2pixel(
								getApplicationContext(), 34), false);
						  
						tv.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), res), null, null, null);
					}
				});

				ImageButton imageStatus = ((ImageButton) v.findViewById(R.id.buttonStatus));
				imageStatus.setOnClickListener(MainNavigation.this);

				settings = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				int status = settings.getInt("status", 1);

				Drawable drawable = null;
				// Status codes as stored by processData: 1 online, 4 invisible, 3 do not disturb,
				// 0 and 5 offline. The chosen icon is scaled to 26dp below.
				if (status == 1) { // Online
					drawable = getResources().getDrawable(R.drawable.k_online);
				} else if (status == 4) { // Unsichtbar
					drawable = getResources().getDrawable(R.drawable.k_invisible);
				} else if (status == 3) { // Nicht stören
					drawable = getResources().getDrawable(R.drawable.k_dnd);
				} else if (status == 0 || status == 5) { // Offline
					drawable = getResources().getDrawable(R.drawable.k_offline);
				}
				Bitmap bmp = null;
				if (drawable != null)
					bmp = ((BitmapDrawable) drawable).getBitmap();

				Bitmap res = Bitmap.createScaledBitmap(bmp,
						AQUtility.dip2pixel(getApplicationContext(), 26),
						AQUtility.dip2pixel(getApplicationContext(), 26), false);
				imageStatus.setImageBitmap(res);

				// schleichen, set in processData, shows an overlay on the status button.
				if (settings.getBoolean("schleichen", false))
					v.findViewById(R.id.buttonStatusOverlay)
							.setVisibility(View.VISIBLE);
				else
					v.findViewById(R.id.buttonStatusOverlay)
							.setVisibility(View.GONE);

			} else {
				v = getLayoutInflater().inflate(R.layout.menu_row_item,
						parent, false);
				TextView tv = ((TextView) v.findViewById(R.id.menuText));
				tv.setText(((MenuDrawerItem) item).mTitle);
				tv.setCompoundDrawablesWithIntrinsicBounds(((MenuDrawerItem) item).mIconRes, 0, 0, 0);

				TextView textCounter = (TextView) v.findViewById(R.id.buttonStatus);
				
				int count = ((MenuDrawerItem) item).mCount;
				// A zero counter hides the badge; values above 99 are capped at "99+".
				if (count == 0) {
					textCounter.setVisibility(View.GONE);
				} else {
					textCounter.setVisibility(View.VISIBLE);
					if (count > 99) {
						textCounter.setText("99+");
					} else {
						textCounter.setText(String.valueOf(count));
					}
				}
			}
			// Marks the row of the current page with a darker background.
			if (position == mActivePosition) {
				v.setBackgroundColor(Color.parseColor("#232323"));
			}
			return v;
		}
	}

	private static class MenuDrawerItem {
		String mTitle;
		int mIconRes;
		private int mCount;

		MenuDrawerItem(String title, int iconRes, int count) {
			mTitle = title;
			mIconRes = iconRes;
			mCount = count;
		}
	}

	private static class MenuDrawerProfile {
		String mTitle;
		int mIconRes;

		MenuDrawerProfile(String title, int iconRes) {
			mTitle = title;
			mIconRes = iconRes;
		}

	}

	
	
	
    //Hier werden vom Server zeitliche begrenzte Highlights geladen - wenn ein Call2Action Link vorhanden ist - dann wird diese mit dem Text darüber im Menü angezeigt
	public class GetSpecialFromJson extends AsyncTask<Void, Void, Boolean> {
	    /**
	     * Stays true unless the fetch or the parse fails. onPostExecute reads the new flag only on
	     * success.
	     */
	    boolean ergebnis = true;
		@Override 
		protected Boolean doInBackground(Void... params) { 
			String url = JQuery.API_URL + "config/seasonal/promotion";
			

			CredentialsProvider credProvider = new BasicCredentialsProvider(); 

			DefaultHttpClient httpClient = HttpClientFactory.getThreadSafeClient();
			httpClient.setCredentialsProvider(credProvider); 


			HttpGet httpGet = new HttpGet(url); 
			try {


				HttpResponse httpResponse = httpClient.execute(httpGet); 

				HttpEntity httpEntity = httpResponse.getEntity(); 
				if (httpEntity != null) {
					InputStream instream = httpEntity.getContent(); 
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(instream)); 
					StringBuilder sb = new StringBuilder(); 
					String line = null; 
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n"); 
					}
					String result = sb.toString(); 
					instream.close(); 
					
					try { 

						JSONObject json_data = new JSONObject(result); 
					
						   SharedPreferences.Editor editor = settings.edit();
						   if(json_data.has("url")){
							   editor.putString("SPECIALURL", JQuery.API_TOUCH_URL + "/" + json_data.get("url").toString());
						   }
						   if(json_data.has("linkText")){
							   editor.putString("SPECIALLINKTEXT", json_data.get("linkText").toString());
							   editor.apply();
						   }
						   // NOSPECIAL takes the enabled value when present and is reset to false
						   // otherwise, so a config without that key hides the special row.
						   if(json_data.has("enabled")){
							   editor.putBoolean("NOSPECIAL", json_data.getBoolean("enabled"));
						   } else {
							   editor.putBoolean("NOSPECIAL", false);
						   }
						   
						   editor.apply();

					} catch (JSONException e) { 
						ergebnis = false;
					}

				} 

			} catch (ClientProtocolException e) { 
				ergebnis = false; 
			} catch (IOException e) { 
				ergebnis = false; 
			} catch (Exception e) { 
				ergebnis = false; 
			} finally { 
				// Aborting releases the connection in every case, including after a complete read.
				httpGet.abort(); //Die Verbindung zum Server abbrechen
			}

			return ergebnis; 
		}

		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result && nospecial != settings.getBoolean("NOSPECIAL", false)){ 
			   nospecial = !nospecial;
			   updateMenuDrawer(settings.getString("infobox", ""));
			}
		}

	}

}
