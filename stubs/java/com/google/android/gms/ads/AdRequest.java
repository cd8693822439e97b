/*
 * Stand-in for the Google Play services ads AdRequest: an ad service's request, which never
 * gets an ad here.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	/** The error that every load reports: no ad to fill the slot. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
