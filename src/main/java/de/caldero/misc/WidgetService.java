/*
 * Keeps a home screen widget filled with one random entry from the social stream JSON kept in
 * preferences. Start intents carrying one of the four public actions become handler messages, or
 * for INIT an immediate parse; the handler rebuilds the shared feedHolder from the "feedlist" and
 * "infobox" preference strings and calls updateWidget. updateWidget chooses between a login
 * prompt, an entry view and an error view, pushes the RemoteViews to the widget provider and sets
 * an RTC alarm that sends UPDATE back to this service, so updates repeat until WIDGET_STOP cancels
 * that alarm. The static stopWidget flag is cleared in onCreate and set on stop or destroy; while
 * it is set, a pending update stops the service instead of drawing.
 */
package de.caldero.misc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import de.caldero.IntentFactory;
import de.caldero.MainNavigation;
import de.caldero.R;
import de.caldero.mapi.FeedHolder;
import de.caldero.mapi.FeedItem;
import de.caldero.mapi.SocialObject;

import helper.JQuery;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onBind returns null, so other components reach this service only through start intents.
 */
public class WidgetService extends Service {

	/**
	 * UPDATE is also the action of the alarm intent that updateWidget schedules and WIDGET_STOP
	 * cancels.
	 */
	public final static String	UPDATE			= "de.caldero.widget.UPDATE";
	public final static String	UPDATEFEED		= "de.caldero.widget.UPDATEFEED";
	public final static String	INIT			= "de.caldero.widget.INIT";
	public final static String	STOP			= "de.caldero.widget.STOP";

	/**
	 * Message codes for mHandler; they only need to differ from each other.
	 */
	private static final int	MSG_UPDATE		= 0;
	private static final int	FEED_UPDATE		= 1;
	private static final int	WIDGET_STOP		= 2;

	/**
	 * Six hours in milliseconds, 21,600,000; updateWidget rounds the alarm hour down to a multiple
	 * of 6, so this value and that 6 must change together.
	 */
	private static final long	UPDATE_INTERVAL	= 6 * 60 * 60 * 1000;
	/**
	 * 4000 ms: subtracted from the rounded alarm time, and also the shortest delay allowed between
	 * now and the next alarm.
	 */
	private static final long	UPDATE_THROTTLE	= 1 * 4000;

	/**
	 * 4000 ms added before rounding, so a call just before a six-hour boundary lands in the next
	 * block; 17:59:58 gives 00:00:02, rounds to 00:00:00, alarm 23:59:56, while without it
	 * 23:59:58 would round back to 18:00 and fall to now plus UPDATE_THROTTLE.
	 */
	private static final long	UPDATE_TRIGGER_EARLY = 1 * 4000;

	/**
	 * Counts how often MSG_UPDATE found feedHolder null and reposted itself; it is never reset, so
	 * only the first five such cases in this instance's life are retried.
	 */
	private static final int MAX_SERVICE_RETRY_COUNT = 5;
	private int mServiceRetryCount;

	// set when the widget service should stop updating
	public static boolean stopWidget = true;

	/**
	 * Written by the handler and by INIT start intents, read by updateWidget; null until the first
	 * parse.
	 */
	private FeedHolder feedHolder;

	/**
	 * Created without an explicit Looper, so it binds to the thread that constructs the service
	 * and every message below runs there, one at a time.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_UPDATE:
					// With a parsed feed, draw now; an exception from drawing is only logged, so
					// later messages are still handled.
					if (feedHolder != null) {
						try {
							updateWidget();
						} catch (Exception e) {
							Log.w("CALDERO!", "", e);
						}
					} else {
						// Load feedholder
						final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// parseSocialstream returns a holder even when parsing fails, so the
						// message reposted below finds feedHolder set and draws; e.g. the first
						// MSG_UPDATE after start parses, raises the count to 1 and draws one
						// second later.
						feedHolder = parseSocialstream(settings.getString("feedlist",""), settings.getString("infobox",""), WidgetService.this);
						
						if (++mServiceRetryCount <= MAX_SERVICE_RETRY_COUNT) {
							mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 1000); // update after a short delay
						}	
					}
				break;
				case FEED_UPDATE:

					final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// Always reparses from preferences and replaces the holder, so JSON saved
					// since the last parse reaches the widget; unlike MSG_UPDATE, an exception
					// from updateWidget here is not caught.
					feedHolder = parseSocialstream(settings.getString("feedlist",""), settings.getString("infobox",""), WidgetService.this);
					updateWidget();
				break;
				case WIDGET_STOP:
					// Setting the flag first makes any update message still queued stop the
					// service instead of drawing.
					stopWidget = true;

					// Same action, target class and request code 0 as the alarm intent in
					// updateWidget, so cancel matches it and removes the pending alarm.
					Intent update = new Intent(UPDATE, null, getApplicationContext(), WidgetService.class);
					PendingIntent updatePending = PendingIntent.getService(getApplicationContext(), 0, update, 0);

					AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
					alarmService.cancel(updatePending);

					stopSelf();
				break;
			}
		}
	};

	/**
	 * Parses one JSON object holding the infobox counters, "ticker", "page", an optional "maxPage"
	 * and an optional "socialstream" array into a new FeedHolder. A missing required key throws
	 * inside the single try, so parsing stops there and the holder comes back with whatever was
	 * filled in, including items added before the failing one; the method never returns null.
	 */
	public static FeedHolder parseSocialstream(String json, Context context) {
		final FeedHolder feedHolder = new FeedHolder();
		// Both formatters are created once per call and the same instances go to every FeedItem of
		// this call.
		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm");
		final SimpleDateFormat dateDay = new SimpleDateFormat("dd.MM.yyyy");
		
		try {
			JSONObject data = new JSONObject(json);
			
			// Parse InfoBox
			JSONObject infoBox = data.getJSONObject("infobox");
			feedHolder.ib_mails_recv = infoBox.getInt("mails_recv");
			feedHolder.ib_mails_spam = infoBox.getInt("mails_spam");
			feedHolder.ib_messages_recv = infoBox.getInt("messages_recv");
			feedHolder.ib_messages_spam = infoBox.getInt("messages_spam");
			feedHolder.ib_buddies = infoBox.getInt("buddies");
			feedHolder.ib_gb = infoBox.getInt("gb");
			feedHolder.ib_blog = infoBox.getInt("blog");
			feedHolder.ticker_count = data.getInt("ticker");

			feedHolder.page = data.getInt("page");
			// Country code of the device's default locale, not a value from the JSON.
			feedHolder.ccode = Locale.getDefault().getCountry();
			
			if(data.has("maxPage")) {
				feedHolder.maxPage = data.getInt("maxPage");
			} else
				feedHolder.maxPage = 0;

			if (data.has("socialstream")) {
				JSONArray feed = data.getJSONArray("socialstream");
	
				for (int i = 0; i < feed.length(); i++) {
					final JSONObject feednr = feed.getJSONObject(i);
					final FeedItem feeditem = new FeedItem(sdf, dateDay);
	
					// Name
					feeditem.name = feednr.getString("socialObjectId");
	
					// Timestamp
					feeditem.timestamp = Long.valueOf(feednr.getString("timestamp"));
	
					if (feednr.has("socialObjectId")) {
						feeditem.socialObject_id = feednr.getString("socialObjectId");
						feeditem.socialObject_type = feednr.getString("socialObjectType");
						if (feednr.has("actionLine")) {
							feeditem.actionLine = feednr.getString("actionLine");
						}
					}
	
					// The owner's username, sex, age, city, userpic and status are all required;
					// one missing field ends the loop for this and every later item.
					JSONObject vcard = feednr.getJSONObject("soOwner");
					// Username
					feeditem.from_name = vcard.getString("username");
	
					// Sender sex
					feeditem.vcard_sex = vcard.getString("sex");
	
					// Sender age
					feeditem.vcard_age = vcard.getString("age");
	
					// Sender city
					feeditem.vcard_city = vcard.getString("city");
	
					feeditem.actor = feednr.getJSONObject("actor").getString("username");
					// actor stays set only when someone other than the owner acted; an equal name
					// becomes null.
					if (feeditem.from_name.equals(feeditem.actor)) feeditem.actor = null;
	
					// Image
					feeditem.userpic = vcard.getJSONObject("userpic").getString("50");
	
					// status is either a value whose text contains "false", giving 0, or an array
					// whose first number is used; e.g. false gives 0 and [3] gives 3.
					if (vcard.get("status").toString().contains("false")) {
						feeditem.vcard_status = 0;
					} else {
						feeditem.vcard_status = vcard.getJSONArray("status").getInt(0);
					}
	
					// commentCount may be absent and then counts as 0, while likesCount, liked,
					// isDeletable and streamId are required.
					if (feednr.has("commentCount")) {
						feeditem.commentsCount = feednr.getInt("commentCount");
					} else {
						feeditem.commentsCount = 0;
					}
					feeditem.likesCount = feednr.getInt("likesCount");
					feeditem.likedSelf = feednr.getBoolean("liked");
					feeditem.isDeletable = feednr.getBoolean("isDeletable");
	
					feeditem.streamId = feednr.getString("streamId");
	
					// Items whose social object yields no preview are left out instead of being
					// added without text.
					if (resolveSocialObject(feeditem, feednr, context)) {
						feedHolder.addItem(feeditem);
					}
				}
			}
		} catch (Exception e) {
			Log.w("CALDERO!", "", e);
			
		}
		return feedHolder;
	}	
	
	/**
	 * Takes the feed and the infobox as two strings: with an empty data_infobox the feed's own
	 * "infobox" object is used, otherwise the "infobox" object inside data_infobox. Items are read
	 * as in the single-string variant, with the same stop-at-first-failure behaviour.
	 */
	public static FeedHolder parseSocialstream(String data, String data_infobox, Context context) {
		final FeedHolder feedHolder = new FeedHolder();
		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm");
		final SimpleDateFormat dateDay = new SimpleDateFormat("dd.MM.yyyy");
		
		try {
			// With nothing stored, data is "" and the JSONObject constructor throws, so the holder
			// comes back with default values and no items.
			JSONObject feedList = new JSONObject(data);
			JSONObject infoBox;

			if (data_infobox.equals("")) 
				infoBox = feedList.getJSONObject("infobox");
			else {
				JSONObject ib = new JSONObject(data_infobox);
				infoBox = ib.getJSONObject("infobox");
			}
			
			// Parse InfoBox
			feedHolder.ib_mails_recv = infoBox.getInt("mails_recv");
			feedHolder.ib_mails_spam = infoBox.getInt("mails_spam");
			feedHolder.ib_messages_recv = infoBox.getInt("messages_recv");
			feedHolder.ib_messages_spam = infoBox.getInt("messages_spam");
			feedHolder.ib_buddies = infoBox.getInt("buddies");
			feedHolder.ib_gb = infoBox.getInt("gb");
			feedHolder.ib_blog = infoBox.getInt("blog");

			// ticker_unseen comes from the separate infobox string. A feed that carries its own
			// infobox carries its count as "ticker", as in the variant above.
			if (data_infobox.equals(""))
				feedHolder.ticker_count = feedList.optInt("ticker");
			else
				feedHolder.ticker_count = new JSONObject(data_infobox).getInt("ticker_unseen");

			// page is required; maxPage falls back to 0 when absent.
			feedHolder.page = feedList.getInt("page");
			feedHolder.ccode = Locale.getDefault().getCountry();
			
			if(feedList.has("maxPage")) {
				feedHolder.maxPage = feedList.getInt("maxPage");
			} else
				feedHolder.maxPage = 0;

			if (feedList.has("socialstream")) {
				JSONArray feed = feedList.getJSONArray("socialstream");

				for (int i = 0; i < feed.length(); i++) {
					final JSONObject feednr = feed.getJSONObject(i);
					final FeedItem feeditem = new FeedItem(sdf, dateDay);
	
					// Name
					feeditem.name = feednr.getString("socialObjectId");
	
					// Timestamp
					feeditem.timestamp = Long.valueOf(feednr.getString("timestamp"));
	
					if (feednr.has("socialObjectId")) {
						feeditem.socialObject_id = feednr.getString("socialObjectId");
						feeditem.socialObject_type = feednr.getString("socialObjectType");
						if (feednr.has("actionLine")) {
							feeditem.actionLine = feednr.getString("actionLine");
						}
					}
	
					JSONObject vcard = feednr.getJSONObject("soOwner");
					// Username
					feeditem.from_name = vcard.getString("username");
	
					// Sender sex
					feeditem.vcard_sex = vcard.getString("sex");
	
					// Sender age
					feeditem.vcard_age = vcard.getString("age");
	
					// Sender city
					feeditem.vcard_city = vcard.getString("city");
	
					feeditem.actor = feednr.getJSONObject("actor").getString("username");
					if (feeditem.from_name.equals(feeditem.actor)) feeditem.actor = null;
	
					// Image
					feeditem.userpic = vcard.getJSONObject("userpic").getString("50");
	
					if (vcard.get("status").toString().contains("false")) {
						feeditem.vcard_status = 0;
					} else {
						feeditem.vcard_status = vcard.getJSONArray("status").getInt(0);
					}
	
					if (feednr.has("commentCount")) {
						feeditem.commentsCount = feednr.getInt("commentCount");
					} else {
						feeditem.commentsCount = 0;
					}
					feeditem.likesCount = feednr.getInt("likesCount");
					feeditem.likedSelf = feednr.getBoolean("liked");
					feeditem.isDeletable = feednr.getBoolean("isDeletable");
	
					feeditem.streamId = feednr.getString("streamId");
	
					if (resolveSocialObject(feeditem, feednr, context)) {
						feedHolder.addItem(feeditem);
					}
				}
			}
		} catch (Exception e) {
			Log.w("CALDERO!", "", e);
			
		}
		return feedHolder;
	}
	
	/**
	 * Builds a SocialObject from the item's type and id and asks it for a preview built from the
	 * entry's rawData and soOwner objects; on success it copies title, text, link and thumbnail
	 * into the item and returns true. A missing rawData or soOwner throws JSONException, which is
	 * swallowed and yields false; other exceptions reach the caller's catch.
	 */
	public static boolean resolveSocialObject(FeedItem feeditem, JSONObject feednr, Context context) {
		boolean result = false;
		
		try {
			SocialObject so = new SocialObject(feeditem.socialObject_type, feeditem.socialObject_id);
			SocialObject.Preview preview = so.formatWithData(feednr.getJSONObject("rawData"), feednr.getJSONObject("soOwner"), context);
			if (preview != null) {
				feeditem.rawData_blogTitle = preview.getTitle();
				feeditem.rawData_statusMsg = preview.getText();
				
				feeditem.rawData_thumbnailLink = preview.getLink();
				feeditem.rawData_thumbnailUrl = preview.getThumbnail();

				result = true;						
			}
		} catch (JSONException e) {
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		Log.d("CALDERO!", "WidgetService onCreate()");
		// Cleared on creation so that updateWidget draws; STOP, WIDGET_STOP and onDestroy set it
		// again.
		stopWidget = false;
	}

	@Override
	public void onDestroy() {
		// Also runs after stopSelf, so the flag is set however the service ends.
		stopWidget = true;
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Handles the same actions as onStartCommand, but STOP only posts WIDGET_STOP here. INIT
	 * parses right away and does not draw; a later UPDATE or FEED_UPDATE draws.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		final String action = intent.getAction();
		JQuery.e("onStart action "+action);
		
        if (UPDATEFEED.equals(action)) {
        	 mHandler.sendEmptyMessage(FEED_UPDATE);
        	 Log.d("CALDERO!", "WidgetSerivce onStartCommand() FEED_UPDATE");
        }
		
        if (INIT.equals(action)) {
        	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            feedHolder = parseSocialstream(settings.getString("feedlist",""), settings.getString("infobox",""), WidgetService.this);
        	Log.d("CALDERO!", "WidgetSerivce onStartCommand() INIT");
        }
        
		if (UPDATE.equals(action)) {
			mHandler.sendEmptyMessage(MSG_UPDATE);
        }

		if (STOP.equals(action)) {
			mHandler.sendEmptyMessage(WIDGET_STOP);
        	Log.d("CALDERO!", "WidgetService onStartCommand() WIDGET_STOP");
        }
	}
	
	/**
	 * Called when the service is started explicitly with an Intent
	 * via "startService()".
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// triggered from other application components
		if (intent != null) {
			// With START_STICKY the system may restart the service with a null intent, which the
			// check above skips.
			final String action = intent.getAction();
	        if (UPDATEFEED.equals(action)) {
	        	 mHandler.sendEmptyMessage(FEED_UPDATE);
	        	 Log.d("CALDERO!", "WidgetSerivce onStartCommand() FEED_UPDATE");
	        }
			
	        if (INIT.equals(action)) {
	        	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	            feedHolder = parseSocialstream(settings.getString("feedlist",""), settings.getString("infobox",""), WidgetService.this);
	        	Log.d("CALDERO!", "WidgetSerivce onStartCommand() INIT");
	        }
	        
			if (UPDATE.equals(action)) {
				mHandler.sendEmptyMessage(MSG_UPDATE);
	        }

			// Sets the flag and asks to stop right away; the alarm itself is cancelled only when
			// the posted WIDGET_STOP message is handled.
			if (STOP.equals(action)) {
				mHandler.sendEmptyMessage(WIDGET_STOP);
				stopWidget = true;
				stopSelf();
	        	Log.d("CALDERO!", "WidgetService onStartCommand() WIDGET_STOP");
				
	        }
		}
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}
    
	/**
	 * Baut den Body der Feeditems zusammen
	 */
	public String getFeedBody(FeedItem fItem) {
		// Returns HTML for Html.fromHtml: for a blog entry the title in a colored font, linked
		// when a thumbnail link exists; otherwise the status text with its links rewritten; null
		// when the item has neither.
		String text = "";
		
		if (fItem.rawData_blogTitle != null) { // Blog
			text = "<font color=\"#DE570E\">" + fItem.rawData_blogTitle + "</font>";
			if (fItem.rawData_thumbnailLink != null) {
				// Strips one leading slash and writes it back into the item, so the thumbnailLink
				// extra set later in updateWidget carries the stripped form; e.g. "/blog/12"
				// becomes "blog/12".
				if (fItem.rawData_thumbnailLink.startsWith("/")) fItem.rawData_thumbnailLink = fItem.rawData_thumbnailLink.substring(1);
				text = "<a href=\"caldero://" + fItem.rawData_thumbnailLink+"\">" + text + "</a>";
			}
		} else {
			if (fItem.rawData_statusMsg != null) {
				// Replace some parts of the social object text to be able to keep the html that is still functional. 
				// NOTE: This might need to be maintained over time for changed caldero html

				// Replace feed links (a class) with colored feedlink tags (font)
				text = text + fItem.rawData_statusMsg.replace("<a class", "<font color=\"#DE570E\"><feedlink");
				
				// Replace media links (a href) with colored feedlink tags (font)
				text = text.replace("<a href", "<font color=\"#DE570E\"><feedlink");
				
				// Replace media images (img) with feedlink tags
				text = text.replace("<img src", "<feedlink src");
				
				// Replace feed end links
 				text = text.replace("</a>", "</feedlink></font>");
 				// Drops a line break right after a rewritten link; this matches only because the
 				// previous replace has already produced "</feedlink></font>".
 				text = text.replace("</feedlink></font><br />", "</feedlink></font>");

				// Extra cleanup for one particular sender name: bold tags inside links are removed
				// and paragraphs become line breaks.
				if (fItem.from_name.equalsIgnoreCase("Promiflash")) {
					text = text.replace("'><b>", "'>");
					text = text.replace("</b></feedli", "</feedli");
					text = text.replace("<p>", "<br>");
					text = text.replace("</p>", "");
				}
				
			} else {
				// Neither title nor status text; updateWidget hides the body view for null as well
				// as for an empty string.
				text = null;
			}	
		}

		return text;
	}

	
	
	/**
	 * Draws one widget state, schedules the next UPDATE alarm and pushes the views; when
	 * stopWidget is set it only stops the service, so no new alarm is set.
	 */
	private void updateWidget() {
		if (stopWidget) {
			stopSelf();
		} else {
			RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget);
			Context context = getApplicationContext();

			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
 
			// determine a random id
			final String timestamp = String.valueOf(System.currentTimeMillis());
			// Fallback index from the last digit of the current time in milliseconds, 0 to 9; a
			// time ending in 7 gives 7. It stays in use only when the feed is null or empty, and
			// then the item branch below is skipped anyway.
			int randomId = Integer.valueOf(timestamp.substring(timestamp.length() - 1));
			
			//  randomId must be smaller than the feed length
			if ((feedHolder != null) && (feedHolder.getSize() > 0)) { 
				// nextInt(size) returns 0 to size - 1, so the size > randomId test below always
				// holds after this.
				randomId = new Random().nextInt(feedHolder.getSize());
			}
			
			// No stored session id counts as logged out: only the login button is shown, and
			// tapping it opens MainNavigation in a new task.
			if (settings.getString("sessionId","").equals("")) {
				views.setViewVisibility(R.id.loginButton, View.VISIBLE);
				views.setViewVisibility(R.id.icon, View.INVISIBLE);
				views.setViewVisibility(R.id.toptext, View.INVISIBLE);
				views.setViewVisibility(R.id.bottomtext, View.INVISIBLE);
				views.setViewVisibility(R.id.topbody, View.INVISIBLE);	
				views.setViewVisibility(R.id.textCounter, View.INVISIBLE);
				
				// open the main navigation to log in
				Intent defineIntent = new Intent(context, MainNavigation.class);
	        	defineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        
				PendingIntent launchLogin = PendingIntent.getActivity(context, 0, defineIntent, 0);
				views.setOnClickPendingIntent(R.id.loginButton, launchLogin);
			} else if (((feedHolder != null) && (feedHolder.getSize() >= 1)) && (feedHolder.getSize() > randomId)) {
				// Item branch; a failure while filling the views is logged below, but the
				// visibility set here still goes out with the update.
				views.setViewVisibility(R.id.loginButton, View.INVISIBLE);
				views.setViewVisibility(R.id.icon, View.VISIBLE);
				views.setViewVisibility(R.id.toptext, View.VISIBLE);
				views.setViewVisibility(R.id.topbody, View.VISIBLE);	
				views.setViewVisibility(R.id.bottomtext, View.VISIBLE);
				views.setViewVisibility(R.id.textCounter, View.VISIBLE);
				views.setViewVisibility(R.id.textError, View.INVISIBLE);

				try {
					final FeedItem f = feedHolder.getItem(randomId);

					// header and footer can be <font> colored
					views.setTextViewText(R.id.toptext, Html.fromHtml(f.getHeader().replace("#704931", "#FFFFFF") + f.getActionLine().replace("#986F57", "#ffffff")));

					// A null or empty body sets topbody to GONE, so it takes no space; otherwise
					// the body's accent color is replaced before display.
					String body = getFeedBody(f);
					
					// optional body
					if ((body != null) && (body.length() > 0)) {
						views.setViewVisibility(R.id.topbody, View.VISIBLE);
						views.setTextViewText(R.id.topbody, Html.fromHtml(body.replace("#DE570E", "#DDDDDD")));
					} else {
						views.setTextViewText(R.id.topbody, "");
						views.setViewVisibility(R.id.topbody, View.GONE);						
					}

					// no layout markup in footer
					views.setTextViewText(R.id.bottomtext, f.getFooterWidget());
					// Counter is buddies + gb + mails_recv + messages_recv; e.g. 2, 0, 1 and 0
					// show 3, and a sum of 0 hides it. Spam counts and ib_blog are left out.
					views.setTextViewText(R.id.textCounter, String.valueOf(feedHolder.ib_buddies + feedHolder.ib_gb + feedHolder.ib_mails_recv + feedHolder.ib_messages_recv));

					if ((feedHolder.ib_buddies + feedHolder.ib_gb + feedHolder.ib_mails_recv + feedHolder.ib_messages_recv) == 0) {
						views.setViewVisibility(R.id.textCounter, View.INVISIBLE);
					} else {
						views.setViewVisibility(R.id.textCounter, View.VISIBLE);
					}

					// A null bitmap hides the icon and sets the placeholder resource.
					Bitmap draw = getBitmap(context, f.userpic);

					if (draw != null) {
						views.setViewVisibility(R.id.icon, View.VISIBLE);
						views.setImageViewBitmap(R.id.icon, draw);
					} else {
						views.setViewVisibility(R.id.icon, View.GONE);
						views.setImageViewResource(R.id.icon, R.drawable.placeholder);
					}

					// Tapping the entry area opens the social object's intent with thumbnail and
					// body text as extras; tapping the outer layout opens MainNavigation.
					SocialObject so = new SocialObject(f.socialObject_type, f.socialObject_id);
					Intent defineIntent = IntentFactory.getSocialObject(this, so);
					defineIntent.putExtra("thumbnailUrl", f.rawData_thumbnailUrl);
					defineIntent.putExtra("thumbnailLink", f.rawData_thumbnailLink);
					defineIntent.putExtra("text", f.getBodyFeed());

					Intent mfIntent = new Intent(context, MainNavigation.class);
					mfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					// For feed activity
					PendingIntent launchIntent = PendingIntent.getActivity(context, 0, defineIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					
					// for the main caldero application
					PendingIntent mfragment = PendingIntent.getActivity(context, 0, mfIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					
					// Both PendingIntents use request code 0 but wrap different intents, so they
					// stay separate; FLAG_CANCEL_CURRENT makes each draw carry the new extras.
					views.setOnClickPendingIntent(R.id.RelativeLayout01, mfragment);
					views.setOnClickPendingIntent(R.id.RelativeLayout03, launchIntent);
				} catch (Exception e) {
					Log.w("CALDERO!", "", e);
				}

			} else {
				// Logged in but nothing to show: the error text is shown and all three layouts
				// open MainNavigation.
				views.setViewVisibility(R.id.loginButton, View.INVISIBLE);
				views.setViewVisibility(R.id.icon, View.INVISIBLE);
				views.setViewVisibility(R.id.bottomtext, View.INVISIBLE);
				views.setViewVisibility(R.id.textCounter, View.INVISIBLE);
				views.setViewVisibility(R.id.toptext, View.INVISIBLE);
				views.setViewVisibility(R.id.topbody, View.INVISIBLE);
				views.setViewVisibility(R.id.textError, View.VISIBLE);

				Intent mfIntent = new Intent(context, MainNavigation.class);
				mfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				PendingIntent mfragment = PendingIntent.getActivity(context, 0, mfIntent, 0);
				views.setOnClickPendingIntent(R.id.RelativeLayout01, mfragment);
				views.setOnClickPendingIntent(R.id.RelativeLayout02, mfragment);
				views.setOnClickPendingIntent(R.id.RelativeLayout03, mfragment);
			}

			// Same action, target and request code 0 as in WIDGET_STOP; setting an alarm for an
			// equal PendingIntent replaces the earlier one, so at most one UPDATE alarm from this
			// code is pending.
			Intent update = new Intent(UPDATE, null, context, WidgetService.class);
			PendingIntent updatePending = PendingIntent.getService(this, 0, update, 0);

			// schedule the next update at the start of the current 6-hour block,
			// but never sooner than UPDATE_THROTTLE from now
			Time nextUpdate = new Time();
			nextUpdate.set(System.currentTimeMillis() + UPDATE_INTERVAL + UPDATE_TRIGGER_EARLY);
			// With the 6-hour interval, 14:30:00 gives 20:30:04, rounded down to 18:00:00, then
			// 17:59:56; only an alarm under UPDATE_THROTTLE away is moved to now + UPDATE_THROTTLE.
			nextUpdate.hour -= nextUpdate.hour % 6;
			nextUpdate.minute = 0;
			nextUpdate.second = 0;
			long nextUpdateMillis = nextUpdate.toMillis(false) - UPDATE_THROTTLE;
			long nowMillis = System.currentTimeMillis();
			if (nextUpdateMillis - nowMillis < UPDATE_THROTTLE) {
				nextUpdateMillis = nowMillis + UPDATE_THROTTLE;
			}

			AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
			// RTC does not wake the device; an alarm that comes due during sleep is delivered once
			// the device wakes.
			alarmService.set(AlarmManager.RTC, nextUpdateMillis, updatePending);

			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			// Applies the same views to every placed instance of the Widget provider.
			manager.updateAppWidget(new ComponentName(this, Widget.class), views);
		}
	}

	/**
	 * Delegates to JQuery.getCachedImage; updateWidget treats a null result as no image.
	 */
	private Bitmap getBitmap(Context context, String userpic)  {
		JQuery jq = new JQuery(context);
		return jq.getCachedImage(userpic);
	}
}
