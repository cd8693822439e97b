package de.caldero;

import android.app.Activity;

/**
 * Decides whether the screens show ads. Ads are switched on once the app has started
 * (MainNavigation calls load); until then no banner or interstitial is requested.
 */
public class AdManager {

	private static boolean adsEnabled = false;

	public static void load(Activity activity) {
		adsEnabled = true;
	}

	public static boolean adsEnabled() {
		return adsEnabled;
	}
}
