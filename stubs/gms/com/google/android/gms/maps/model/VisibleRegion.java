package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's VisibleRegion: the bounds of what the map view shows.
 */
public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	/**
	 * Only the bounds are kept; the library's region also holds its four corner points.
	 */
	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
