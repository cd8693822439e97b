/*
 * Stand-in for Google Play services maps CameraUpdate: a change to the camera of the in-memory
 * GoogleMap, a new target, a new zoom or both, or bounds to take in.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	/** null keeps the target. */
	final LatLng target;
	/** NaN keeps the zoom. */
	final float zoom;
	/** null unless the camera is to take in these bounds. */
	final LatLngBounds bounds;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
	}
}
