/*
 * Stand-in for the Google Play services ads PublisherAdRequest: an ad service's request, which
 * never gets an ad here.
 */
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

	private PublisherAdRequest() {
	}

	public static final class Builder {

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
