/*
 * Extends the AQuery base with the app's API client, view helpers, logging and analytics. Requests
 * go through http, which builds the URL in prepareUrl from auth and session values in default
 * shared preferences, shows the loader and sets isLoading. CalderoAjaxCallback then clears that
 * state and classifies the reply with checkResult. It either logs in again and repeats the request
 * as a GET, or hands the JSON to onSuccess. storeSession writes the login reply into the same
 * preferences that prepareUrl reads, so later requests carry the new session only after it has
 * run.
 */
package helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AbstractAQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.Common;
import com.androidquery.util.Constants;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.caldero.App;
import de.caldero.R;
import de.caldero.Splash;
import de.caldero.mapi.User;

import helper.neu.CalderoActivity;
import helper.neu.CalderoListListener;
import helper.neu.CalderoListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods return this, or the query returned by the base ajax call, so calls can be chained.
 * The view helpers act on whichever view the last id() call selected.
 */
public class JQuery extends
		AbstractAQuery<JQuery> {
	 /**
	 * Prefix for broadcast actions.
	 */
    public static final String BROADCAST_ACTION = "com.jaumo.broadcast.";
    
	
	/**
	 * Set only by the two Activity constructors. It is null when the query is built from a View or
	 * a Context, and getActivity then returns null.
	 */
	private Activity activity;
	public static final String BROADCAST_ACTION_MESSAGE = "com.jaumo.broadcast.MESSAGE::NEW";
	public static final String BROADCAST_ACTION_MAIL = "com.jaumo.broadcast.MAIL::NEW";
	public static final String BROADCAST_ACTION_GUESTBOOK = "com.jaumo.broadcast.PROFILE::GB::ENTRY";
	/**
	 * prepareUrl puts API_URL in front of any URL that starts with neither this value nor
	 * API_TOUCH_URL.
	 */
	public static String API_URL = "";
	public static String API_TOUCH_URL = "";

	/**
	 * Request kinds dispatched by http. The values only need to be distinct, and http returns null
	 * for any other value.
	 */
	private static final int HTTP_POST = 1;
	private static final int HTTP_POST_MULTIPART = 3;
	private static final int HTTP_PUT = 4;
	private static final int HTTP_DELETE = 2;
	private static final int HTTP_GET = 0;
	private static final int HTTP_LOGIN = 5;
	
	private static final int HTTP_GET_CONFIG = 1754;
	
	/**
	 * Results of checkResult(Activity, ...). CalderoAjaxCallback compares the result against these
	 * to choose between logging in again and calling onSuccess.
	 */
	public static int HTTP_NOTLOGGEDIN = 1321;
	public static int HTTP_OKAY = 1322;
	public static int HTTP_NOTOKAY = 1323;

	public static final int RESULT_DELETE = 1337;
	
	public static final int MENU_ITEM_REFRESH = 1693;
	public static final int MENU_ITEM_REFRESH_FEED = 1694;
	public static final int MENU_ITEM_REFRESH_MESSAGE = 1695;
	public static final int MENU_ITEM_REFRESH_NOTIFICATIONS = 1696;
	public static final int MENU_ITEM_REFRESH_SEARCH = 1697;
	public static final int MENU_ITEM_REFRESH_MAILS = 1698;
	public static final int MENU_ITEM_REFRESH_PHOTOS = 1699;
	public static final int MENU_ITEM_REFRESH_BLOG = 1700;
	public static final int MENU_ITEM_REFRESH_GUESTBOOK = 1701;
	public static final int MENU_ITEM_REFRESH_FEEDSO = 1702;
	public static final String TAG = "CALDERO!";
	
	// debug
	public static boolean debugRequests = false;
	
	/**
	 * Set by http, http_delete and http_get_string. Only setLoadingEnd clears it, and
	 * CalderoAjaxCallback calls setLoadingEnd when a reply arrives.
	 */
	private boolean isLoading = false;

	/**
	 * Footer row inflated by addFooter. It is null before that and again after removeFooter, and
	 * while it is null setFooterVisible and setFooterInvisible do nothing.
	 */
	private View footer;
        
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * When this is null, updateMenuWithLoader uses the activity's indeterminate progress bar in
	 * place of the item's action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Written by setProgressVisibility and read later by the runnable that updateMenuWithLoader
	 * posts, so that runnable sees the latest value.
	 */
	private boolean showReload = false;

	/**
	 * Key under which the loaded file data is added to the multipart params once the DownloadTask
	 * succeeds.
	 */
	private String fileUploadFieldName = "image";

	public static final String API_ID = "AndroidApp";	
	
	/**
	 * Parameter types (AbsListView, int) used by scrolledBottom when it looks up the handler's
	 * callback method by name.
	 */
	private static Class<?>[] ON_SCROLLED_STATE_SIG = {AbsListView.class, int.class};
	
	/**
	 * Shared by all instances and static methods. It is null until initTracker runs, and until
	 * then the track methods send nothing.
	 */
	private static Tracker tracker;	
	
	public JQuery(Activity act) {
		super(act);
		activity = act;
	}

	public JQuery(Activity act, View v) {
		super(act, v);
		activity = act;
	}

	/**
	 * No activity is stored, so getActivity returns null for queries built this way.
	 */
	public JQuery(View v) {
		super(v);
	}

	public JQuery(android.content.Context ctxt) {
		super(ctxt);
	}
	
	public static boolean getDebugRequests() {
		return debugRequests;
	}

	public static void setDebugRequests(boolean doDebugRequests) {
		JQuery.debugRequests = doDebugRequests;
	}

	public void setFileUploadFieldName(String name) {
		this.fileUploadFieldName = name;
	}

	/**
	 * A URL that starts with neither API_URL nor API_TOUCH_URL loses every occurrence of API_URL
	 * and every backslash, then gets API_URL in front. Example: "news\/list" becomes API_URL +
	 * "news/list".
	 */
	public String prepareUrl(String url) {
		if(!url.startsWith(API_URL) && !url.startsWith(API_TOUCH_URL)) {
			url = API_URL+url.replace(API_URL, "").replace("\\", "");
		}
		
		// Reads the same default preferences that storeSession writes, so the auth hash and
		// session id come from the last stored login.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		// The "&__app" check stops the env, auth and app params from being added twice. The
		// re-login retry in CalderoAjaxCallback strips them and the session id from the prepared
		// URL first, so the new session's are added. Example: "inbox" becomes API_URL +
		// "inbox?__env=json&__auth=<hash>&__app=AndroidApp", and "inbox?x=1" gets "&__env=..."
		// instead.
		if(!url.contains("&__app")) {
			if(url.contains("?"))
				url += "&__env=json&__auth="+Utils.md5(prefs.getString("md5", "empty"))+"&__app="+API_ID;
			else
				url += "?__env=json&__auth="+Utils.md5(prefs.getString("md5", "empty"))+"&__app="+API_ID;
		}
		// Without a stored login context, any leftover session id is deleted, so no session
		// parameter is appended below. commit writes the change before the read that follows.
		if(!prefs.contains("context")) {
        	prefs.edit().remove("sessionId").commit();
        }
        
        if(!prefs.getString("sessionId", "").equals("") )
		{
        	url += "&a2K3j8G1="+prefs.getString("sessionId", "");
		}
		return url;
	}

	/**
	 * Central dispatcher for the API requests. It shows the progress indicator and sets isLoading
	 * before sending. The callback must call setLoadingEnd, as CalderoAjaxCallback does. Returns
	 * null for an unknown http_type.
	 */
	private JQuery http(int http_type, String url, List<NameValuePair> postData,  String file, long expire, AjaxCallback<JSONObject> callback )
	{
		// The loader and isLoading are set before any branch runs. Every request sent from here
		// therefore depends on its callback calling setLoadingEnd.
		setProgressVisibility(true);
		isLoading = true;
		JQuery aq = null;	
		// The URL is prepared once here. The login branch replaces it with its own prepared path.
		url = prepareUrl(url);
		if(http_type == HTTP_GET)
		{
			if(getDebugRequests())
				d(TAG, "URL: " + url);
			// With a positive expire, the base ajax may serve a cached reply up to that age. Every
			// public wrapper passes 0.
			if(expire > 0) {
				aq = super.ajax(url, JSONObject.class, expire, callback);
			} else {
				aq = super.ajax(url, JSONObject.class, callback);
			}
		}
		else if(http_type == HTTP_LOGIN)
		{
			Map<String, Object> params = new HashMap<String, Object>();
			HttpEntity entity;
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
			
			// A stored access token selects the token connect path, and the request then has no
			// form body. Otherwise the stored login and decrypted password are posted, unless the
			// caller passed its own form.
			if(!settings.getString("access_token", "").equals("")) {
				url = prepareUrl(String.format("facebook/connect/?access_token=%s&__affiliate=231&__affiliate_ref=facebook", settings.getString("access_token", "")));
			} else {
				url = prepareUrl("login");
				if(postData == null) {
					postData = new ArrayList<NameValuePair>();
					postData.add(new BasicNameValuePair("caldero_username", settings.getString("login", "")));
		            postData.add(new BasicNameValuePair("caldero_password", Utils.decrypt(settings.getString("password", ""))));
		            postData.add(new BasicNameValuePair("save_login", "on"));
				}
				try {
					entity = new UrlEncodedFormEntity(postData, "UTF-8");
					// Under the "%entity" key, the base ajax sends this entity as the request body
					// instead of treating params as form fields.
					params.put("%entity", entity);
				} catch (UnsupportedEncodingException e) {
					// If the encoding fails, no entity is added and the request still goes out
					// without a body.
					e(TAG, "", e);
				}
			}
			aq = super.ajax(url, params, JSONObject.class, callback);
		}
		else if(http_type == HTTP_POST)
		{
			Map<String, Object> params = new HashMap<String, Object>();
			HttpEntity entity;
			try {
				// postData must be non-null in this branch, because both the entity and the debug
				// loop below read it.
				entity = new UrlEncodedFormEntity(postData, "UTF-8");
				params.put("%entity", entity);
			} catch (UnsupportedEncodingException e) {
				e(TAG, "", e);
			}
			if(getDebugRequests()) {
				StringBuilder sb = new StringBuilder();
				for(NameValuePair p : postData) {
					sb.append("&").append(p.getName()).append("=").append(p.getValue()).append(" || ");
				}
				d(TAG, "URL: "+url+" POST: "+sb.toString());
			}
			aq = super.ajax(url, params, JSONObject.class, callback);
		}
		else if(http_type == HTTP_POST_MULTIPART) {
			Map<String, Object> params = new HashMap<String, Object>();
			HttpEntity entity;
            try {
            	if(postData != null) {
            		entity = new UrlEncodedFormEntity(postData, "UTF-8");
                    params.put("%entity", entity);
            	}
            } catch (UnsupportedEncodingException e) {
                e(e);
            }
            if(getDebugRequests()) {
            	if(postData != null) {
            		StringBuilder sb = new StringBuilder();
	                for(NameValuePair p : postData) {
	                	sb.append("&").append(p.getName()).append("=").append(p.getValue());
	                }
	                d(TAG, "URL: "+url+" POST: "+sb.toString());
            	} else {
            		d(TAG, "URL: "+url);
            	}
            }
            // With a file path, the file is loaded first by a DownloadTask and the request is sent
            // from onPostExecute. When the task reports 0, the data is added and the request is
            // sent. Any other result toasts the task's errorMessage and sends nothing.
            if(file != null && file.length() > 0) {
            	d("Download Path " +file);
            	final String requestUrl = url;
            	final AjaxCallback<JSONObject> requestCallback = callback;
            	DownloadTask task = new DownloadTask() {
            		@Override
            		protected void onPostExecute(Long result) {
            			super.onPostExecute(result);
            			if(result == 0) {
            				// The request reuses the prepared URL and the caller's callback, which
            				// were captured in final locals for the anonymous task.
            				params.put(fileUploadFieldName, data);
            				ajax(requestUrl, params, JSONObject.class, requestCallback);
            			} else {
            				Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            			}
            		}
            	};
            	task.execute(file);
            	// Returns at once while the real request still waits on the task.
            	aq = this;
            } else {
            	aq = super.ajax(url, params, JSONObject.class, callback);
            }
		} 
		else if(http_type == HTTP_PUT)
		{
			Map<String, Object> params = new HashMap<String, Object>();
			HttpEntity entity;
			try {
				entity = new UrlEncodedFormEntity(postData, "UTF-8");
				params.put("%entity", entity);
			} catch (UnsupportedEncodingException e) {
				e("CALDERO!", "", e);
			}
			if(getDebugRequests()) {
				StringBuilder sb = new StringBuilder();
				for(NameValuePair p : postData) {
					sb.append("&").append(p.getName()).append("=").append(p.getValue());
				}
				d("CALDERO!", "URL: "+url+" PUT: "+sb.toString());
			}
			// PUT and DELETE are signalled by appending "?PUT" or "?DELETE" to the prepared URL,
			// not by the HTTP method.
			aq = super.ajax(url+"?PUT", params, JSONObject.class, callback);
		}
		else if(http_type == HTTP_DELETE)
		{
			aq = super.ajax(url+"?DELETE", JSONObject.class, callback);
		}
		
		return aq;
	}
	

	public JQuery http_get(String url, AjaxCallback<JSONObject> callback )
	{
		return http(HTTP_GET, url, null, null, 0, callback);
	}

	public JQuery http_post(String url, List<NameValuePair> postData, AjaxCallback<JSONObject> callback )
	{
		return http(HTTP_POST, url, postData, null, 0, callback);
	}
	
	public JQuery http_post_multipart(String url, List<NameValuePair> postData, String file, AjaxCallback<JSONObject> callback )
	{
		return http(HTTP_POST_MULTIPART, url, postData, file, 0, callback);
	}
	
	/**
	 * http either builds the login form from the stored credentials or uses the access token path.
	 * The empty URL is replaced there.
	 */
	public JQuery http_login(AjaxCallback<JSONObject> callback )
	{
		return http(HTTP_LOGIN, "", null, null, 0, callback);
	}
	
	public JQuery http_login_post(List<NameValuePair> postData, AjaxCallback<JSONObject> callback )
	{
		return http(HTTP_LOGIN, "", postData, null, 0, callback);
	}
	
	/**
	 * Bypasses http, so this call touches neither the loader nor isLoading.
	 */
	public JQuery http_logout(String url, AjaxCallback<String> callback )
	{
		return super.ajax(prepareUrl(url), String.class, callback);
	}

	public JQuery http_put(String url, List<NameValuePair> postData, AjaxCallback<JSONObject> callback )
	{
		return http(HTTP_POST_MULTIPART, url, postData, null, 0, callback);
	}
	
	public JQuery http_delete(String url, AjaxCallback<String> callback )
	{
		return http_delete(url, callback, false);
	}
	
	public JQuery http_delete(String url, AjaxCallback<String> callback, boolean invisible )
	{
		// invisible only stops the progress bar from showing; isLoading is still set. Its String
		// callback is not a CalderoAjaxCallback, so the caller must call setLoadingEnd.
		if(!invisible && getContext() instanceof Activity)
			((Activity) getContext()).setSupportProgressBarIndeterminateVisibility(true);
		isLoading = true;
		return super.ajax(prepareUrl(url), String.class, callback);
	}
	
	public JQuery http_get_string(String url, Object param, AjaxCallback<String> callback )
	{
		// Sets isLoading without showing the loader. The param argument is not passed on.
		isLoading = true;
		return super.ajax(prepareUrl(url), String.class, callback);
	}

	// Helper and shortcut functions

	public static void i(String tag, String msg) {
		// Every logging helper below logs only while debugRequests is true. i, e, ef and wf always
		// write under TAG whatever tag is passed, while d uses the tag it is given.
		if(getDebugRequests())
			Log.i(TAG, msg);
	}
	
	public static void i(String string) {
		if(getDebugRequests())
			Log.i(TAG, string);
	}
	
	public static void e(String tag, String msg) {
		if(getDebugRequests())
			Log.e(TAG, msg);
	}
	
	public static void e(String tag, String msg, Exception e) {
		if(getDebugRequests())
			Log.e(TAG, msg, e);
	}
	
	public static void e(Exception e) {
		e("", "", e);
	}
	
	public static void e(String msg) {
		e("", msg);
	}
	
	public static void ef(String msg) {
		if(getDebugRequests())
			Log.e(TAG, msg);
	}
	
	public static void wf(String msg) {
		if(getDebugRequests())
			Log.w(TAG, msg);
	}
	
	public static void d(String tag, String msg) {
		if(getDebugRequests())
			Log.d(tag, msg);
	}
	
	public static void d(String tag, String msg, Exception e) {
		if(getDebugRequests())
			Log.d(tag, msg, e);
	}

	public static void d(String string) {
		d(TAG, string);
	}

	@Override
	public JQuery adapter(Adapter adapter) {
		return adapter(adapter, false, false);
	}

	public JQuery adapter(Adapter adapter, boolean loader, boolean pull) {
		// The view types are tried in order and only the first match is bound. GridView and
		// ListView need the adapter to be a ListAdapter for the cast. A view of any other type is
		// left unchanged.
		if(view instanceof AdapterView) {
			@SuppressWarnings("rawtypes")
			AdapterView av = (AdapterView) view;
			id(av);
			av.setAdapter(adapter);
		} else if(view instanceof GridView) {
			GridView av = (GridView) view;
			id(av);
			av.setAdapter((ListAdapter) adapter);
		}
	    else if(view instanceof ListView) {
			ListView listView = (ListView) view;
			listView.setAdapter((ListAdapter) adapter);
		} else if(view instanceof IcsAdapterView) {
			IcsAdapterView av = (IcsAdapterView) view;
			id(av);
			av.setAdapter(adapter);
		}
		return this;
	}

	@Override
	public JQuery dataChanged() {
		// Only a holoeverywhere AdapterView whose adapter is a BaseAdapter is notified. Other
		// views and adapters are ignored.
		if(view instanceof AdapterView) {
			@SuppressWarnings("rawtypes")
			AdapterView av = (AdapterView) view;
			Adapter a = av.getAdapter();
			if(a instanceof BaseAdapter) {
				BaseAdapter ba = (BaseAdapter) a;
				ba.notifyDataSetChanged();
			}
		}
		return this;
	}
	
	@Override
	public JQuery itemClicked(android.widget.AdapterView.OnItemClickListener listener) {
		// Both checks can match. A GridView is also an android.widget.AdapterView, so it gets the
		// same listener set twice.
		if(view instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> alv = (android.widget.AdapterView<?>) view;
			alv.setOnItemClickListener(listener);
		}
		if(view instanceof GridView) {
			GridView alv = (GridView) view;
			alv.setOnItemClickListener(listener);
		} else if(view instanceof ListView) {
			ListView list = (ListView) view;
			list.setOnItemClickListener(listener);
		}
		return this;
	}
	
	public JQuery itemLongClicked(android.widget.AdapterView.OnItemLongClickListener listener) {
		if(view instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> alv = (android.widget.AdapterView<?>) view;
			alv.setOnItemLongClickListener(listener);
		} else if(view instanceof ListView) {
			ListView list = (ListView) view;
			list.setOnItemLongClickListener(listener);
		}
		return this;
	}

	@Override
	public JQuery scrolled(AbsListView.OnScrollListener listener) {
		// Views that are not an AbsListView are skipped, because setScrollListener casts the view
		// to AbsListView.
		if (view instanceof AbsListView) {
			setScrollListener().forward(listener);
		}
		return this;
	}
	
	@Override
	@Deprecated
	public JQuery scrolledBottom(Object handler, java.lang.String callback) {
		if (view instanceof AbsListView) {
			setScrollListener().forward(handler, callback, true, ON_SCROLLED_STATE_SIG);
		}
		return this;
	}

	/**
	 * Keeps one Common per list in the view's tag. Repeated scrolled or scrolledBottom calls reuse
	 * the installed listener instead of installing another.
	 */
	private Common setScrollListener() {
		AbsListView lv = (AbsListView) view;
		Common ucom = (Common) lv.getTag(Constants.TAG_SCROLL_LISTENER);
		if (ucom == null) {
			ucom = new Common();
			lv.setOnScrollListener(ucom);
			lv.setTag(Constants.TAG_SCROLL_LISTENER, ucom);
		}
		return ucom;
	}
	
	public boolean isLoading() {
		return isLoading;
	}
	
	/**
	 * Undoes what http set at the start of a request: clears the flag and hides the loader.
	 */
	public void setLoadingEnd() {
		isLoading = false;
		setProgressVisibility(false);
	}

	public void setFooterVisible() {
		if(footer != null) {
			id(footer).visible();
		}
	}

	public void setFooterInvisible() {
		if(footer != null) {
			id(footer).invisible();
		}
	}

	public View getFooter() {
		return this.footer;
	}

	/**
	 * Inflates a footer only when the list has none, so repeated calls keep the first one. The
	 * footer is added as not selectable, and a failure to add it leaves footer set anyway.
	 */
	public void addFooter() {
		if(view instanceof ListView) {
			ListView list = (ListView) view;
			if(list.getFooterViewsCount() == 0) {
				LayoutInflater inflater;
				inflater = LayoutInflater.from(getContext());
				footer = inflater.inflate(R.layout.footerloadernew , list, false);
				try {
					list.addFooterView(footer, null, false);
				} catch(Exception e) {
					// a failure to add the footer is ignored
				}
				// These id() calls move this query's current view, so later view helpers act on
				// footerText until id() is called again. Both children start hidden.
				id(R.id.progressFooter).gone();
				id(R.id.footerText).gone();
			}
		}
	}

	public void removeFooter() {
		// Looks up R.id.list from this query's root, which also moves the current view to the
		// list. Clearing footer lets addFooter inflate a new one later.
		if(footer != null && id(R.id.list).getView() != null) {
			ListView listView = id(R.id.list).getListView();
			listView.removeFooterView(footer);
			footer = null;
		}
	}

	public JQuery touchEnabled(boolean enabled) {
		// Selects the list first, so the touch listener below goes on R.id.list and not on the
		// previously selected view.
		id(R.id.list);
		if(!enabled && view != null) {

			view.setOnTouchListener(new View.OnTouchListener() {
		        // consume all touches while disabled
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            return true;
		        }
		    });
		} else if(view != null) {
			view.setOnTouchListener(null);
		}
		return this;
	}

	public JQuery imgSquare(final String url) {
		// Uses the memory and file caches with placeholder_big as the fallback and ratio 1.0,
		// which gives a square image.
		return super.image(url, true, true, 0, R.drawable.placeholder_big, null, -2, 1.0f);
	}

	public JQuery imgNoCache(final String url) {
		// Memory cache only, with no file cache and no fallback image.
		return super.image(url, true, false, 0, 0, null, -2, 1.0f);
	}
	
	public JQuery img(final String url) {
		return super.image(url, true, false, 0, R.drawable.placeholder, null, -2);
	}

	public JQuery setSignIcon(final String icon) {
		// A non-empty name is looked up as a drawable in this package. The view must be an
		// ImageView, and an empty name hides it.
		if(!icon.equals("")) {
			Resources res = getContext().getResources();
			int resID = res.getIdentifier(icon , "drawable", getContext().getPackageName());

			((ImageView) view).setImageResource(resID);
			((ImageView) view).setVisibility(ImageView.VISIBLE);
		} else {
			((ImageView) view).setVisibility(ImageView.GONE);
		}
		return this;
	}

	public JQuery setOnlineIcon(int onlinestatus, boolean withMobileIcon) {
		// Without withMobileIcon, statuses 0 and 2 both show the offline icon. With
		// withMobileIcon, only 1, 3, 4 and 5 set an icon, at fixed size 25, and any other value
		// keeps the current icon. A plain TextView shows the online drawable only for status 1 and
		// clears it otherwise.
		if(view instanceof TextViewIcon) {
			if(!withMobileIcon) {
				if(onlinestatus == 0) {
					((TextViewIcon) view).setIcon(R.drawable.k_offline);
				} else if(onlinestatus == 1) {
					((TextViewIcon) view).setIcon(R.drawable.k_online);
				} else if(onlinestatus == 2) {
					((TextViewIcon) view).setIcon(R.drawable.k_offline);
				} else if(onlinestatus == 3) {
					((TextViewIcon) view).setIcon(R.drawable.k_dnd);
				} else if(onlinestatus == 4) {
					((TextViewIcon) view).setIcon(R.drawable.k_invisible);
				} else if(onlinestatus == 5) {
					((TextViewIcon) view).setIcon(R.drawable.k_mobile);
				}
			} else {
				if(onlinestatus == 1) {
					((TextViewIcon) view).setIconFixed(R.drawable.k_online, 25);
				} else if(onlinestatus == 3) {
					((TextViewIcon) view).setIconFixed(R.drawable.k_dnd, 25);
				} else if(onlinestatus == 4) {
					((TextViewIcon) view).setIconFixed(R.drawable.k_invisible, 25);
				} else if(onlinestatus == 5) {
					((TextViewIcon) view).setIconFixed(R.drawable.k_mobile, 25);
				}
			}
		} else if(view instanceof TextView) {
			if(onlinestatus == 1) {
				((TextView) view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.k_online, 0, 0, 0);
			} else {
				((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		}
		return this;
	}

    int showDebug = 0;

	/**
	 * Classifies a reply and tells the user about failures through a toast or the splash screen.
	 * If activity is null or the fragment is detached, nothing is checked or shown and
	 * HTTP_NOTOKAY is returned.
	 */
	public int checkResult(Activity activity, Fragment fragment, String url, AjaxStatus status, JSONObject object) {
        this.showDebug++;
        // Logs only on odd-numbered calls of this instance, that is the first, third and so on.
        if((this.showDebug % 2) == 1) {
            // The logged URL is cut at the first env parameter, so the added auth, app and session
            // values do not appear in the log.
            if(url.contains("?__env=json")) {
                d(TAG, "--- HTTP STATUS: " + status.getCode() + " - " + status.getError() + " - " + status.getMessage() + " || " + url.substring(0, url.indexOf("?__env")) + "\n--- " + object);
            } else if(url.contains("&__env=json")) {
                d(TAG, "--- HTTP STATUS: " + status.getCode() + " - " + status.getError() + " - " + status.getMessage() + " || " + url.substring(0, url.indexOf("&__env")) + "\n--- " + object);
            }
        }
		if(activity != null && (fragment == null || !fragment.isDetached())) {
			if(status.getCode() >= 200 && status.getCode() < 300 && object != null) {
				try {
					// Checked before the error keys, so any reply for which Utils.needNewLogin
					// holds becomes HTTP_NOTLOGGEDIN.
					if(Utils.needNewLogin(object.toString()))  {
						return HTTP_NOTLOGGEDIN;
					}

                    // Success needs error to be absent or read as "false", and neither errorMsg
                    // nor privacyError present. Example: {"error":true} fails but shows no error
                    // toast, because the value is a Boolean, not a String.
                    if((!object.has("error") || object.getString("error").equals("false")) && !object.has("errorMsg") && !object.has("privacyError")) {
                        return HTTP_OKAY;
                    } else {
                        if(object.has("error") && object.get("error") instanceof String) {
                            Toast.makeText(activity, object.getString("error"), Toast.LENGTH_LONG).show();
                        }
                        if(object.has("errorMsg")) {
                            Toast.makeText(activity, object.getString("errorMsg"), Toast.LENGTH_LONG).show();
                        } else if(object.has("privacyError")) {
                            Toast.makeText(activity, object.getString("privacyError"), Toast.LENGTH_LONG).show();
                        }
                        return HTTP_NOTOKAY;
                    }
				} catch (JSONException e) {
					e(e);
				}
			} else if(status.getCode() == 401) { // Session not Found :)
				activity.startActivity(new Intent(activity, Splash.class));
				activity.finish();
			} else if(status.getCode() == AjaxStatus.NETWORK_ERROR) {
				// The toast shows only while the activity has window focus.
				if(activity.hasWindowFocus())
					Toast.makeText(activity, R.string.verbindungsfehler, Toast.LENGTH_LONG).show();
			} else {
				if(activity.hasWindowFocus())
					Toast.makeText(activity, "Error: "+status.getCode()+" - "+status.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		return HTTP_NOTOKAY;
	}
	
	/**
	 * Logs the reply and returns true for any 2xx status with a JSON body, with no toast and no
	 * login check. Example: for "inbox?__env=json&..." the log stops at "?__env", and a URL with
	 * neither marker is logged in full.
	 */
	public boolean checkResult(String url, JSONObject object, AjaxStatus status) {
		int paramsStart = url.indexOf("?__env");
		if(paramsStart < 0)
			paramsStart = url.indexOf("&__env");
		if(paramsStart < 0)
			paramsStart = url.length();
		d(TAG, "--- HTTP STATUS: " + status.getCode() + " - " + status.getError() + " - " + status.getMessage() + " || " + url.substring(0, paramsStart) + "\n--- " + object);
		
		return (status.getCode() >= 200 && status.getCode() < 300 && object != null);
	}
	
	// initializing and sending of analytics events
	/**
     * Initializes the shared Tracker instance.
     */
    public static void initTracker(Context context) {
    	// The context must be the App application object, or the cast fails.
    	tracker = ((App) context).getTracker(App.TrackerName.APP_TRACKER);
    }
	
	/**
	 * You should call this any time a new Activity comes into focus.
	 */
	public static void trackPageView(Context context, String page) {
		// Maps the page key through the page-map extras from analytics_page_map. A key with no
		// mapping is sent unchanged.
		Bundle b = ResourcesAdditions.getResourcesExtras(context.getResources(), "page-map", R.xml.analytics_page_map);
		String pageView = b.getString(page); 
		if(pageView == null)
			pageView = page;
    	if(tracker != null) {
    		tracker.setScreenName(pageView);
	        tracker.send(new HitBuilders.AppViewBuilder().build());
    	}
	}

	
	/**
	 * You should call this when you want to track interesting user interactions such as "clicks" or "selections",
	 * or virtual goals such as "a certain time spent on a page".
	 */
	public static void trackEvent(String pageTitle, String event) {
		if(tracker != null) {
			// Clears the screen name that trackPageView set on the shared tracker, so the event
			// does not carry the last screen.
			tracker.setScreenName(null);
	        tracker.send(new HitBuilders.EventBuilder()
	            .setCategory(pageTitle)
	            .setAction("click")
	            .setLabel(event)
	            .build());	
		}
	}
	
	/**
	 * You should call this when you want to track interesting user interactions such as "clicks" or "selections",
	 * or virtual goals such as "a certain time spent on a page".
	 */
	public static void trackEvent(String category, String action, String event, int seconds) {
		if(tracker != null) {
			tracker.setScreenName(null);
	        tracker.send(new HitBuilders.EventBuilder()
	            .setCategory(category)
	            .setAction(action)
	            .setLabel(event)
	            .setValue(seconds)
	            .build());	
		}
	}

	public Bitmap getYoutubeImage(String imageURL) {
		
		float scale = this.getContext().getResources().getDisplayMetrics().density;
		Bitmap ytimg = this.getCachedImage(imageURL);
		// getCachedImage must hold a bitmap for imageURL. The overlay is that image's size
		// multiplied by the display density.
		Bitmap bmOverlay = Bitmap.createBitmap((int) (ytimg.getWidth()*scale), (int) (ytimg.getHeight()*scale), Bitmap.Config.RGB_565);
		
		Bitmap bmPlay=BitmapFactory.decodeResource(this.getContext().getResources(),	 R.drawable.play);
		
		RectF dst =new RectF(0, 0, ytimg.getWidth()*scale, ytimg.getHeight()*scale);
		Matrix matrixPlay = new Matrix();
		// The play icon sits 5 px from the left and 30 dp above the bottom. Example: a 120x90
		// image at density 2 gives a 240x180 overlay with the icon's top at y 120.
		matrixPlay.preTranslate(5, (float) bmOverlay.getHeight() - (30 * scale));
		
		Canvas canvas = new Canvas(bmOverlay);
		
        // A null source rect draws the whole cached image, stretched to fill dst.
        canvas.drawBitmap(ytimg, null, dst, new Paint() );
        
        canvas.drawBitmap(bmPlay, matrixPlay, null);
        
        return bmOverlay;
	}

	public void centerDrawable(Drawable draw, int offset) {
		Rect dbounds = draw.getBounds();
        int screenWidth = this.getContext().getResources().getDisplayMetrics().widthPixels;
        // Centres the drawable horizontally, using its right edge as its width and shifting it
        // left by offset. Example: screen 1080, right 200, offset 10 gives left 430 and right 630,
        // with top set to 0.
        int newLeft = (screenWidth / 2) - (dbounds.right / 2) - offset;
        int newRight = (screenWidth / 2) + (dbounds.right / 2) - offset;
        draw.setBounds(newLeft, 0, newRight, dbounds.bottom);             
	}

	/**
	 * md5 feeds the __auth hash in prepareUrl, and context and sessionId decide whether the
	 * session parameter is added. A missing field throws before commit, so the preferences stay
	 * unchanged.
	 */
	public void storeSession(JSONObject json) throws JSONException {
		org.holoeverywhere.preference.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString("login", json.getJSONObject("context").getString("username"));
		editor.putString("context", json.getString("context"));
		com.google.gson.Gson gson = new com.google.gson.Gson();
		UserContext.getInstance().setUser(gson.fromJson(json.getString("context"), User.class));
		editor.putString("md5", json.getString("session_id") + getContext().getString(R.string.apikey));
		editor.putString("sessionId", json.getString("session_id"));
		editor.commit();
	}
	
	/**
	 * activity, fragment and jQuery must be set before the reply arrives. callback calls
	 * jQuery.checkResult directly, and the failure paths use activity.
	 */
	public static abstract class CalderoAjaxCallback extends AjaxCallback<JSONObject> {
		private Activity activity;
		private Fragment fragment;
		private JQuery jQuery;
		/**
		 * When true, a 404 reply shows a not-found toast and finishes the activity, and the reply
		 * is neither retried nor passed to onSuccess.
		 */
		protected boolean closeOn404;

		public Activity getActivity() {
			return activity;
		}

		public void setActivity(Activity activity) {
			this.activity = activity;
		}

		public Fragment getFragment() {
			return fragment;
		}

		public void setFragment(Fragment fragment) {
			this.fragment = fragment;
		}

		public JQuery getjQuery() {
			return jQuery;
		}

		public void setjQuery(JQuery jQuery) {
			this.jQuery = jQuery;
		}

		public void processRequestFinished() {
			if(activity != null) {
				activity.setSupportProgressBarIndeterminateVisibility(false);
			}
			if(jQuery != null) {
				jQuery.setLoadingEnd();
			}
		}

		@Override
		public void callback(final String url, JSONObject json, AjaxStatus status) {
			// Runs first, so the loader is cleared whatever the outcome.
			processRequestFinished();
			int resultOfRequest = jQuery.checkResult(activity, fragment, url, status, json);
			d("Response for " + url + " " + status.getCode() + " - " + json);
			if(closeOn404 && status.getCode() == 404) {
				Toast.makeText(this.activity, R.string.friend_usernotfound, Toast.LENGTH_SHORT).show();
				activity.finish();
			} else if(resultOfRequest == JQuery.HTTP_NOTLOGGEDIN) {
				// Login uses a fresh query on the same activity. The retry passes this same
				// callback again, so another NOTLOGGEDIN reply repeats the cycle.
				final JQuery aq = new JQuery(activity);
				aq.http_login(new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String loginUrl, JSONObject loginJson, AjaxStatus loginStatus) {
						try {
							// A reply without a non-null session_id counts as a failed login: a
							// toast shows, the activity finishes and the splash screen starts.
							if(loginJson != null && loginJson.has("session_id") && !loginJson.isNull("session_id")) {
								aq.storeSession(loginJson);
								// the old session's auth hash and id go, so prepareUrl adds the new ones
								aq.http_get(url.replaceAll("[?&](__env|__auth|__app|a2K3j8G1)=[^&]*", ""), CalderoAjaxCallback.this);
							} else {
								Toast.makeText(activity, R.string.caldero_wronginput, Toast.LENGTH_SHORT).show();
								activity.finish();
								activity.startActivity(new Intent(aq.getContext(), Splash.class));
							}
						} catch (JSONException e) {
							e(e);
						}
					}
				});
			} else if (resultOfRequest == HTTP_OKAY) {
				try {
					onSuccess(json);
				} catch (JSONException e) {
					e(e);
				} catch (OutOfMemoryError oom){
					if(getActivity() != null) {
						Toast.makeText(getActivity(), R.string.outOfMemory, Toast.LENGTH_LONG).show();
					}
					App.lowMemory();
				}
			}
		}
		
		public abstract void onSuccess(JSONObject json) throws JSONException;
		
	}

	/**
	 * Converts the reply with Gson.fromJson into the given class before calling the typed
	 * onSuccess.
	 */
	public static abstract class GsonCallback<G> extends CalderoAjaxCallback {

		protected Class<G> type;
		
		public GsonCallback(Class<G> type) {
			this.type = type;
		}
		
		public Class<G> getClassType() {
			return type;
		}

		@Override
		public void onSuccess(JSONObject json)  {
			onSuccess(Gson.fromJson(json, getClassType()));
		}
		
		public abstract void onSuccess(G data);

	}

	public static class JsonListenerCallback extends CalderoAjaxCallback {
		protected String payload;
		/**
		 * Passed back to the listener, so one listener can tell its requests apart.
		 */
		int http_type = -1;
		
		public JsonListenerCallback(int http_type) {
			this.http_type = http_type;
		}
		
		public JsonListenerCallback(int http_type, boolean closeOn404, String payload) {
			this.closeOn404 = closeOn404;
			this.http_type = http_type;
			this.payload = payload;
		}

		@Override
		public void onSuccess(JSONObject json) {
			// The constructor's payload is handed back under "payload". The
			// fragment wins over the activity, and the activity is used only if it implements
			// CalderoListListener. With no listener the data is dropped.
			try {
				if(payload != null) {
					json.put("payload", payload);
				}
				
				CalderoListener listener = null;
				if(getFragment() != null && getFragment() instanceof CalderoListener) {
					listener = (CalderoListener) getFragment();
				} else if(getActivity() instanceof CalderoListListener) {
					listener = (CalderoListener) getActivity();
				}
				if(listener != null) {
					listener.processData(http_type, json);
				}
			} catch (JSONException e) {
				e(TAG, "", e);
				// A JSON failure while adding the payload shows a generic error toast.
				Toast.makeText(getActivity(), R.string.unknownerror, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public TextView getTextView() {
		// Each cast requires the matching holoeverywhere widget in the layout.
		return (TextView) super.getTextView();
	}

	@Override
	public EditText getEditText() {
		return (EditText) super.getEditText();
	}

	@Override
	public ListView getListView() {
		return (ListView) super.getListView();
	}

	public android.app.Activity getActivity() {
		return activity;
	}
	
	private CalderoActivity getCalderoActivity() {
		
		// Prefers the context when it is an Activity, else the stored activity. The cast requires
		// it to be a CalderoActivity.
		return (CalderoActivity) (getContext() instanceof Activity ? getContext() : (getActivity() != null ? getActivity() : null));
	}
	
	private void updateMenuWithLoader() {
		// Posting to a new Handler runs the menu change later on this thread's looper. It
		// therefore reads showReload as it stands at that moment.
		new Handler().post(new Runnable() { public void run() {
			CalderoActivity calderoActivity = getCalderoActivity();
			if(calderoActivity != null) {
				if(refreshMenuItem != null) {
		            calderoActivity.setSupportProgressBarIndeterminateVisibility(false);
		            
		            // With an item set, the activity's progress bar is always hidden. The item
		            // shows the refresh layout as its action view while loading.
		            if(!showReload) {
		            	refreshMenuItem.setActionView(null);
		            } else {
		            	refreshMenuItem.setActionView(R.layout.actionbar_refresh);
		            }
				} else {
					calderoActivity.setSupportProgressBarIndeterminateVisibility(showReload);
				}
			}
		}});
	}

	/**
	 * Only a different item triggers an update. getCalderoActivity must return non-null here.
	 */
	public void setMenuItem(MenuItem item) {
		if(refreshMenuItem == null || !refreshMenuItem.equals(item)) {
			refreshMenuItem = item;
			getCalderoActivity().setAqMenuItem(item);
			updateMenuWithLoader();
		}
	}

	public void setProgressVisibility(boolean visibility) {
		// Stores the wanted state first, because the posted update reads the field and not the
		// argument.
		showReload = visibility;
		updateMenuWithLoader();
	}
	
}
