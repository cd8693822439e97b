/*
 * Home-screen widget provider that delegates the widget's work to WidgetService. Each lifecycle
 * event is sent to the service as an intent with its own action: UPDATE on each update, INIT when
 * the first widget is placed and STOP when the last is removed. Enabling and disabling also set
 * the "widget" flag in the default preferences and record a tracking event.
 */
package de.caldero.misc;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import helper.JQuery;

public class Widget extends AppWidgetProvider {

	static final String	TAG	= "CALDERO!";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(TAG, "Widget onUpdate()");
		// The appWidgetIds are not passed on; the service only receives the UPDATE action.
		Intent i = new Intent("de.caldero.widget.UPDATE", null, context, WidgetService.class);
		context.startService(i);
	}

	@Override
	public void onEnabled(Context context) {
		JQuery.trackEvent("Widget", "Enable", "", 0);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// "widget" stays true from the first placed instance until onDisabled runs for the last
		// removed one.
		settings.edit().putBoolean("widget", true).commit();
		Intent i = new Intent("de.caldero.widget.INIT", null, context, WidgetService.class);
		context.startService(i);
	}

	@Override
	public void onDisabled(Context context) {
		JQuery.d("onDisabled");
		JQuery.trackEvent("Widget", "Disable", "", 0);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		settings.edit().putBoolean("widget", false).commit();
		Intent i = new Intent("de.caldero.widget.STOP", null, context, WidgetService.class);
		// The STOP intent is sent through startService before stopService is called for the same
		// service.
		context.startService(i);
		context.stopService(new Intent(context, WidgetService.class));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// Deletions are handled here: onDeleted runs only when the intent carries a valid widget
		// id. Every other action goes to the standard provider dispatch.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else {
			super.onReceive(context, intent);
		}
	}
}
