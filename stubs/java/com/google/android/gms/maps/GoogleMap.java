/*
 * Stand-in for Google Play services maps GoogleMap: a map renderer that keeps its markers and
 * camera in memory and draws nothing. Camera moves take effect at once.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface CancelableCallback {
		void onFinish();
	}

	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private LatLng target;
	private float zoom;
	/** What the camera takes in after a move to bounds; null after a move to a point or a zoom. */
	private LatLngBounds bounds;

	GoogleMap() {
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	public void moveCamera(CameraUpdate update) {
		bounds = update.bounds;
		if (update.target != null)
			target = update.target;
		if (!Float.isNaN(update.zoom))
			zoom = update.zoom;
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null)
			callback.onFinish();
	}

	/**
	 * Nothing is drawn, so there is no location layer to show.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}
}
