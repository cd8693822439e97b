/*
 * Stand-in for the Google Play services ads AdSize: the size of an ad slot. No ad ever fills a
 * slot here, so a size is only a name.
 */
package com.google.android.gms.ads;

public final class AdSize {

	/** 300 x 250 dp. */
	public static final AdSize MEDIUM_RECTANGLE = new AdSize();

	private AdSize() {
	}
}
