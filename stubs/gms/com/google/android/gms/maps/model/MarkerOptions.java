package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's MarkerOptions: what a new marker is made of. The stand-in map
 * draws no markers, so it keeps only the position, where a tap finds the marker.
 */
public final class MarkerOptions {
	LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions title(String title) {
		return this;
	}
}
