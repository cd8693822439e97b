/*
 * Stand-in for the Google Play services ads AdListener: an ad service's listener. Here it only
 * ever hears onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
