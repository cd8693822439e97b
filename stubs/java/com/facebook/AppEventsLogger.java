/*
 * Stand-in for the Facebook SDK 3.x AppEventsLogger: app activations are logged nowhere.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	private AppEventsLogger() {
	}

	public static void activateApp(Context context, String applicationId) {
	}
}
