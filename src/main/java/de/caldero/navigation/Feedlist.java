/*
 * Shows a stream of feed entries in a list fragment. The list is either the start page, when the
 * base URL is "index", or another stream under its own base URL. JSON pages arrive through
 * processData, which fills the shared adapter, skips entries it already holds, stores the first
 * start page in the preferences and works out the URL of the next page. The adapter's getView
 * turns each JSON entry into a row through FeedItem and picks a preview image from the feed data
 * or from links in the body. The fields bodyTextComplete and imageLink are rewritten for every row
 * it draws. Item clicks, the context menu and the options menu open detail, profile or compose
 * screens, reload the list, or send a delete request whose response comes back to processData as
 * type 5.
 */
package de.caldero.navigation;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import de.caldero.IntentFactory;
import de.caldero.ProfileNavigation;
import de.caldero.R;
import de.caldero.WebProxy;
import de.caldero.announcements.AnnouncementFacebook;
import de.caldero.announcements.AnnouncementRateApp;
import de.caldero.emoji.Emoji;
import de.caldero.mapi.FeedItem;
import de.caldero.mapi.SocialObject;
import de.caldero.misc.About;
import de.caldero.socialobject.OptinManager;

import helper.FeedBottomView;
import helper.FeedHeaderView;
import helper.JQuery;
import helper.PagerActiveListener;
import helper.html.Text;
import helper.neu.CalderoAdapter;
import helper.neu.CalderoFragment;
import helper.neu.CalderoListFragment;
import helper.neu.CalderoListListener;

import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Laedt und zeigt einen Stream (Startseite oder Profilstream) */
public class Feedlist extends CalderoListFragment implements View.OnClickListener, AdapterView.OnItemClickListener, 
	CalderoListListener, PagerActiveListener {

	
	/**
	 * Both formats are handed to every FeedItem and to each row's bottom line. onCreateContextMenu
	 * builds its own local copies instead.
	 */
	final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm");
	final SimpleDateFormat dateDay = new SimpleDateFormat("dd.MM.yyyy");
	
	/**
	 * Set to true at the end of every processData call. onResume only uses it to decide whether to
	 * log a reload.
	 */
	boolean initialized = false;
	
	private SharedPreferences settings;
	/**
	 * load() sets this to true. onActivityCreated then registers the list for the context menu
	 * again and clears the flag.
	 */
	private boolean registerForContextMenu;
	private Emoji emoji;
	ListView list;
	String baseUrl;
	/**
	 * These two ids are only checked in onOptionsItemSelected, where each starts an announcement.
	 */
	private static final int MENU_DEBUG_ANNOUNCEMENT_FACEBOOK = 100;
	private static final int MENU_DEBUG_ANNOUNCEMENT_RATEAPP = 101;

	/**
	 * The base URL must be passed in this way. onCreate reads it back from the "baseurl" argument
	 * and calls equals on it right away.
	 */
	public static Fragment newInstance(String baseUrl) {
		Fragment feed = new Feedlist();
		Bundle args = new Bundle();
		args.putString("baseurl", baseUrl);
		feed.setArguments(args);
		return feed;
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		emoji = new Emoji(getActivity());
		// "index" marks the start page. It decides the action bar title, the use of the stored
		// feed, the compose submenu and the jump to the next pager page.
		this.baseUrl =  getArguments().getString("baseurl");
		
		JQuery.e("Create feedlist "+ baseUrl);
		
		// Init
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// init is done
		
		JQuery.trackPageView(getActivity(), "main_Startseite");
		
		if (getBaseURL().equals("index"))
			getSupportActivity().getSupportActionBar().setTitle(R.string.header_feedlist);
		
		new Text(getSupportActivity());
		
		// Builds each row from one JSON entry. The ViewHolder is kept in the row view's tag, so
		// the findViewById calls run only when a row view is inflated, not when a row view is
		// reused.
		adapter = new CalderoAdapter() {

			class ViewHolder {
				ImageView icon;
				FeedHeaderView topText;
				TextView centerTextField;
				FeedBottomView bottomText;
				ImageView signIcon;
				ImageView imgOne;
				ImageView imageYoutube;
			}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.feeditemwithpics, null);
				
				ViewHolder holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.topText =  (FeedHeaderView) convertView.findViewById(R.id.toptext);
				holder.centerTextField =  (TextView) convertView.findViewById(R.id.centertext);
				holder.bottomText =  (FeedBottomView) convertView.findViewById(R.id.bottomtext);
				holder.signIcon =  (ImageView) convertView.findViewById(R.id.signFeedImage);
				holder.imgOne = (ImageView)convertView.findViewById(R.id.imgOne);
				holder.imageYoutube = (ImageView)convertView.findViewById(R.id.iconYotube);

				convertView.setTag(holder);
			}
			
			try {
				final ViewHolder holder = (ViewHolder) convertView.getTag();
				
				// FeedItem parses the entry. A JSONException from it, or from any later step, is
				// caught at the end and logged, and the view is returned as it stands at that
				// point.
				FeedItem feeditem = new FeedItem(sdf, dateDay, getItem(position), getSupportActivity());
				JQuery aq = new JQuery(getSupportActivity());
				
				// Top Text Line
				holder.topText.reset();
				holder.topText.setUsername(feeditem.from_name);
				holder.topText.setMeta(feeditem.vcard_sex, feeditem.vcard_age, feeditem.actionLine);
				holder.topText.compile();
				
				// Bottom time line
				
				holder.bottomText.setTime(feeditem.timestamp, sdf, dateDay);
				holder.bottomText.setMeta(feeditem.commentsCount, feeditem.likesCount, feeditem.likedSelf);
				holder.bottomText.compile();
				
				// Set signicons
				if (feeditem.signIcon.equals("")) {
					holder.signIcon.setVisibility(View.GONE);
				} else {
					holder.signIcon.setVisibility(View.VISIBLE);
					Resources resources = getActivity().getResources();
					int resourceId = resources.getIdentifier(
							feeditem.getSignIconName() , "drawable",
							getActivity().getPackageName());
					holder.signIcon.setImageResource(resourceId);

					holder.signIcon.setVisibility(View.GONE); // TODO -> nicht jetzt, aber evtl mal wieder anzeigen
				}
				
				//Title
				String feedHeadline ="";
				// The status message is preferred as the body. When it is empty, the blog title
				// takes its place and the headline is cleared, so the title is not shown twice.
				String body = feeditem.rawData_statusMsg;
				boolean isEntry = false;
				if (feeditem.rawData_blogTitle != null
						&& feeditem.rawData_blogTitle.length() > 0) {
					feedHeadline  = "<b>"+ feeditem.rawData_blogTitle +"</b><br>";
				}

		

				// body
				if (body != null
						&& body.length() > 0) {
					isEntry = true;
				} else if (feedHeadline != null
						&& feedHeadline.length() > 0) {
					body = feedHeadline;
					feedHeadline = "";
					isEntry = true;
				}
				
				if (isEntry) {
					
					
					// The full body text is used only to find a preview image. The shorter body
					// variable is what is shown in the row.
					bodyTextComplete = feeditem.getBody();
					int maxLength = 300;
					
					///////////////////////////////
					// Check youtolink
					if (bodyTextComplete.contains("youtube") || bodyTextComplete.contains("ytimg")) {
						// The id is the text after the first "v=". It is cut one character before
						// the first '>' and at the first '&'. For example, v=abc"> gives abc,
						// because the quote before '>' is dropped, and v=abc&t=1 gives abc.
						if(bodyTextComplete.contains("v=")){
						String videoid = bodyTextComplete.substring(bodyTextComplete.indexOf("v=")+2);
						if (videoid.contains(">"))
							videoid = videoid.substring(0,videoid.indexOf('>')-1);
						if (videoid.contains("&"))
							videoid = videoid.substring(0,videoid.indexOf('&'));
						imageLink = "http://i2.ytimg.com/vi/"+ videoid +"/0.jpg";
						body = body.replaceAll("[\\S]+://[\\S]+",""); // nur wenn youtupe
						}else{
							// A YouTube mention without "v=" gets no preview image.
							imageLink = "";
						}
					}else if (bodyTextComplete.contains("youtu.be/")){
						// The id starts right after "youtu.be/". For example, "youtu.be/xyz" gives
						// "xyz". These posts may show up to 800 characters instead of 300.
						String videoid = bodyTextComplete.substring(bodyTextComplete.indexOf("youtu.be/")+9);
						if (videoid.contains(">"))
							videoid = videoid.substring(0,videoid.indexOf('>')-1);
						imageLink = "http://i2.ytimg.com/vi/"+ videoid +"/0.jpg";
						body = body.replaceAll("[\\S]+://[\\S]+",""); // nur wenn youtupe
						maxLength = 800;
					}else if(bodyTextComplete.contains("<img src")){
						String regex = "\\b(http)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
						imageLink = bodyTextComplete;
						String[] tempList = bodyTextComplete.split(regex);
						for(String  current_part : tempList){
							imageLink = imageLink.replace(current_part, "");	
						}
						if(imageLink.contains("gif")){
							imageLink = "";
						}else if(imageLink.contains("jpg")){
							imageLink = imageLink.substring(0, imageLink.indexOf("jpg")+3);
						}else if(imageLink.contains("png")){
							imageLink = imageLink.substring(0, imageLink.indexOf("png")+3);
						}
					}else{
						// imageLink is a field shared by all rows, so it is reset here. Otherwise
						// this row would reuse the image of the row drawn before it.
						imageLink = "";
					}
					
					// "<br>" is turned into a newline before the HTML is stripped, so line breaks
					// survive. Longer text is cut to maxLength characters plus "...", for example 350
					// characters become 300 + "...".
					body = Text.removeHtml(body.replace("<br>", "\n"));
					if (body.length() > maxLength
							&& body.length() > maxLength) {
						body = body.substring(0, maxLength) + "...";
					}
					// Every occurrence of the letters "null" is removed from the text. The bold
					// headline, if there is one, is then put in front, and the HTML is turned into
					// a Spanned with emoji applied.
					String bodyText = body.replace("null", "");
					bodyText = feedHeadline + bodyText.replace("<br>", "");
					
					Spanned emoString = emoji.encode(Html.fromHtml(bodyText));
					
					holder.centerTextField.setText(emoString);	
				} else {
					// The same reset as above, for entries that have no text.
					imageLink = "";
					holder.centerTextField.setText(Html
							.fromHtml(""));
				}

				
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (body != null)) {
					if(body.contains("http:/") || body.contains("@") || body.contains("https:/"))  {
						Linkify.addLinks(holder.centerTextField, Linkify.WEB_URLS);
						Linkify.addLinks(holder.centerTextField, Pattern.compile("(?<=@)[A-Za-z0-9]*"), "caldero://");
						holder.centerTextField.setMovementMethod(null);
						holder.centerTextField.setFocusable(false);
					}else{
						holder.centerTextField.setMovementMethod(null);
						holder.centerTextField.setFocusable(false);
					}
				}
					
				
				
				
				// userpic and thumbnail					
				aq.id(holder.icon).imgSquare(feeditem.userpic);

				// A thumbnail from the feed data wins over an image found in the body. The video
				// icon is only shown for YouTube thumbnails from the feed data. Images load at 160dp
				// width.
				if (feeditem.rawData_thumbnailUrl != null) {
					if(feeditem.rawData_thumbnailUrl.contains("youtube") || feeditem.rawData_thumbnailUrl.contains("ytimg")){
						aq.id(holder.imageYoutube).visible();
					}else{
						aq.id(holder.imageYoutube).gone();
					}
					// The AQuery call uses the memory and file caches, a target width of 160dp, no
					// fallback image and no preset, and fades the image in when it is loaded from
					// the network.
					aq.id(holder.imgOne).visible().image(feeditem.rawData_thumbnailUrl, true, true, AQUtility.dip2pixel(getSupportActivity(), 160), 0, null, AQuery.FADE_IN_NETWORK);	
				} else if(imageLink != null && !imageLink.equals("")){
					aq.id(holder.imageYoutube).gone();
					aq.id(holder.imgOne).visible().image(imageLink, true, true, AQUtility.dip2pixel(getSupportActivity(), 160), 0, null, AQuery.FADE_IN_NETWORK);
				}else{
					aq.id(holder.imageYoutube).gone();
					aq.id(holder.imgOne).gone();
				}
				} catch (JSONException e) {
				JQuery.e("CALDERO!", "", e);
			} 

			return convertView;
		}
		};

		
		// The instance is retained, so the adapter and its entries outlive a configuration change.
		// load() then shows them again without a network request.
		setHasOptionsMenu(true);
		setRetainInstance(true);
		
	}
	/**
	 * Both fields are written during each getView call and hold the values for the row drawn last.
	 */
	private String bodyTextComplete;
	private String imageLink;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Binds aq to the inflated view so that later id lookups such as R.id.list find this list.
		// The long-click listener returns false, so a long press still opens the context menu.
		View main = inflater.inflate(R.layout.mainlist, container,false);
		aq = new JQuery(getSupportActivity(), main);
		list = (ListView) main.findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setVisibility(View.VISIBLE);
		list.setFastScrollEnabled(true);
		list.setOnCreateContextMenuListener(this);
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				return false;
			}
		});
		registerForContextMenu(list);
		return main;
	}
	
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        setLoadingText(1);
        // The first page is fetched from baseUrl/get/0. Later pages use the form set in
        // processData.
        setRefreshUrl(getBaseURL()+"/get/0");
        aq.id(R.id.list).itemClicked(this).scrolled(bottomListener);
        
        // Nur auf der Startseite ist eine Feedliste gespeichert und wird sofort geladen:
        if (getBaseURL().equals("index")
        		&& settings.contains("feedlist") && settings.contains("feedlisttime")) {
        	if (System.currentTimeMillis() - settings.getLong("feedlisttime", 0) < 600000) { // nur bis zu 10 Minuten alt
        		try {
					JSONObject json = new JSONObject(settings.getString("feedlist", ""));
					processData(0, json);
				} catch (JSONException e) {
					JQuery.e(e);
					load();
				}
        	} else {
        		load(); 
        	}
        }
        
        // This call always runs. If stored data has already filled the adapter, it only attaches
        // the adapter again. Otherwise it starts a request.
        load();

        if (registerForContextMenu) {
			registerForContextMenu(list);
			registerForContextMenu=false;
		}
		
	}

	private String getBaseURL() {
		return baseUrl;
	}



	
	
	@Override
	public void onResume() {
		super.onResume();
		if (initialized) {
			JQuery.e("Reload feedlist "+getBaseURL());
		}
	}
	
	
		
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// For base URLs without "/news", the menu is cleared and the activity's own menu is built
		// first. The refresh item is added after that in every case.
		String baseUrl = getBaseURL();
		if (baseUrl != null) {
			if(!baseUrl.contains("/news")){
				menu.clear();
				getSupportActivity().onCreateOptionsMenu(menu);
			}
			// MENU_ITEM_REFRESH_FEED and the negative submenu ids are handled in
			// onOptionsItemSelected. Ids -2 and -3 fall through to the superclass.
			menu.add(Menu.NONE, JQuery.MENU_ITEM_REFRESH_FEED, 0, R.string.menu_reload).setIcon(R.drawable.header_reload)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// Hands the refresh item to aq once the view exists.
			if (aq != null )
				aq.setMenuItem(menu.findItem(JQuery.MENU_ITEM_REFRESH_FEED));
			
			if (baseUrl.equals("index")) {
				// Nur auf der Startseite
				SubMenu sub = menu.addSubMenu(0,10,10,R.string.photopreview_upload);
				sub.getItem().setIcon(R.drawable.ic_menu_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				sub.add(0,-4,0,R.string.menu_newstatus);
				SubMenu photo = sub.addSubMenu(R.string.menu_uploadphoto);
				photo.add(0,-2,0,getString(R.string.about_newphoto));
				photo.add(0,-3,0,getString(R.string.about_fromcard));
				sub.add(0,-5,0,R.string.menu_newmessage);
				sub.add(0,-6,0,R.string.menu_newblogentry);
	
			}
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		// A fragment that is not visible removes itself from its fragment manager and passes the
		// item to the superclass.
		if (!isVisible()) {
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
			ret = super.onOptionsItemSelected(item);
		} else {
			switch (item.getItemId()) {
			case MENU_DEBUG_ANNOUNCEMENT_FACEBOOK :
				new AnnouncementFacebook(getActivity()).execute();
				break;
			
			case MENU_DEBUG_ANNOUNCEMENT_RATEAPP:
				new AnnouncementRateApp(getActivity()).execute();
				break;
				
				
			case JQuery.MENU_ITEM_REFRESH_FEED:
				isLoading = false;
				reload();
				break;
			case -4:
				// Boolean.TRUE.equals treats null as not set. The compose screen opens directly
				// unless the opt-in manager reports true and the last response did not report
				// "hasOptIn". Only in that case does the opt-in page open.
				if(!Boolean.TRUE.equals(OptinManager.getStatusMessagePost()) || hasOptInInfo){
				startActivity(new Intent(getSupportActivity(), About.class).putExtra("modus", "status"));
				}else{
					openOptInView();
				}
				break;
			case -5:
				if(!Boolean.TRUE.equals(OptinManager.getWriteNewMessage()) || hasOptInInfo){
					startActivity(new Intent(getSupportActivity(), About.class).putExtra("modus", "message"));
					}else{
						openOptInView();
					}
				break;
			case -6:
				startActivity(new Intent(getSupportActivity(), About.class).putExtra("modus", "blog"));
				break;
			
			default:
				ret = super.onOptionsItemSelected(item);
			}
		}
		
		return ret;
	}


	/**
	 * Does nothing for the start page. Other streams load only when aq and the adapter exist and
	 * the adapter is empty.
	 */
	public void loadFeed() {
		if (aq != null && !getBaseURL().equals("index") && adapter != null && adapter.isEmpty())  // Bei Startseite immer aktualisieren
		{
			load(); // nur, wenn leer
		}
	}
	


	@Override
	public void processData(int typ, JSONObject json) throws JSONException {
		if (typ == 0 || typ == 2 || typ == 1) {
			// Touch input stays off while the adapter is cleared and filled. It is turned on again
			// at the end of this branch.
			aq.touchEnabled(false);
			if(json.has("hasOptIn")){
				hasOptInInfo = json.getBoolean("hasOptIn");
			}
			if (typ == 0 || typ == 1) {
				adapter.clear();
				aq.id(R.id.list).addFooter();
				aq.id(R.id.list).adapter(adapter, false,false);
			}
			
			if (json.has("socialstream")) {
				JSONArray items = json.getJSONArray("socialstream");
				for(int i=0; i < items.length(); i++) {
					// Entries the adapter already holds under the FEED counter are skipped, so
					// pages that overlap add no duplicates.
					if (!adapter.has(items.getJSONObject(i), CalderoAdapter.CounterType.FEED)) {
						adapter.add(items.getJSONObject(i));
					}					
				}
			} else if (json.has("items")) {
				JSONArray items = json.getJSONArray("items");
				for(int i=0; i < items.length(); i++) {
					if (!adapter.has(items.getJSONObject(i), CalderoAdapter.CounterType.FEED)) {
						adapter.add(items.getJSONObject(i));
					}					
				}	
			}
			
			// When the first start page has only one entry, the feed pager moves to page 1 after
			// one second. The activity is checked again because the fragment may have been
			// detached during the delay.
			if (typ == 0 && adapter.getCount() == 1 && getBaseURL().equals("index")) {
				// bei nur einem Eintrag zur naechsten Seite wechseln
				new Handler().postDelayed(new Runnable() {
				    public void run() {
				    	FragmentActivity activity = getActivity();
		            	if (activity != null) {
		            		FeedPager pager = (FeedPager) activity.getSupportFragmentManager().findFragmentByTag("feed");
					       if (pager != null)
					    	   pager.setPage(1);
		            	}
				    }
				}, 1000);
			}

			// For the start page the response must contain "page", because saveFeedlist reads it
			// with getInt.
			saveFeedlist(json);
			
            // The next page URL is the base URL, a slash and the next page number. For example,
            // page 0 with maxPage 3 on "index" gives index/1. When "page" is missing or already at
            // maxPage, reachedEnd() is called.
            if (json.has("page") && json.getInt("page") < json.getInt("maxPage")) {
            	urlNext = getBaseURL() +"/"+(json.getInt("page")+1);
				
			} else {
				reachedEnd();
			}
            
            aq.touchEnabled(true);
            setLoadingText(0);
		} else if (typ == 5) {
			// Removes the entry whose id the response carries under "payload".
			adapter.delete(json.getString("payload"),CalderoAdapter.CounterType.FEED);
			setLoadingText(0);
		}
		adapter.notifyDataSetChanged();
		isLoading = false;
		
		initialized = true;
	}
	
	protected boolean hasOptInInfo;



	/**
	 * Only page 0 of the start page is stored, as the whole JSON string plus the time it was
	 * stored. onActivityCreated reads both values back.
	 */
	private void saveFeedlist(JSONObject json) throws JSONException {
		if (getBaseURL().equals("index") && json.getInt("page") == 0 && settings != null) {
    		settings.edit().putString("feedlist", json.toString()).commit();
    		settings.edit().putLong("feedlisttime", System.currentTimeMillis()).commit();
    	}
		
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Header rows give negative positions and are ignored. Blog entries and photos are opened
		// directly. Any other type is started for result 1337 and gets a new task when it is shown
		// inside ProfileNavigation and the author is not the profile's user. Entries without a
		// social object id do nothing. Any exception shows a toast.
		position = position - list.getHeaderViewsCount();
		if (position > -1) {
		try {
				FeedItem f = new FeedItem(sdf, dateDay, adapter.getItem(position), getSupportActivity());
				SocialObject so = new SocialObject(f.socialObject_type, f.socialObject_id);
				Intent intent = IntentFactory.getSocialObject(getSupportActivity(), so, position);
				if(f.socialObject_id != null){
					if(f.socialObject_type.equals("Profile_Blog_Entry")){
						startActivity(intent);
					}else if(f.socialObject_type.equals("Profile_Photos_Photo")){
						startActivity(intent);	
					}else{
						if (getActivity() instanceof ProfileNavigation && !f.from_name.equalsIgnoreCase(getActivity().getIntent().getStringExtra("username"))) {
		                	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                }
						startActivityForResult(intent, 1337);
					}
				}
			} catch (Exception e) {
				Log.w("CALDERO!", "", e);
				Toast.makeText(getSupportActivity(), getString(R.string.unknownerror), Toast.LENGTH_LONG).show();
			} 
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (getSupportActivity() != null) {
			settings = PreferenceManager.getDefaultSharedPreferences(getSupportActivity());
			
			// A result with a "deleted" extra removes the entry locally, without a reload. Request
			// code 1383 reloads the whole list.
			if (requestCode == 1337) {
				if (resultCode == Activity.RESULT_OK
						&& data != null && data.hasExtra("deleted")) {
					try {
						adapter.delete(data.getStringExtra("socialObject_id"), CalderoAdapter.CounterType.FEED);
					} catch (JSONException e) {
						JQuery.e(e);
					}
				}
			} else if (requestCode == 1383) {
				reload();
			} 
		}

	}



	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Every item uses group 1 and id 0, so onContextItemSelected tells them apart by title. The
	 * actor item is added only when the actor differs from the stored login.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(null);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm");
		SimpleDateFormat dateDay = new SimpleDateFormat("dd.MM.yyyy");
		try {
			FeedItem feed = new FeedItem(sdf, dateDay, adapter.getItem(info.position - list.getHeaderViewsCount()), getSupportActivity());
			if (feed.isDeletable)
				menu.add(1, 0, 0, getString(R.string.menu_deleteentry));
			
			menu.add(1, 0, 0, getString(R.string.notifications_openprofile)+": "+feed.from_name);
			
			if (feed.actor != null && !feed.actor.equalsIgnoreCase( settings.getString("login", ""))) {
				menu.add(1, 0, 0, getString(R.string.notifications_openprofile)+": "+feed.actor);
			}
			
		} catch (JSONException e) {
			JQuery.e(e);
		}
		
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Each Feedlist of the activity is asked in turn; it takes only the items of its own list.
		if (item.getGroupId() == 1 && info.targetView.getParent() == list) {
			try {
				JSONObject listItem = adapter.getItem(info.position - list.getHeaderViewsCount());
				FeedItem feed = new FeedItem(sdf, dateDay, listItem, getSupportActivity());
				// A profile title has the form label: name. The name is the text starting two
				// characters after the first colon, so "label: anna" gives anna.
				String title = item.getTitle().toString();
				if (title.equals(getString(R.string.menu_deleteentry))) {
					aq.http_get("socialobject/"+ feed.socialObject_type +"/"+ feed.socialObject_id +"/delete", new CalderoFragment.JsonCallback(5, false, feed.socialObject_id));
					ret = true;
				} else if (title.startsWith(getString(R.string.notifications_openprofile))) {
					startActivity(new Intent(getSupportActivity(), ProfileNavigation.class).putExtra("username", title.substring(title.indexOf(":")+2)));
					ret = true;
				}
				
			} catch (IndexOutOfBoundsException e) {
				// header
			} catch (JSONException e) {
				JQuery.e(e);
			}
		}
		
		return ret;
	}
	
	/**
	 * A non-empty adapter is shown again without a network request. An empty one starts a request
	 * for urlCurrent, which is handled as type 0.
	 */
	@Override
	public void load() {
		// loading for feedlist
		registerForContextMenu=true;
		if (list != null)
			registerForContextMenu(list);
		if (adapter != null && adapter.getCount() != 0) {
			// darstellen
			aq.id(R.id.list).adapter(adapter, true, false);
			setLoadingText(0);
		} else {
			isLoading = true;
			aq.http_get(urlCurrent, new CalderoFragment.JsonCallback(0));
		}
	}

	
	/**
	 * Opens the opt-in page from the string resource in a web view, with an empty headline.
	 */
	public void openOptInView() {
		String url = getResources().getString(R.string.optinurl);
		String headline = "";
		WebProxy w = new WebProxy(getActivity());
		
		w.openTouchUrlInWebView(url,headline);
	}

}
