package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's Marker: a titled point that the map shows.
 */
public final class Marker {
	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}
}
