/*
 * Stand-in for Google Play services maps MarkerOptions: a marker's place and title, as the
 * in-memory GoogleMap keeps it.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	private LatLng position;
	private String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}
}
