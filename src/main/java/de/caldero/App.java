package de.caldero;

import android.content.Context;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import helper.JQuery;
import helper.UserContext;

import java.util.HashMap;

import org.holoeverywhere.app.Application;

/**
 * The app's Application. On start it sets the API addresses from the settings, loads the
 * UserContext and starts the tracker. HTTPHelper copies JQuery.API_URL when it is first loaded,
 * so the address is set here before any request.
 */
public class App extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private static App instance;

	private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		JQuery.API_URL = getString(R.string.api_url);
		JQuery.API_TOUCH_URL = getString(R.string.touch_url);

		UserContext.load();
		JQuery.initTracker(this);
	}

	public static Context getAppContext() {
		return instance;
	}

	/**
	 * Frees the images held in memory, e.g. after an OutOfMemoryError.
	 */
	public static void lowMemory() {
		BitmapAjaxCallback.clearCache();
	}

	/**
	 * On logout: empties AQuery's image cache in memory and its file cache.
	 */
	public static void flushCache(Context context) {
		BitmapAjaxCallback.clearCache();
		AQUtility.cleanCacheAsync(context, 0, 0);
	}

	public synchronized Tracker getTracker(TrackerName trackerName) {
		if (!trackers.containsKey(trackerName)) {
			trackers.put(trackerName, GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId)));
		}
		return trackers.get(trackerName);
	}
}
