/*
 * Turns a touch-site path into a redirect URL that carries the stored session and opens it in
 * WebActivity with a title.
 */
package de.caldero;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import de.caldero.misc.WebActivity;

import helper.JQuery;

import java.net.URLEncoder;

import org.holoeverywhere.preference.PreferenceManager;

public class WebProxy
{
	Activity activity;
	public WebProxy(Activity activity) {
		this.activity = activity;
	}
	private void openUrlInWebView(final String url, final String title) {
    	Intent intent = new Intent(activity, WebActivity.class);
		intent.putExtra("url", url);
        intent.putExtra("title", title);
		activity.startActivity(intent);    	
    }

	/**
	 * Adds the webview role to the target, URL-encodes it as UTF-8 for the redirect parameter, and
	 * inserts sessionId and md5 from the preferences, using empty strings when they are absent.
	 * Returns null if building the URL throws.
	 */
	public String getTouchUrl(final String url) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String _url = null;
		try {
			String redirUrl = url + "?__role=iPhoneWebView";
			_url = String.format("%s/apps/redirectwithsession?sessionId=%s&auth=%s&app=%s&noMobile=1&redirect=%s", activity.getString(R.string.touch_url),
					prefs.getString("sessionId", ""), prefs.getString("md5", ""),
					"AndroidApp", URLEncoder.encode(redirUrl, "utf8"));
		} catch (Exception e) {
			JQuery.e(e);
		}
		return _url;
	}
    /**
     * When getTouchUrl returns null, that null is still passed as the url extra.
     */
    public void openTouchUrlInWebView(String url, String title) {
    	openUrlInWebView(getTouchUrl(url), title);
    }
}
