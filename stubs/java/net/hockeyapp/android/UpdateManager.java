/*
 * Stand-in for HockeyApp's UpdateManager: an update service; no update is ever looked for.
 */
package net.hockeyapp.android;

import android.app.Activity;

public class UpdateManager {

	private UpdateManager() {
	}

	public static void register(Activity activity, String appIdentifier) {
	}
}
