package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's Marker: a point on the map.
 */
public final class Marker {
	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}
}
