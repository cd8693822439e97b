/*
 * Stand-in for Google Play services maps CameraUpdate: a change to the camera of the in-memory
 * GoogleMap, a new target, a new zoom or both.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	/** null keeps the target. */
	final LatLng target;
	/** NaN keeps the zoom. */
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
