/*
 * Stand-in for HockeyApp's CrashManager: a crash reporting service; nothing is collected or sent.
 */
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {

	private CrashManager() {
	}

	public static void register(Context context, String appIdentifier) {
	}
}
